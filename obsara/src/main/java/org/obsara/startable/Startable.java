package org.obsara.startable;

/**
 * A component started with the application. StartupServlet starts one instance per
 * <code>startable</code> config unit and stops it when the startable units change or the
 * application ends. Implementations need a public no-argument constructor.
 */
public interface Startable {

  /**
   * Starts the component.
   * @param context Context with the logger of the startable.
   */
  public void doStart(StartableContext context);

  /**
   * Stops the component.
   */
  public void doStop();
}
