package org.obsara.background;

/**
 *  This class hold the execution context information for the
 *  background service to be scheduled to run
*/
public class BackgroundServiceContext {
}
