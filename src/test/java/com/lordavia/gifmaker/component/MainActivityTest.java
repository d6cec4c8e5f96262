/*
 * Drives the launcher activity through its home screen, its sub pages, the exit sheet and the more
 * page. Results are read from the fragment manager and from the intents the activity starts.
 * Clicks and back presses post fragment work to the main looper, so each one is followed by idle
 * before any check. setUp mounts storage, registers the media provider and grants read permission
 * before the activity is built, so its first start already sees them.
 */
package com.lordavia.gifmaker.component;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.lordavia.core.activity.dialog.ExitDialogFragment;
import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.component.fragment.AlbumFragment;
import com.lordavia.gifmaker.component.fragment.GetMoreFragment;
import com.lordavia.gifmaker.component.fragment.HomeFragment;
import com.lordavia.gifmaker.component.fragment.PhotoListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import host.media.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The store's details page for the app's own package, which both rate buttons open.
     */
    private static final String PLAY_PAGE = "https://play.google.com/store/apps/details?id=com.lordavia.gifmaker";
    private MainActivity activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        // Runs every task already due on the main looper, where fragment transactions and dialog
        // shows land.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shownPage() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Returns root, so a sheet's view from backToExitSheet can be clicked in one expression.
     */
    private View click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
        return root;
    }

    /** Back on the home screen, and the exit sheet's view. */
    private View backToExitSheet() {
        activity.onBackPressed();
        idle();
        return exitSheet().getView();
    }

    private ExitDialogFragment exitSheet() {
        // Null while the sheet is not showing, which the tests use to check that it was dismissed.
        return (ExitDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BottomExitDialogFragment");
    }

    private String nextStarted() {
        // getNextStartedActivity removes the intent it returns, so consecutive calls read
        // consecutive starts.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void startShowsHomeWithItsButtons() {
        assertTrue(shownPage() instanceof HomeFragment);
        for (int id : new int[]{R.id.video_to_gif, R.id.photo_to_gif, R.id.my_gif, R.id.btn_more, R.id.btn_helper}) {
            // isShown needs the view and all its parents to be visible, so this also proves home
            // is the page on screen.
            assertTrue(activity.findViewById(id).isShown());
        }
        // Google Play, not free: no remove-ads button.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_ad).getVisibility());
        click(activity.getWindow().getDecorView(), R.id.btn_helper);
        assertEquals("vnd.youtube:0DR8nghSQJ8", nextStarted());
    }

    @Test
    public void eachHomeButtonOpensItsPageAndBackReturns() {
        int[] buttons = {R.id.photo_to_gif, R.id.my_gif, R.id.btn_more};
        Class<?>[] pages = {AlbumFragment.class, PhotoListFragment.class, GetMoreFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            click(activity.getWindow().getDecorView(), buttons[i]);
            assertEquals(pages[i], shownPage().getClass());
            // my_gif not being shown proves the home page is off screen while the sub page is up.
            assertFalse(activity.findViewById(R.id.my_gif).isShown());
            activity.onBackPressed();
            idle();
            assertTrue(shownPage() instanceof HomeFragment);
            assertTrue(activity.findViewById(R.id.my_gif).isShown());
            // Going back home also restores the app name as the action bar title.
            assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        }
        click(activity.getWindow().getDecorView(), R.id.video_to_gif);
        // The video button opens the system picker for a result instead of opening a page.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        // None of the back presses from a sub page brought up the exit sheet.
        assertNull(exitSheet());
    }

    @Test
    public void beforeRatingTheExitSheetAsksForARatingAndCancelLeaves() {
        View sheet = backToExitSheet();
        // Before any rating the sheet shows the rate prompt, and cancel is the button that leaves.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.rate_prompt_layout).getVisibility());
        click(sheet, R.id.btn_cancel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateOpensTheStoreThenTheExitSheetAsksToLeave() {
        click(backToExitSheet(), R.id.btn_sure);
        assertEquals(PLAY_PAGE, nextStarted());
        // Rating dismisses the sheet without finishing the activity.
        assertNull(exitSheet());
        assertFalse(activity.isFinishing());

        View sheet = backToExitSheet();
        // Once the user has rated, the prompt is hidden and sure carries the exit label. The
        // buttons swap roles: cancel now just closes the sheet and sure leaves.
        assertEquals(View.GONE, sheet.findViewById(R.id.rate_prompt_layout).getVisibility());
        assertEquals(activity.getString(R.string.sure_exit_app), ((Button) sheet.findViewById(R.id.btn_sure)).getText().toString());
        click(sheet, R.id.btn_cancel);
        assertNull(exitSheet());
        assertFalse(activity.isFinishing());

        click(backToExitSheet(), R.id.btn_sure);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getMoreShowsPublisherAndRateButtonsThatOpenTheStore() {
        click(activity.getWindow().getDecorView(), R.id.btn_more);
        View page = shownPage().getView();
        // The direct download button stays hidden, and only the two store buttons show.
        assertEquals(View.GONE, page.findViewById(R.id.btn_download_directly).getVisibility());
        assertTrue(page.findViewById(R.id.btn_get_more_app).isShown() && page.findViewById(R.id.btn_rate).isShown());
        click(page, R.id.btn_get_more_app);
        // The publisher button opens a store search for the publisher's apps.
        assertEquals("http://play.google.com/store/search?q=pub:M.T Player", nextStarted());
        click(page, R.id.btn_rate);
        assertEquals(PLAY_PAGE, nextStarted());
    }
}
