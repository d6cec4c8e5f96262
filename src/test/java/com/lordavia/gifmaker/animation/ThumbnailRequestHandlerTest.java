package com.lordavia.gifmaker.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.squareup.picasso.Request;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import host.media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailRequestHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ThumbnailRequestHandler handler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registering the provider under the media authority sends MediaStore's content URIs to
        // it, so the test's inserts and the handler's lookups share one table.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        handler = new ThumbnailRequestHandler(app);
    }

    /**
     * Writes a black PNG of the given size, inserts a media row that points at its path, and
     * returns the new row's id, which is the last segment of the returned URI.
     */
    private String addImage(String name, int width, int height) throws Exception {
        File file = folder.newFile(name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri row = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return row.getLastPathSegment();
    }

    @Test
    public void answersOnlyThumbAddresses() {
        assertTrue(handler.canHandleRequest(new Request.Builder(Uri.parse("thumb://12/90")).build()));
        assertFalse(handler.canHandleRequest(new Request.Builder(Uri.parse("file:///sdcard/a.gif")).build()));
        assertFalse(handler.canHandleRequest(new Request.Builder(
                Uri.parse("content://media/external/images/media/12")).build()));
    }

    @Test
    public void loadsTheMediaImageSampledDownAndTurned() throws Exception {
        // An extra first row makes the wanted image's id differ from the first id, so a lookup
        // that ignored the id would return the 300x300 image.
        addImage("other.png", 300, 300);
        String id = addImage("wide.png", 800, 400);
        // The host is the media id and the path 90 is the quarter turn; resize asks for 100x100.
        Request request = new Request.Builder(Uri.parse("thumb://" + id + "/90")).resize(100, 100).build();

        Bitmap thumb = handler.load(request, 0).getBitmap();

        // Sampled by 4 (the short side stays at 100), then turned a quarter: 200x100 stands up.
        assertEquals(100, thumb.getWidth());
        assertEquals(200, thumb.getHeight());
    }
}
