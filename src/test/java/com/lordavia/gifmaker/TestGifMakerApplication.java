/*
 * Resets named static fields by reflection before the app's own start-up runs, so each test's
 * application builds its singletons afresh.
 */
package com.lordavia.gifmaker;

import java.lang.reflect.Field;

/**
 * Robolectric uses this in place of GifMakerApplication in tests (the "Test" prefix). It clears the
 * singletons that a previous test in the same JVM left behind, then starts the app as it is.
 */
public class TestGifMakerApplication extends GifMakerApplication {
    @Override
    public void onCreate() {
        clear("com.squareup.picasso.Picasso", "singleton");
        clear("com.lordavia.core.channel.StoreManager", "instance");
        clear("com.lordavia.analytics.firebase.FirebaseTracker", "ourInstance");
        clear("com.lordavia.watermark.database.WatermarkDbHelper", "instance");
        clear("com.lordavia.ad.AdManager", "instance");
        clear("com.lordavia.core.rate.RateDialog", "dialogShowing");
        // super.onCreate runs last, so start-up fills the fields that were just cleared.
        super.onCreate();
    }

    private static void clear(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            // The null receiver addresses a static field. A boolean field gets false, because a
            // primitive cannot hold null.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        } catch (ReflectiveOperationException e) {
            // A renamed class or field makes every test fail at start-up instead of silently
            // keeping the old value.
            throw new IllegalStateException(e);
        }
    }
}
