/*
 * Routes every navigation request from the pages, arriving through MainCallbacks, to fragment
 * transactions in one container. showPage hides the shown page, clears its user-visible hint and
 * adds the new page on the back stack under a tag; those tags let later calls find the editor, My
 * GIFs or the video decoder again, and let backToEditor pop down to the editor. Results from other
 * activities and permission prompts arrive here and go to the page on top or to the editor. With
 * an empty back stack Back opens the exit dialog instead of closing.
 */
package com.lordavia.gifmaker.component;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lordavia.ad.AdManager;
import com.lordavia.core.activity.AdActivity;
import com.lordavia.core.rate.RateDialog;
import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.component.fragment.AlbumFragment;
import com.lordavia.gifmaker.component.fragment.GetMoreFragment;
import com.lordavia.gifmaker.component.fragment.GifEditFragment;
import com.lordavia.gifmaker.component.fragment.GifPagerFragment;
import com.lordavia.gifmaker.component.fragment.HomeFragment;
import com.lordavia.gifmaker.component.fragment.PhotoListFragment;
import com.lordavia.gifmaker.component.fragment.VideoDecodeFragment;
import com.lordavia.gifmaker.provider.OptionItem;
import com.lordavia.gifmaker.provider.ThumbnailItem;
import com.lordavia.gifmaker.provider.VideoFrameRange;
import com.lordavia.gifmaker.provider.VideoSource;
import com.lordavia.watermark.component.textedit.TextMarkEditFragment;
import com.lordavia.watermark.component.textedit.TextMarkListFragment;
import com.lordavia.watermark.provider.TextMark;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher activity. It hosts every page in one container: each page is added over the one shown,
 * which is hidden, and put on the back stack under its tag, so Back reveals the page beneath as it
 * was left.
 */
public class MainActivity extends AdActivity implements MainCallbacks {
    /**
     * Request code of the system video picker; its result opens the decode page with the picked
     * uri.
     */
    private static final int REQUEST_PICK_VIDEO = 1;
    /**
     * Both back stack name and fragment tag of the editor; popping to it and finding it rely on
     * every editor being shown under this tag.
     */
    private static final String TAG_EDIT = "GifEditFragment";
    /**
     * Tag of the My GIFs list, which getGifList looks up while other pages are above it.
     */
    private static final String TAG_MY_GIF = "MyGif";

