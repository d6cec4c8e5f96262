/*
 * Drives the launcher activity through Robolectric and reads the ad flags CoreApplication holds
 * between lifecycle callbacks: whether an activity has started, whether the app counts as in the
 * background, and whether a delayed ad is owed. Each test builds its own activity, so the flags
 * carry only what that test's calls set.
 */
package com.lordavia.core.activity;

import android.app.Activity;
import android.content.Intent;

import com.lordavia.core.CoreApplication;
import com.lordavia.gifmaker.component.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The CoreApplication state that AdActivity keeps through the launcher activity's start and stop.
 * Robolectric lists no running task, so a stop counts as a switch inside the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
    private CoreApplication app;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = (CoreApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void withAdsOffAStartOnlyMarksTheActivityStarted() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(app.isAdEnabled());
        assertTrue(app.hasStartedActivity());
        controller.pause().stop();
        assertFalse(app.isInBackground());
        assertFalse(app.shouldShowDelayedAd());
    }

    @Test
    public void withAdsOnAStopInsideTheAppOwesADelayedAdThatAReturnedResultDrops() {
        app.setAdsEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Opening the video picker starts an activity for a result, and the intent is kept so the
        // test can answer it later.
        controller.get().openVideoToGif();
        Intent pick = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause().stop();
        assertFalse(app.isInBackground());
        assertTrue(app.shouldShowDelayedAd());
        // Answering the picker with a cancel and then restarting clears the owed ad, so a return
        // from a requested result shows none.
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_CANCELED, null);
        controller.restart();
        assertFalse(app.shouldShowDelayedAd());
    }

    @Test
    public void backFromTheBackgroundTheStartCountsAsForegroundAndOwesNoDelayedAd() {
        controller = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        // Sets by hand the state a move to the background leaves, since a stop here never counts
        // as one. The assertion below shows that marking the background also clears the started
        // flag.
        app.markShowAdNotExecuted();
        app.markAsBackground();
        assertFalse(app.hasStartedActivity());
        controller.restart();
        assertTrue(app.hasStartedActivity());
        assertFalse(app.isInBackground());
        assertFalse(app.shouldShowDelayedAd());
    }
}
