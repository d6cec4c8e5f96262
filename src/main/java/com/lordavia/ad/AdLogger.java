/*
 * Passes each message to Android's log at debug level.
 */
package com.lordavia.ad;

import android.util.Log;

/**
 * Writes the ad manager's messages to the system log under the tag "AdManager".
 */
public class AdLogger {
    public void log(String message) {
        Log.d("AdManager", message);
    }
}