    /**
     * The photos chosen for a new GIF. The editor reads them and clears the list once loaded.
     */
    private List<ThumbnailItem> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The page that Back reveals is told it is visible again (the lists reload what changed
        // meanwhile) and gets its toolbar back as the action bar, so its title and menu act again.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Returns early while a page has no view yet or any more, since the toolbar lookup
                // needs one.
                Fragment shown = getShownPage();
                if (shown == null || shown.getView() == null) {
                    return;
                }
                shown.setUserVisibleHint(true);
                View toolbar = shown.getView().findViewById(R.id.toolbar);
                if (toolbar != null) {
                    setSupportActionBar((Toolbar) toolbar);
                }
            }
        });
        // After a recreation the fragment manager restores the pages itself.
        if (savedInstanceState == null) {
            // The home page is added without a back stack entry, so it stays as the root that Back
            // never pops and that the exit dialog guards.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, HomeFragment.newInstance())
                    .commit();
        }
    }

    /**
     * Hide and add share one transaction recorded under the tag, so popping that entry removes the
     * new page and shows the hidden one again; the hidden page keeps its view and state, unlike
     * with a replace.
     */
    private void showPage(Fragment page, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment shown = getShownPage();
        // A hidden page adds no menu items to the shown page's toolbar, and the pager's preview
        // stops playing.
        if (shown != null) {
            shown.setUserVisibleHint(false);
            transaction.hide(shown);
        }
        transaction.add(R.id.container, page, tag).addToBackStack(tag).commit();
    }

    /**
     * Hidden pages stay added to the container, so this returns the topmost one, which is the page
     * on screen.
     */
    private Fragment getShownPage() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private GifEditFragment getEditor() {
        return (GifEditFragment) getSupportFragmentManager().findFragmentByTag(TAG_EDIT);
    }

    /**
     * Pops every page above the editor, so the editor is shown again.
     */
    private GifEditFragment backToEditor() {
        // Flag 0 keeps the editor's own entry and pops only those added after it; the pop is
        // immediate so that getEditor and the caller's next call see the editor already shown.
        getSupportFragmentManager().popBackStackImmediate(TAG_EDIT, 0);
        return getEditor();
    }

    @Override
    public void onBackPressed() {
        // With entries on the back stack, the default handling pops the top page.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            // The exit sheet's native ad needs a placement id, which exists only while ads are on.
            String adUnitId = null;
            if (AdManager.getInstance().isAdEnabled()) {
                // The placement id is the value stored under exit_menu in the default platform
                // config.
                adUnitId = AdManager.getInstance().getDefaultPlatformConfig().getConfigValue("exit_menu");
            }
            RateDialog.showExitDialog(this, adUnitId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled requests and results without data are ignored for every request code.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PICK_VIDEO) {
            // The tag lets onOptionSelected reach this page when its fps or size dialog answers.
            showPage(VideoDecodeFragment.newInstance(data.getData()), "VideoDecodeFragment");
        } else if (requestCode == 203) {
            // The cropped image of a newly picked photo becomes a new frame.
            getEditor().appendFrame(data.getData());
        } else if (requestCode == 39) {
            // The cropped selected frame replaces that frame.
            getEditor().replaceFrame(data.getData());
        } else if (requestCode == 29) {
            // The color result goes only to a text mark editor on top; white is used when the
            // extra is missing.
            Fragment shown = getShownPage();
            if (shown instanceof TextMarkEditFragment) {
                ((TextMarkEditFragment) shown).setTextColor(data.getIntExtra("_color", Color.WHITE));
            }
        }
    }

    /**
     * The album and photo lists ask for the storage permission with request 10 and load once it
     * is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; a denial or an empty result leaves the page as it is.
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Fragment shown = getShownPage();
            if (shown instanceof AlbumFragment) {
                ((AlbumFragment) shown).loadAlbums();
            } else if (shown instanceof PhotoListFragment) {
                ((PhotoListFragment) shown).loadPhotos();
            }
        }
    }

    @Override
    public void showMore() {
        showPage(GetMoreFragment.newInstance(), "GetMoreFragment");
    }

    @Override
    public void openVideoToGif() {
        // ACTION_GET_CONTENT lets any app that serves videos answer; the pick comes back to
        // onActivityResult under REQUEST_PICK_VIDEO.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_PICK_VIDEO);
    }

    @Override
    public void openMyGif() {
        // Shown under TAG_MY_GIF so getGifList can still find it while the pager is open above it.
        showPage(PhotoListFragment.newInstance(), TAG_MY_GIF);
    }

    @Override
    public void openAlbums(int type) {
        showPage(AlbumFragment.newInstance(type), "AlbumFragment");
    }

    @Override
    public void openAlbum(VideoSource album, int type) {
        showPage(PhotoListFragment.newInstance(album, type), "PhotoListFragment");
    }

    @Override
    public void openGifPager(int position) {
        showPage(GifPagerFragment.newInstance(position), "GifPagerFragment");
    }

    /**
     * A photo picked to add a frame (type 12): back in the editor it is cropped first, and the
     * crop result (request 203) appends the frame.
     */
    @Override
    public void onPhotoSelected(ThumbnailItem item) {
        // backToEditor pops the album and photo pages first, so the editor is on top when the crop
        // result later reaches getEditor.
        backToEditor().cropFrame(Uri.parse(item.getPath()));
    }

    @Override
    public void onPhotosSelected(List<ThumbnailItem> items) {
        // A copy, so later changes to the caller's list do not reach the editor.
        photos = new ArrayList<>(items);
        showPage(GifEditFragment.newInstanceForPhotos(true), TAG_EDIT);
    }

    /**
     * The GIFs that My GIFs lists, in its order and without its ad row, or null when My GIFs is
     * not open.
     */
    @Override
    public List<ThumbnailItem> getGifList() {
        Fragment myGif = getSupportFragmentManager().findFragmentByTag(TAG_MY_GIF);
        // In My GIFs nothing is selectable, so every GIF item (all but the ad row) is returned.
        return myGif instanceof PhotoListFragment ? ((PhotoListFragment) myGif).getListedPhotos() : null;
    }

    @Override
    public List<ThumbnailItem> getPhotos() {
        // Returns the field itself, not a copy, so a clear by the editor empties the activity's
        // list as well.
        return photos;
    }

    @Override
    public void goBack() {
        // The pop runs asynchronously; the back stack listener then restores the page beneath.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void editGif(Uri uri) {
        showPage(GifEditFragment.newInstanceFromUri(uri), TAG_EDIT);
    }

    @Override
    public void onRangeSelected(VideoFrameRange range) {
        showPage(GifEditFragment.newInstanceFromVideo(range), TAG_EDIT);
    }

    @Override
    public void onOptionSelected(String caller, OptionItem item) {
        if ("caller_fps".equals(caller) || "caller_size".equals(caller)) {
            // Both option dialogs of the decode page answer here, and the page is found by the tag
            // showPage gave it.
            Fragment decoder = getSupportFragmentManager().findFragmentByTag("VideoDecodeFragment");
            ((VideoDecodeFragment) decoder).onOptionSelected(caller, item);
        } else if (TAG_EDIT.equals(caller)) {
            // The editor's own option dialog uses the editor tag as its caller.
            getEditor().onTextOptionSelected(item);
        }
    }

    @Override
    public void updateSelection(String stickerTag, List<Integer> frames) {
        // The editor is found by its tag, so this works while the editor sits hidden under other
        // pages.
        getEditor().applyStickerToFrames(stickerTag, frames);
    }

    @Override
    public void onCancel() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Only the home screen exists as a first screen: with popToRoot every page is closed.
     */
    @Override
    public void showTab(int index, boolean popToRoot) {
        if (popToRoot) {
            // A null name with the inclusive flag pops every entry, leaving only the home page
            // added outside the back stack; index plays no part here.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onEditText() {
        showPage(TextMarkListFragment.newInstance(), "TextMarkListFragment");
    }

    @Override
    public void onAddFrame(int type) {
        // Adding a frame starts from the album list with the type the editor passes.
        openAlbums(type);
    }

    @Override
    public void onCreateMark(int type) {
        // A null mark opens the text mark editor for a new mark.
        showPage(TextMarkEditFragment.newInstance(null, type), "TextMarkEditFragment");
    }

    @Override
    public void onEditMark(TextMark mark, int type) {
        showPage(TextMarkEditFragment.newInstance(mark, type), "TextMarkEditFragment");
    }

    @Override
    public void onMarkSelected(TextMark mark) {
        // Pops the mark list and mark editor pages, so the sticker is created in the GIF editor
        // shown again.
        backToEditor().createSticker(mark);
    }

    @Override
    public void onMarkSaved() {
        // Pops the top entry, which is the mark editor page that saved.
        getSupportFragmentManager().popBackStack();
    }
}
