/*
 * Records in static counters how often it is started and stopped, and whether its start context
 * carried a logger, for tests to poll.
 */
package org.obsara.startable;

/** Test startable: counts starts and stops. */
public class ProbeStartable implements Startable {

  public static volatile int starts = 0;
  public static volatile int stops = 0;
  public static volatile boolean hadLogger = false;

  public void doStart(StartableContext context) {
    hadLogger = context.logger != null;
    starts++;
  }

  public void doStop() {
    stops++;
  }
}
