package org.obsara.background;

/**
 *  This class holds information about the service. The caller
 *  might need to know this information to perform operation like
 *  sorting, printing the list of the service
*/
public class BackgroundServiceInfo {
    /**
     * Starts out null; nothing in this class assigns it.
     */
    private String user = null;
}
