/*
 * Checks a text-mark sticker in the GIF editor. setUp stores one TextMark in the watermark
 * database, writes a three-frame 240x180 grey GIF, opens it in the editor and picks the mark from
 * the text mark list, so every test starts with a sticker on frame 0. Tests move the sticker
 * through its matrix and touch events, switch frames through their thumbnails, and finally read
 * the saved GIF back with ImageIO. NATIVE graphics mode makes Bitmap drawing real, so sticker
 * widths and saved pixel colours come from actual rendering.
 */
package com.lordavia.gifmaker.component.fragment;

import android.Manifest;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.component.MainActivity;
import com.lordavia.watermark.database.TextMarkDao;
import com.lordavia.watermark.database.WatermarkDbHelper;
import com.lordavia.watermark.provider.TextMark;
import com.lordavia.watermark.widget.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Executor;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import host.media.MediaStoreProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A saved bold text mark chosen in the editor becomes a bold sticker on the shown frame, is put on
 * chosen frames through its flip handle, and is drawn into those frames of the saved GIF.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerJobsTest {
    private MainActivity activity;
    /**
     * The editor fragment's view, kept from setUp for every lookup of the sticker container, frame
     * list and save button.
     */
    private View editor;

    @Before
    public void setUp() throws IOException {
        // Background tasks run inline on the calling thread, so only their posted results still
        // need the looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Write permission is needed as well, because one test saves a GIF to public storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The mark is opaque red (0xFFFF0000), which redPixels later finds in the saved frames.
        TextMark mark = new TextMark();
        mark.setText("Hello GIF");
        mark.setTextStyle(1);
        mark.setTextSize(75);
        mark.setColor(0xFFFF0000);
        // Saved before the activity is built, so the text mark list can show it.
        new TextMarkDao(WatermarkDbHelper.getInstance(RuntimeEnvironment.getApplication())).save(mark);

        File gif = File.createTempFile("three", ".gif");
        writeGreyGif(gif, 3);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the grey GIF in the editor by its file URI.
        activity.editGif(Uri.fromFile(gif));
        idle();
        editor = activity.getSupportFragmentManager().findFragmentByTag("GifEditFragment").getView();
        // Opens the text mark list on top of the editor.
        activity.onEditText();
        idle();
        Fragment list = activity.getSupportFragmentManager().findFragmentByTag("TextMarkListFragment");
        ((RecyclerView) list.getView().findViewById(R.id.list)).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
    }

    @Test
    public void chosenMarkStandsOnTheShownFrameOnly() {
        assertTrue(stickerShown());
        // Frame index 1 never received the sticker, so switching to it must hide the sticker.
        showFrame(1);
        assertFalse(stickerShown());
    }

    @Test
    public void boldMarkStaysBoldOnTheSticker() {
        TextMark plain = new TextMark();
        plain.setText("Hello GIF");
        plain.setTextSize(75);
        // The plain mark has the same text and size but no style set, so a wider sticker bitmap
        // shows that the style was kept.
        assertTrue(sticker().getInnerBitmap().getWidth() > plain.render(activity).getWidth());
    }

    @Test
    public void shrunkStickerStandsInTheMiddleOfThePicture() {
        StickerView sticker = sticker();
        int width = sticker.getInnerBitmap().getWidth();
        // The bitmap's top-left corner, top-right corner and centre, mapped into container
        // coordinates.
        float[] points = {0, 0, width, 0, width / 2f, sticker.getInnerBitmap().getHeight() / 2f};
        sticker.getMatrix().mapPoints(points);
        ViewGroup.LayoutParams container = editor.findViewById(R.id.sticker_container).getLayoutParams();
        // A mapped top edge shorter than the bitmap width means the sticker was scaled down.
        assertTrue(points[2] - points[0] < width);
        // The mapped centre must land within 1 px of the container's centre.
        assertEquals(container.width / 2f, points[4], 1);
        assertEquals(container.height / 2f, points[5], 1);
    }

    @Test
    public void untickingTheShownFrameTakesItsStickerOff() {
        // Cell 0 is the shown frame, which already carries the sticker, so ticking it toggles it
        // off.
        tickInFrameChooser(0);
        assertFalse(stickerShown());
    }

    @Test
    public void flipHandlePutsTheStickerOnTheTickedFrames() {
        putOnFramesOneAndThree();

        boolean[] shown = new boolean[3];
        for (int i = 0; i < 3; i++) {
            showFrame(i);
            shown[i] = stickerShown();
        }
        assertArrayEquals(new boolean[]{true, false, true}, shown);
    }

    @Test
    public void savedGifHasTheTextInItsFramesOnly() throws IOException {
        putOnFramesOneAndThree();
        editor.findViewById(R.id.btn_save).performClick();
        idle();

        // Exactly one file is expected in Pictures/GifMaker after this single save.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GifMaker");
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        ImageInputStream in = ImageIO.createImageInputStream(saved[0]);
        reader.setInput(in);
        // getNumImages(true) scans the whole stream to count the frames.
        assertEquals(3, reader.getNumImages(true));
        // Frames 0 and 2 must carry the red text; the grey background alone never passes the red
        // test, so frame 1 must count 0.
        assertTrue(redPixels(reader.read(0)) > 20);
        assertEquals(0, redPixels(reader.read(1)));
        assertTrue(redPixels(reader.read(2)) > 20);
        in.close();
    }

    private void putOnFramesOneAndThree() {
        // Cell 0 is already ticked from setUp, so ticking cell 2 leaves frames 0 and 2, the first
        // and third.
        tickInFrameChooser(2);
    }

    /** Opens the frame chooser through the sticker's flip handle, taps a frame's cell and confirms. */
    private void tickInFrameChooser(int cell) {
        StickerView sticker = sticker();
        // The flip handle sits on the top-right corner of the sticker's bitmap.
        float[] corner = {sticker.getInnerBitmap().getWidth(), 0};
        // Maps the corner from bitmap coordinates to the sticker view's coordinates, where the
        // touch events are delivered.
        sticker.getMatrix().mapPoints(corner);
        // Down and up at the same point 10 ms apart make a tap, not a drag.
        sticker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, corner[0], corner[1], 0));
        sticker.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, corner[0], corner[1], 0));
        idle();
        // The frame chooser dialog is found by its fragment tag.
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("GifFrameRangeDialogFragment").getView();
        RecyclerView cells = dialog.findViewById(R.id.list);
        // Each click toggles the tick on that frame's cell.
        cells.findViewHolderForAdapterPosition(cell).itemView.performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    private StickerView sticker() {
        // The sticker is taken to be the container's first child.
        return (StickerView) ((ViewGroup) editor.findViewById(R.id.sticker_container)).getChildAt(0);
    }

    private boolean stickerShown() {
        // Both the container and the sticker must be visible; if either is hidden the sticker
        // counts as not shown.
        return editor.findViewById(R.id.sticker_container).getVisibility() == View.VISIBLE
                && sticker().getVisibility() == View.VISIBLE;
    }

    private void showFrame(int index) {
        RecyclerView frames = editor.findViewById(R.id.list);
        // The click goes to the thumbnail inside the row, not to the row itself.
        frames.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.thumbnail).performClick();
        idle();
    }

    private static int redPixels(BufferedImage image) {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                // Shifts bind tighter than &, so these extract red, green and blue. The brightest
                // grey frame, 0x90 (144) in every channel, fails red > 150 and is never counted.
                if ((rgb >> 16 & 0xFF) > 150 && (rgb >> 8 & 0xFF) < 90 && (rgb & 0xFF) < 90) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void writeGreyGif(File file, int frames) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(file);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (int i = 0; i < frames; i++) {
            // Each frame is a flat grey, one step lighter per frame: 0x70, 0x80, then 0x90.
            BufferedImage image = new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new java.awt.Color(0x70 + i * 0x10, 0x70 + i * 0x10, 0x70 + i * 0x10));
            g.fillRect(0, 0, 240, 180);
            g.dispose();
            writer.writeToSequence(new IIOImage(image, null, null), null);
        }
        writer.endWriteSequence();
        out.close();
    }

    private static void idle() {
        // idleFor also moves the clock forward 50 ms, so short delayed posts run, not only those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
