package org.obsara.background;

import java.util.HashMap;

/**
 * Manages the background service tasks.
 */
public class BackgroundServiceManager {

    /**
     * Static, so every manager instance shares the one map.
     */
    private static HashMap serviceCache = new HashMap();

    /**
     * Static counter shared by all instances.
     */
    private static long taskIdCount = 0;
}
