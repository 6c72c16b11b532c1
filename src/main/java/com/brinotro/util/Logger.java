package com.brinotro.util;

import android.util.Log;

/**
 * The application log.
 */
public final class Logger {
    private static final Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }

    public void log(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * level: 'e' error, 'w' warning, 'd' debug, anything else info.
     */
    public void logLevel(String tag, String message, char level) {
        switch (level) {
            case 'e':
                Log.e(tag, message);
                break;
            case 'w':
                Log.w(tag, message);
                break;
            case 'd':
                Log.d(tag, message);
                break;
            default:
                Log.i(tag, message);
                break;
        }
    }
}
