package org.obsara.background;

/**
 *  Task schedule class. The background service has its own
 *  repeatable task running schedule
 */
public abstract class TaskSchedule {
    // Holds the task schedule data
    private Object data = null;

    // Defines how often to check whether time is up for
    // a task to start running, in milliseconds.
    // Setting checkInterval to be 0 or negative means isCheckTimeUp
    // returns true on every call.
    private long checkInterval = -1;
 
    /**
     *  Time of the previous check in milliseconds
     */
    private long previousTime = 999999999;

    /**
     *  Sets the schedule data
     */
    public abstract void setData(Object data);

    /**
     * Returns if the time is up and the service can be executed
     */
    public abstract boolean isTimeUp();
	
    /**
     * Indicates whether the current schedule is expired
     * i.e., if the schedule is obsolete and no longer valid.
     * The manager could decide to clean up the service using 
     * this data.
     */
    public abstract boolean isExpired();

    /**
     *  Sets the checkInterval, which is in seconds.
     */
    public void setCheckInterval(long checkInterval){
	// Converts seconds to milliseconds, e.g. 5 gives 5000. A value of 0 or less means every call
	// to isCheckTimeUp returns true.
	this.checkInterval = checkInterval*1000;
    }
    
    /**
     * Returns the interval in milliseconds, not in the seconds that were passed to the setter.
     */
    public long getCheckInterval(){
	return checkInterval;
    }
               
    /**
     * Indicates whether the checkInterval is up since the previous
     * check. On the first call it returns true.
     */
    public boolean isCheckTimeUp(){
	// Only a call that returns true records the current time, so a result of false does not restart the interval.
	long currentTime = System.currentTimeMillis();
	// The first call returns true only because the starting previousTime lies far in the past
	// compared with the clock.
	boolean result = ((currentTime - previousTime)> checkInterval);
	if (result) {
	    previousTime = currentTime;
	}
	return result;
    }
}
