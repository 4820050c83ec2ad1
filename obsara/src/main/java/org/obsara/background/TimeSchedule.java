package org.obsara.background;

/**
 * A time schedule for a task to run on or not. 
	*/
public class TimeSchedule extends TaskSchedule{

    /**
     * Used to store the schedule information
     */
    private String scheduleXml = null;

    /**
     * Throws ClassCastException unless data is a String or null.
     */
    public void setData(Object data){
	this.scheduleXml = (String) data;
    }

    /**
     * Always true, so the task may run on every check.
     */
    public boolean isTimeUp(){
	return true;
    }

    /**
     * Never expires, so cleanup based on expiry never removes this schedule.
     */
    public boolean isExpired(){
	return false;
    }

    /**
     *  We are overiding the checkinterval time for time schedule tasks
     *  as they are independent of other tasks, and as such their timing
     *  information cannot be bound by serviceManager interval checks
     *  this allows the service to check when it is time to run the new tasks
     */
    public boolean isCheckTimeUp(){
	// Always true, skipping the interval tracking in the base class.
	return true;
    }
    
}
