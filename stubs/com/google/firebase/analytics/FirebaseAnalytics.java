/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics is not served
 * here). It sends nothing: it keeps the current screen and the user properties it is told.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseAnalytics {
    private final Map<String, String> userProperties = new HashMap<>();
    private String screenName;
    private String screenClass;

    private FirebaseAnalytics() {
    }

    /**
     * A new recorder on each call; FirebaseTracker keeps the one it gets.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        // The library's getInstance instead returns one shared instance.
        return new FirebaseAnalytics();
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        this.screenName = screenName;
        this.screenClass = screenClassOverride;
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }
}
