package com.renrilin.advantage.aawakeupscreen;

import android.util.Log;

/**
 * Singleton for event logging; events go to the Android log.
 */
class EventLogger {
    
    // Singleton instance
    private static EventLogger instance;

    /**
     * Get singleton instance of EventLogger
     */
    static EventLogger getInstance() {
        // Created on first call; later calls return the same instance.
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }
    
    /**
     * Log a basic event with prefix and suffix
     *
     * @param prefix Event prefix
     * @param suffix Event suffix
     */
    void logEvent(String prefix, String suffix) {
        Log.i(prefix, suffix);
    }
}
