/*
 * Drives the video-to-GIF page. setUp encodes a 30-frame, 10 fps MP4 with JCodec, answers the
 * activity's video pick intent with its file URI and keeps the VideoDecodeFragment's view. Tests
 * read the duration, size and fps labels, change them through the OptionsDialogFragment list, drag
 * the range seek bar, and save to reach GifEditFragment, whose frame adapter fills in over time
 * and is polled. The screen qualifier fixes the width the clip is fitted to, which sets every size
 * the tests expect.
 */
package com.lordavia.gifmaker.component.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.adapter.FrameAdapter;
import com.lordavia.gifmaker.adapter.OptionAdapter;
import com.lordavia.gifmaker.component.MainActivity;
import com.lordavia.gifmaker.provider.OptionItem;
import com.lordavia.gifmaker.util.SizeFormatter;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video to GIF through the launcher activity, on a 3 s 640x360 clip (red for 1.5 s, then blue)
 * and a 620x620 dp screen, so the clip is first fitted to the screen's width.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w620dp-h620dp")
public class VideoDecodeFragmentTest {
    private MainActivity activity;
    /**
     * The decode page's view, kept from setUp for every label, the seek bar, the video view and
     * the save button.
     */
    private View page;

    @Before
    public void setUp() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        // At 10 fps, 30 frames make 3 s; frames 0 to 14 are red, so red lasts 1.5 s.
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(video, 10);
        for (int i = 0; i < 30; i++) {
            Picture picture = Picture.create(640, 360, ColorSpace.RGB);
            byte[] rgb = picture.getPlaneData(0);
            for (int k = 0; k < rgb.length; k += 3) {
                // JCodec keeps samples as value - 128.
                rgb[k] = (byte) (i < 15 ? 127 : -128);
                rgb[k + 1] = -128;
                rgb[k + 2] = (byte) (i < 15 ? -128 : 127);
            }
            encoder.encodeNativeFrame(picture);
        }
        // finish() writes out the container, so the file is complete before it is picked.
        encoder.finish();

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openVideoToGif();
        // The activity must have asked to pick a video.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", pick.getType());
        // Delivers the clip's file URI as if the user had picked it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        shadowOf(Looper.getMainLooper()).idle();
        // The page is looked up after the idle, once the fragment has been shown.
        page = activity.getSupportFragmentManager().findFragmentByTag("VideoDecodeFragment").getView();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Opens the option dialog of a label and returns its list, laid out. */
    private RecyclerView openOptions(int labelId) {
        page.findViewById(labelId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("OptionsDialogFragment");
        RecyclerView list = dialog.getView().findViewById(R.id.list);
        int spec = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
        list.measure(spec, spec);
        // Laying the list out at 600x600 makes its rows exist, so taps can find their view
        // holders.
        list.layout(0, 0, 600, 600);
        return list;
    }

    private static String value(RecyclerView list, int position) {
        return ((OptionItem) ((OptionAdapter) list.getAdapter()).getItem(position)).getValue();
    }

    private void tap(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsLengthAndSizesAndTakesTheChosenOnes() {
        // The label shows the whole 3 s clip.
        assertEquals(activity.getString(R.string.duration) + "(" + SizeFormatter.formatTime(3) + ")", text(R.id.frame_duration));
        // 640x360 is fitted to 620 dp; halved it keeps 310 >= 300, thirded (206) it would not.
        assertEquals(activity.getString(R.string.frame_size) + ":310x174", text(R.id.frame_size));
        // The default rate is 3 frames a second.
        assertEquals(activity.getString(R.string.fps) + ":3", text(R.id.frame_fps));

        RecyclerView sizes = openOptions(R.id.frame_size);
        // Only two sizes are offered: the fitted full width and half of it.
        assertEquals(2, sizes.getAdapter().getItemCount());
        // 640x360 scaled by 620/640 gives 360 × 0.96875 = 348.75, shown as 348.
        assertEquals("620x348", value(sizes, 0));
        assertEquals("310x174", value(sizes, 1));
        // The current size is the one marked.
        assertTrue(((CheckedTextView) sizes.findViewHolderForAdapterPosition(1).itemView).isChecked());
        tap(sizes, 0);
        assertEquals(activity.getString(R.string.frame_size) + ":620x348", text(R.id.frame_size));

        RecyclerView rates = openOptions(R.id.frame_fps);
        // The option at position 4 holds "5".
        assertEquals("5", value(rates, 4));
        tap(rates, 4);
        assertEquals(activity.getString(R.string.fps) + ":5", text(R.id.frame_fps));
    }

    @Test
    public void refusesARangeUnderOneSecond() {
        // Drag the right thumb to 2 s, where the preview follows it, then onto the left one.
        View bar = page.findViewById(R.id.rangeSeekbar1);
        // Touches go along the bar's vertical middle.
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Pressing at the far right end grabs the right thumb at 3 s.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, y, 0));
        // Two thirds of the width is 2 s of the 3 s clip, where the video view must have seeked.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_MOVE, bar.getWidth() * 2 / 3f, y, 0));
        assertEquals(2000, ((VideoView) page.findViewById(R.id.videoView)).getCurrentPosition());
        // Dragging onto the left thumb at 0 leaves a range shorter than one second.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 0, y, 0));

        page.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.frame_time_tips), ShadowToast.getTextOfLatestToast());
        // The editor must not have opened.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("GifEditFragment"));
    }

    @Test
    public void savedRangeBecomesEditorFramesOfTheVideo() throws Exception {
        // Sets 5 fps through the activity's option callback directly, with the key "caller_fps",
        // instead of going through the dialog.
        activity.onOptionSelected("caller_fps", new OptionItem("5"));
        page.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment editor = activity.getSupportFragmentManager().findFragmentByTag("GifEditFragment");
        // The frame adapter is a private field of GifEditFragment, so it is read by reflection.
        Field field = GifEditFragment.class.getDeclaredField("frameAdapter");
        field.setAccessible(true);
        FrameAdapter frames = (FrameAdapter) field.get(editor);
        // 3 s at 5 frames a second, then the footer row.
        for (int i = 0; i < 1200 && frames.getItemCount() < 16; i++) {
            // Polls for up to 1200 × 50 ms = 60 s, draining the looper each time so frame updates
            // posted to it reach the adapter.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(16, frames.getItemCount());
        Bitmap first = frames.getFrame(0).getBitmap();
        // Frames come out at the default 310x174 size.
        assertEquals(310, first.getWidth());
        assertEquals(174, first.getHeight());
        // (155, 87) is the centre of 310x174; the first frame is taken at 0 s, in the red part.
        assertRedOverBlue(true, first.getPixel(155, 87));
        // Frame 10 is taken at 2 s, in the blue part.
        assertRedOverBlue(false, frames.getFrame(10).getBitmap().getPixel(155, 87));
    }

    private static void assertRedOverBlue(boolean red, int pixel) {
        // Checks both ways, so a pixel that is both bright red and bright blue, or neither, fails.
        assertEquals(red, Color.red(pixel) > 200 && Color.blue(pixel) < 50);
        assertEquals(!red, Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }
}
