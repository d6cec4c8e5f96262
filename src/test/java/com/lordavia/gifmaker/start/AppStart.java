/*
 * Boots the launcher activity on the JVM and saves a picture of its first screen. It first marks
 * external storage as mounted and registers MediaStoreProvider under the media authority. It then
 * builds and resumes MainActivity, lays its window out at a fixed pixel size, and draws it into a
 * bitmap that is written out as PNG.
 */
package com.lordavia.gifmaker.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.lordavia.gifmaker.GifMakerApplication;
import com.lordavia.gifmaker.component.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import host.media.MediaStoreProvider;

/**
 * Starts the app on the host: the launcher activity under Robolectric with GifMakerApplication,
 * the media store stand-in in place of a device's, and a picture of the first screen saved to
 * target/start-screen.png. Not part of the test suite (its name matches no test pattern); run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = GifMakerApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // 720 by 1280 pixels is the 360 by 640 dp of the qualifiers at xhdpi's scale of 2.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The relative path resolves against the working directory; if target does not exist, the
        // stream throws FileNotFoundException.
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("First screen saved to " + out.getAbsolutePath());
    }
}
