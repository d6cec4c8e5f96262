/*
 * Drives MainActivity's text mark screens through clicks, menu items and the main looper, then
 * checks both the list fragment's adapter and the rows in the database. Background work runs
 * inline, but anything posted to the main thread shows only after idle, so each step goes click,
 * idle, then look-up. The list holds a row with no mark at position 0, ahead of the marks.
 */
package com.lordavia.watermark.component.textedit;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.component.MainActivity;
import com.lordavia.watermark.component.ColorPickerActivity;
import com.lordavia.watermark.database.TextMarkDao;
import com.lordavia.watermark.database.WatermarkDbHelper;
import com.lordavia.watermark.provider.TextMark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The text mark jobs as a user meets them: create, edit and delete marks from the editor's list.
 */
@RunWith(RobolectricTestRunner.class)
public class TextMarkJobsTest {
    private MainActivity activity;
    /**
     * The tests count on it reaching the same database as the activity, so rows saved here show in
     * its list and its saves show here.
     */
    private TextMarkDao dao;

    @Before
    public void setUp() {
        // Background work runs at once; its results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        dao = new TextMarkDao(WatermarkDbHelper.getInstance(RuntimeEnvironment.getApplication()));
        // Built after the executor override, so the loading done at startup already runs inline.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void newBoldMiddleRedMarkIsSavedAndListed() {
        Fragment list = openList();
        // Position 0 is the row with no mark, which opens the editor for a new one.
        row(list, 0).performClick();
        idle();
        View edit = page("TextMarkEditFragment").getView();
        ((EditText) edit.findViewById(R.id.tv_mark)).setText("Hello");
        edit.findViewById(R.id.radio_text_style_bold).performClick();
        edit.findViewById(R.id.radio_size_middle).performClick();
        edit.findViewById(R.id.img_text_color).performClick();

        // The colour swatch asks for a colour with request code 29; Robolectric only records the
        // intent, so the test builds the picker itself and hands its result back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(29, request.requestCode);
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, request.intent).setup().get();
        idle();
        View wheel = picker.findViewById(R.id.color_picker_view);
        // The right end of the wheel's middle row is hue 0 at full saturation: red.
        touch(wheel, wheel.getWidth(), wheel.getHeight() / 2f);
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();

        List<TextMark> saved = dao.getAll();
        assertEquals(1, saved.size());
        assertEquals("Hello", saved.get(0).getText());
        assertEquals(Typeface.BOLD, saved.get(0).getTextStyle());
        assertEquals(75, saved.get(0).getTextSize());
        assertEquals(Color.RED, saved.get(0).getColor());
        // With no tag, page returns whatever fills the container; after a save, that is the same
        // list fragment again.
        assertEquals(list, page(null));
        // The values are read from the adapter, not the database, so this shows the list itself
        // was refreshed.
        assertEquals(Arrays.asList("Hello"), listed(list));
    }

    @Test
    public void editedMarkIsListedOnceWithTheNewText() {
        dao.save(mark("Hello"));
        Fragment list = openList();
        row(list, 1).findViewById(R.id.img_edit).performClick();
        idle();
        ((EditText) page("TextMarkEditFragment").getView().findViewById(R.id.tv_mark)).setText("Hello GIF");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();

        assertEquals(Arrays.asList("Hello GIF"), listed(list));
        // Still one row: saving an edit updates the mark rather than adding another.
        assertEquals(1, dao.getAll().size());
    }

    @Test
    public void markWhoseFontIsGoneOpensForEditing() {
        TextMark gone = mark("Hello");
        // The editor must still open with the text, although this font path is one the test treats
        // as gone.
        gone.setFontPath("/system/fonts/Gone.ttf");
        dao.save(gone);
        row(openList(), 1).findViewById(R.id.img_edit).performClick();
        idle();
        assertEquals("Hello", ((EditText) page("TextMarkEditFragment").getView().findViewById(R.id.tv_mark)).getText().toString());
    }

    @Test
    public void markEditedAfterTheAppCameBackIsSavedInPlace() {
        dao.save(mark("Hello"));
        // The test uses its own controller because it pauses, stops and destroys this activity;
        // the one from setUp is left as it is.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        row(openList(), 1).findViewById(R.id.img_edit).performClick();
        idle();
        // While the process is gone, the system keeps the screen's state as a parcel.
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        // Writing to a Parcel and reading it back drops object identity and needs every saved
        // value to be parcelable.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The test's class loader lets app classes inside the bundle be found while reading.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        controller.destroy();
        // The restored bundle goes to onCreate, so the edit fragment comes back from saved state,
        // not from a click.
        activity = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
        idle();
        ((EditText) page("TextMarkEditFragment").getView().findViewById(R.id.tv_mark)).setText("Hello GIF");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();

        // One row with the new text: the restored editor still knew which mark it was editing.
        assertEquals(1, dao.getAll().size());
        assertEquals("Hello GIF", dao.getAll().get(0).getText());
    }

    @Test
    public void markIsDeletedAfterTheConfirmation() {
        dao.save(mark("Keep"));
        dao.save(mark("Drop"));
        Fragment list = openList();
        // Newest first: row 1 is "Drop".
        row(list, 1).findViewById(R.id.img_remove).performClick();
        idle();
        // Both rows remain until the dialog's positive button is pressed.
        assertEquals(2, dao.getAll().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Arrays.asList("Keep"), listed(list));
        assertEquals("Keep", dao.getAll().get(0).getText());
        assertEquals(1, dao.getAll().size());
    }

    /**
     * Only the text is set; every other field keeps TextMark's defaults.
     */
    static TextMark mark(String text) {
        TextMark mark = new TextMark();
        mark.setText(text);
        return mark;
    }

    private Fragment openList() {
        activity.onEditText();
        idle();
        return page("TextMarkListFragment");
    }

    private Fragment page(String tag) {
        return tag == null ? activity.getSupportFragmentManager().findFragmentById(R.id.container)
                : activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, which ends here
     * in a NullPointerException.
     */
    private static View row(Fragment list, int position) {
        RecyclerView recyclerView = list.getView().findViewById(R.id.list);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> listed(Fragment list) {
        RecyclerView recyclerView = list.getView().findViewById(R.id.list);
        List<String> texts = new ArrayList<>();
        for (Object item : ((com.lordavia.watermark.adapter.TextMarkAdapter) recyclerView.getAdapter()).getItems()) {
            if (item != null) {
                texts.add(((TextMark) item).getText());
            }
        }
        return texts;
    }

    private static void touch(View view, float x, float y) {
        // A down event at time 0 and an up event at 10 ms on the same point make a tap, and the
        // wheel handles both events.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void idle() {
        // Advances the paused main looper's clock by 50 ms and runs every task due by then,
        // delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
