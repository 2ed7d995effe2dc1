/*
 * Drops debug messages and sends errors to Android's log under the caller's tag.
 */
package com.zennetro.moodthememanager.Utils;

import android.util.Log;

public class Logger
{
    public static void logDebug(String tag, String message)
    {
    }

    public static void logError(String tag, String message)
    {
        Log.e(tag, message);
    }

}
