/*
 * Opens the editor through MainActivity's own entry points (editGif, onPhotosSelected and
 * onPhotoSelected), works its buttons and frame list, and checks what is saved under
 * Pictures/GifMaker by decoding it again with GifDecoder. Source GIFs are four solid 120x90 frames
 * written with javax.imageio in red, green, blue and yellow, so a saved frame's place shows in its
 * centre colour. AsyncTasks run inline unless a test swaps the executor, and the main looper is
 * stepped by hand, so each action is followed by idle. Two play tests also wait in real time for
 * the animation thread.
 */
package com.lordavia.gifmaker.component.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.lordavia.gifmaker.GifDecoder;
import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.adapter.FrameAdapter;
import com.lordavia.gifmaker.component.MainActivity;
import com.lordavia.gifmaker.provider.ThumbnailItem;
import com.lordavia.gifmaker.widget.GifEditView;
import com.lordavia.gifmaker.widget.SpeedValueSeekBarView;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import host.media.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's jobs, driven through the launcher activity: a GIF's frames load, an edited GIF is
 * saved in its new order and speed, a reversed GIF is saved last frame first, photos become a GIF, a picked photo is cropped and appended,
 * and a GIF with every frame hidden is not saved.
 */
@RunWith(RobolectricTestRunner.class)
public class GifEditJobsTest {
    /**
     * The colours of the opened GIF's frames, in order, and the only colours colorOf answers with.
     */
    private static final Color[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    private MainActivity activity;
    private View editor;
    private File savedDir;

    @Before
    public void setUp() {
        // The background part of every AsyncTask runs at once on the thread that executes it, so
        // the editor's loading and saving finish inside the idle calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The folder that saved GIFs land in, read by onlySavedGif and by the hidden-frame test.
        savedDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GifMaker");
        // The activity is built last, so it starts with the permissions, storage and provider
        // already in place.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void openedGifShowsItsFrames() throws IOException {
        openGif();
        // The frame adapter holds one row beyond the frames, hence the - 1 here and elsewhere.
        assertEquals(4, frames().getItemCount() - 1);
        // The indicator shows the selected frame, the first by default, over the total.
        assertEquals("1/4", ((TextView) editor.findViewById(R.id.gif_frames_indicator)).getText().toString());
    }

    @Test
    public void fileThatIsNotAGifOpensAnEmptyEditor() throws IOException {
        File notGif = File.createTempFile("not", ".gif");
        Files.write(notGif.toPath(), "not a gif".getBytes());
        // The decoder fails on these bytes, yet the editor still opens, with no frames and with
        // the loading text hidden.
        activity.editGif(Uri.fromFile(notGif));
        idle();
        editor = activity.getSupportFragmentManager().findFragmentByTag("GifEditFragment").getView();
        assertEquals(0, frames().getItemCount() - 1);
        assertEquals(View.GONE, editor.findViewById(R.id.tv_loading).getVisibility());
    }

    @Test
    public void editedGifIsSavedWithoutHiddenFramesInItsNewOrderAndSpeed() throws Exception {
        openGif();
        // Selects frame 1 (green), so the hide button acts on it.
        showFrame(1);
        editor.findViewById(R.id.btn_hide_frame).performClick();
        // Moves yellow from the end to the front: yellow, red, green, blue, with green hidden.
        frames().onMoveItem(3, 0);
        idle();
        editor.findViewById(R.id.btn_speed).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Field listener = SpeedValueSeekBarView.class.getDeclaredField("listener");
        // The slider's listener is read by reflection and called with 200, as if the user had set
        // that delay.
        listener.setAccessible(true);
        ((SpeedValueSeekBarView.OnValueChangeListener) listener.get(popup.findViewById(R.id.speedSeekBar))).onValueChanged(200);
        // Opened again, the slider stands where its own delay is the one set.
        editor.findViewById(R.id.btn_speed).performClick();
        SpeedValueSeekBarView speed = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.speedSeekBar);
        // toDelay turns a slider position into a delay. Fed the slider's current maximum, it must
        // give back 200.
        Method toDelay = SpeedValueSeekBarView.class.getDeclaredMethod("toDelay", float.class);
        toDelay.setAccessible(true);
        assertEquals(200, toDelay.invoke(speed, ((RangeSeekBar<Float>) speed.findViewById(R.id.rangeSeekbar1)).getSelectedMaxValue()));
        editor.findViewById(R.id.btn_save).performClick();
        idle();

        File saved = onlySavedGif();
        // The save also inserts a media row whose data column is the saved file's path.
        Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DATA + "=?", new String[]{saved.getPath()}, null);
        assertEquals(1, row.getCount());
        row.close();
        GifDecoder decoder = decode(saved);
        assertEquals(3, decoder.getFrameCount());
        // The 200 set through the slider comes out as the first saved frame's delay.
        assertEquals(200, decoder.getDelay(0));
        // Yellow, red, blue: the moved order with the hidden green left out.
        assertEquals(Arrays.asList(Color.YELLOW, Color.RED, Color.BLUE), Arrays.asList(
                colorOf(decoder.decodeFrame(0)), colorOf(decoder.decodeFrame(1)), colorOf(decoder.decodeFrame(2))));
    }

    @Test
    public void reversedGifIsSavedLastFirstWithoutItsHiddenFrame() throws Exception {
        openGif();
        // No frame was picked, so the first one (red) is hidden.
        editor.findViewById(R.id.btn_hide_frame).performClick();
        editor.findViewById(R.id.btn_reverse).performClick();
        editor.findViewById(R.id.btn_save).performClick();
        idle();

        GifDecoder decoder = decode(onlySavedGif());
        // Reversed, the frames run yellow, blue, green, red; dropping the hidden red leaves three.
        assertEquals(Arrays.asList(Color.YELLOW, Color.BLUE, Color.GREEN), Arrays.asList(
                colorOf(decoder.decodeFrame(0)), colorOf(decoder.decodeFrame(1)), colorOf(decoder.decodeFrame(2))));
        assertEquals(3, decoder.getFrameCount());
    }

    @Test
    public void photosBecomeAGifOfTheFirstPhotoSize() throws Exception {
        List<ThumbnailItem> photos = new ArrayList<>();
        photos.add(photo(120, 90, Color.RED));
        photos.add(photo(60, 60, Color.GREEN));
        photos.add(photo(80, 40, Color.BLUE));
        // Photos of 120x90, 60x60 and 80x40 become three frames, and the saved GIF takes the first
        // photo's size.
        activity.onPhotosSelected(photos);
        idle();
        editor = activity.getSupportFragmentManager().findFragmentByTag("GifEditFragment").getView();
        assertEquals("1/3", ((TextView) editor.findViewById(R.id.gif_frames_indicator)).getText().toString());
        editor.findViewById(R.id.btn_save).performClick();
        idle();

        GifDecoder decoder = decode(onlySavedGif());
        assertEquals(3, decoder.getFrameCount());
        assertEquals(120, decoder.getWidth());
        assertEquals(90, decoder.getHeight());
    }

    @Test
    public void photoFramesReachTheListOnlyOnTheMainThread() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are collected instead of run, so the test decides when the background part
        // happens.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        List<ThumbnailItem> photos = new ArrayList<>();
        photos.add(photo(120, 90, Color.RED));
        photos.add(photo(60, 60, Color.GREEN));
        activity.onPhotosSelected(photos);
        idle();
        editor = activity.getSupportFragmentManager().findFragmentByTag("GifEditFragment").getView();
        // The background part ends before the main thread takes its result: the list is untouched.
        tasks.get(0).run();
        assertEquals(0, frames().getItemCount());
        idle();
        // Two photos plus the adapter's extra row.
        assertEquals(3, frames().getItemCount());
    }

    @Test
    public void rowTurnedFromAPhotoToAnAddedFrameKeepsTheAddedPicture() throws Exception {
        List<ThumbnailItem> photos = new ArrayList<>();
        photos.add(photo(120, 90, Color.RED));
        activity.onPhotosSelected(photos);
        idle();
        GifEditFragment fragment = (GifEditFragment) activity.getSupportFragmentManager().findFragmentByTag("GifEditFragment");
        editor = fragment.getView();
        // Appends a 60x60 green frame after the single photo, so row 0 is the photo and row 1 is
        // the added frame.
        fragment.appendFrame(Uri.parse(photo(60, 60, Color.GREEN).getFileUri()));
        // The photo's thumbnail has left the memory cache, as it does in a long list, so its row
        // loads it again; before that load ends, the row is reused for the added frame.
        Picasso.with(activity).invalidate(frames().getFrame(0).getThumbUri());
        // A row made and bound by hand, outside the list's own recycling, so the test controls
        // which item it shows.
        RecyclerView.ViewHolder row = frames().onCreateViewHolder((RecyclerView) editor.findViewById(R.id.list), 0);
        frames().onBindViewHolder(row, 0);
        frames().onBindViewHolder(row, 1);
        // Picasso hands its results over in batches, 200 ms apart by the looper's clock.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(500);
        idle();
        ImageView thumb = row.itemView.findViewById(R.id.thumbnail);
        // The row must keep the added frame's own bitmap; the photo's late load may not overwrite
        // the thumbnail.
        assertSame(frames().getFrame(1).getBitmap(), ((BitmapDrawable) thumb.getDrawable()).getBitmap());
    }

    @Test
    public void playingTellsTheFrameItShows() throws Exception {
        openGif();
        ((GifEditView) editor.findViewById(R.id.gifView)).getGifEditHeader().setDelay(1000);
        editor.findViewById(R.id.btn_play).performClick();
        Thread.sleep(300);
        idle();
        // Indicator and picture are read while playing; the next click stops playback.
        String shown = ((TextView) editor.findViewById(R.id.gif_frames_indicator)).getText().toString();
        Bitmap picture = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.gifView)).getDrawable()).getBitmap();
        editor.findViewById(R.id.btn_play).performClick();
        // Both must name the first frame: a red picture and the text "1/4".
        assertEquals(Color.RED, colorOf(picture));
        assertEquals("1/4", shown);
    }

    @Test
    public void playAfterAQuickPauseRunsOneAnimation() throws Exception {
        openGif();
        ((GifEditView) editor.findViewById(R.id.gifView)).getGifEditHeader().setDelay(100);
        View play = editor.findViewById(R.id.btn_play);
        play.performClick();
        Thread.sleep(150);
        // Pauses and plays again at once, 150 ms into the first run.
        play.performClick();
        play.performClick();
        Thread.sleep(300);
        int running = 0;
        // Counts stack frames in GifEditView.run across every live thread. The animation runs
        // there on its own thread, so a count of one means one animation.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(GifEditView.class.getName()) && frame.getMethodName().equals("run")) {
                    running++;
                }
            }
        }
        // The fourth click stops playback again.
        play.performClick();
        assertEquals(1, running);
    }

    @Test
    public void pickedPhotoIsCroppedToTheGifRatioAndAppended() throws IOException {
        openGif();
        editor.findViewById(R.id.btn_add_frame).performClick();
        idle();
        activity.onPhotoSelected(photo(100, 100, Color.GREEN));
        idle();
        // onPhotoSelected started the cropper for a result, and its intent is taken from the
        // queue.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Runs the real cropper activity with that intent; it sets RESULT_OK during setup.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The cropper's result intent is handed back to MainActivity as the crop's answer.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        idle();

        assertEquals(5, frames().getItemCount() - 1);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Reads only the saved frame's size, without decoding its pixels.
        size.inJustDecodeBounds = true;
        // Frame 4 is the appended one, after the GIF's four frames. Its width stays 100 and its
        // height becomes 100 * 90 / 120 = 75.
        BitmapFactory.decodeFile(frames().getFrame(4).getSourceUri().getPath(), size);
        // The GIF is 120x90, so the square photo is cut to 4:3.
        assertEquals(100, size.outWidth);
        assertEquals(75, size.outHeight);
    }

    @Test
    public void gifWithEveryFrameHiddenIsNotSaved() throws IOException {
        openGif();
        for (int i = 0; i < 4; i++) {
            showFrame(i);
            editor.findViewById(R.id.btn_hide_frame).performClick();
        }
        editor.findViewById(R.id.btn_save).performClick();
        idle();

        // Saving with no frame shown only raises the frame-size toast.
        assertEquals(activity.getString(R.string.frame_size_tips), ShadowToast.getTextOfLatestToast());
        // Passes when the folder was never made or holds no file.
        assertFalse(savedDir.exists() && savedDir.list().length > 0);
    }

    /**
     * Writes the four COLORS frames with the writer's default metadata, opens the file in the
     * editor, and keeps the editor fragment's view for the checks.
     */
    private void openGif() throws IOException {
        File gif = File.createTempFile("four", ".gif");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(gif);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (Color color : COLORS) {
            writer.writeToSequence(new IIOImage(image(120, 90, color), null, null), null);
        }
        writer.endWriteSequence();
        out.close();
        activity.editGif(Uri.fromFile(gif));
        idle();
        editor = activity.getSupportFragmentManager().findFragmentByTag("GifEditFragment").getView();
    }

    /**
     * Writes a solid PNG and lists it in the media provider. Returns an item holding the row id,
     * the content URI as its path and a file URI to the PNG.
     */
    private ThumbnailItem photo(int width, int height, Color color) throws IOException {
        File file = File.createTempFile("photo", ".png");
        ImageIO.write(image(width, height, color), "png", file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        ThumbnailItem item = new ThumbnailItem();
        item.setMediaId(Long.parseLong(uri.getLastPathSegment()));
        item.setPath(uri.toString());
        item.setFileUri("file://" + file.getPath());
        return item;
    }

    private static BufferedImage image(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    private FrameAdapter frames() {
        RecyclerView list = editor.findViewById(R.id.list);
        // The list's adapter wraps FrameAdapter, and findWrappedAdapter digs it out.
        return WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), FrameAdapter.class);
    }

    private void showFrame(int index) {
        RecyclerView list = editor.findViewById(R.id.list);
        // Clicking a row's thumbnail selects that frame. The row must already be laid out, or the
        // view holder is null.
        list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.thumbnail).performClick();
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by 50 ms and runs whatever falls due, which also covers
        // tasks posted with a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private File onlySavedGif() {
        File[] saved = savedDir.listFiles();
        // Exactly one file must be there, so a save that wrote twice or not at all fails here.
        assertEquals(1, saved.length);
        return saved[0];
    }

    private static GifDecoder decode(File file) throws Exception {
        GifDecoder decoder = new GifDecoder();
        decoder.read(Files.readAllBytes(file.toPath()));
        return decoder;
    }

    /** The one of COLORS nearest to the frame's centre pixel. */
    private static Color colorOf(Bitmap frame) {
        int pixel = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
        Color nearest = null;
        int best = Integer.MAX_VALUE;
        for (Color c : COLORS) {
            // Manhattan distance over red, green and blue. A saved pixel of 0xfffe0100 is 2 from
            // red and 508 from green, so a slight drift still names the right colour.
            int d = Math.abs(c.getRed() - (pixel >> 16 & 0xFF)) + Math.abs(c.getGreen() - (pixel >> 8 & 0xFF))
                    + Math.abs(c.getBlue() - (pixel & 0xFF));
            if (d < best) {
                best = d;
                nearest = c;
            }
        }
        return nearest;
    }
}
