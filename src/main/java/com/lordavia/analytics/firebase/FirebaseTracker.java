/*
 * Wraps FirebaseAnalytics for screen names and two user properties, apk_channel and apk_region.
 * initialize creates the shared instance once and ignores later calls. getInstance returns null
 * until initialize has run.
 */
package com.lordavia.analytics.firebase;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseTracker {
    private FirebaseAnalytics mFirebaseAnalytics;
    private static FirebaseTracker ourInstance;

    public static FirebaseTracker getInstance() {
        return ourInstance;
    }
    public static void initialize(Context context) {
        if (ourInstance == null)
            ourInstance = new FirebaseTracker(context);
    }
    public FirebaseTracker(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void trackScreen(Activity activity, String screen) {
        // A null class override lets Firebase report the activity's own class name.
        mFirebaseAnalytics.setCurrentScreen(activity, screen, null);
    }

    public void setChannel(String channel) {
        mFirebaseAnalytics.setUserProperty("apk_channel", channel);
    }

    public void setRegion(String region) {
        mFirebaseAnalytics.setUserProperty("apk_region", region);
    }
}
