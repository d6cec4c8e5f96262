/*
 * Holds app-wide flags that activities read and set; adsEnabled starts on and the rest start off.
 * Stopping the app marks it as in the background and clears the started flag. Returning to the
 * foreground or getting a result back drops an owed delayed ad, which only markShowAdNotExecuted
 * sets. The flags are plain fields, changed only through these methods.
 */
package com.lordavia.core;

import android.app.Application;

/**
 * Application base that keeps the state AdActivity uses to decide when a rate prompt or an ad
 * shows: whether ads are on, whether an activity has started, whether the app is in the
 * background, and whether a delayed ad is owed to the next started activity.
 */
public class CoreApplication extends Application {
    /**
     * True by default, so ads count as on until setAdsEnabled(false) is called.
     */
    private boolean adsEnabled = true;
    private boolean activityStarted = false;
    private boolean inBackground = false;
    // Set when an activity stopped inside the app before its delayed ad could run.
    private boolean showAdNotExecuted = false;
    /**
     * Set and read only through its setter and getter; no other method here resets it.
     */
    private boolean interstitialAdRequested = false;

    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    public boolean isAdEnabled() {
        return adsEnabled;
    }

    public boolean hasStartedActivity() {
        return activityStarted;
    }

    public void markActivityStarted() {
        activityStarted = true;
    }

    /**
     * True when the last activity stopped inside the app without its ad shown, so the next
     * started activity may show it after a delay.
     */
    public boolean shouldShowDelayedAd() {
        return showAdNotExecuted;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    /**
     * Coming back from the background takes the place of an owed delayed ad.
     */
    public void markAsForeground() {
        inBackground = false;
        showAdNotExecuted = false;
    }

    /**
     * The app stopped, so no activity counts as started and a pending delayed ad cancels itself.
     */
    public void markAsBackground() {
        inBackground = true;
        activityStarted = false;
    }

    /**
     * A result returned to the started activity: the owed delayed ad is dropped.
     */
    public void markReturnedFromResult() {
        showAdNotExecuted = false;
    }

    public void markShowAdNotExecuted() {
        showAdNotExecuted = true;
    }

    public boolean isInterstitialAdRequested() {
        return interstitialAdRequested;
    }

    public void setInterstitialAdRequested(boolean requested) {
        interstitialAdRequested = requested;
    }
}
