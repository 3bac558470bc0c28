/*
 * Holds version text constants and the numeric log levels, and sends a message to the
 * android.util.Log method that matches a given level.
 */
package com.mivivik.android.camerabarcodesdk;

import android.util.Log;

public class Utils {
    public static final String VERSION_PREFIX = "VERSION";
    public static final String VERSION_MAJOR = "1";
    public static final String VERSION_DOT = ".";
    public static final String VERSION_MINOR = "1";
    public static final String VERSION_BUILD = "2";
    public static final boolean READER = false;

    /**
     * Levels rise in severity from 0 to 4, and each one has its own case in log.
     */
    public static final int LV_VERBOSE = 0;
    public static final int LV_DEBUG = 1;
    public static final int LV_INFO = 2;
    public static final int LV_WARN = 3;
    public static final int LV_ERROR = 4;

    private static final String TAG = "Utils";
    private static final boolean DEBUG_SWITCH = false;

    /**
     * Any level outside 0 to 4 goes to the default case, where the message is dropped with no
     * output and no error.
     */
    public static void log(int level, String tag, String string ) {
        switch (level) {
            case LV_VERBOSE:
                Log.v(tag, string);
                break;

            case LV_DEBUG:
                Log.d(tag, string);
                break;

            case LV_INFO:
                Log.i(tag, string);
                break;

            case LV_WARN:
                Log.w(tag, string);
                break;

            case LV_ERROR:
                Log.e(tag, string);
                break;

            default:
                break;
        }
    }
}
