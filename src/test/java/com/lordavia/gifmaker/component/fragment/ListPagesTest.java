/*
 * Exercises the My GIFs list, the GIF pager with its info, share and delete buttons, and the album
 * picker, all through MainActivity against a Robolectric-hosted media store. setUp writes real
 * image files and registers each one with the store before it builds the activity, so the first
 * load already sees all five. Each test calls an open method on the activity, then show() drains
 * the main looper and lays the window out. The test then reads the list or pager of whichever
 * fragment is on top. The helpers list, tap, items and pager all go through show(), so every
 * lookup sees the newest fragment.
 */
package com.lordavia.gifmaker.component.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.component.MainActivity;
import com.lordavia.gifmaker.provider.ThumbnailItem;
import com.lordavia.gifmaker.provider.VideoSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import host.media.MediaStoreProvider;

/**
 * My GIFs, the GIF pager and the album picker, driven through the launcher activity over a media
 * store holding two GIFs (in Pictures/GifMaker) and photos in two folders.
 */
@RunWith(RobolectricTestRunner.class)
public class ListPagesTest {
    /**
     * Built last in setUp, after every media row exists, so the first list load already includes
     * them.
     */
    private MainActivity activity;
    private File oldGif;
    private File newGif;
    /**
     * Kept so the album test can build the expected paths of a.png and b.png.
     */
    private File camera;

    @Before
    public void setUp() throws Exception {
        // Storage is mounted and read permission granted up front, so lists load at once; only the
        // permission test revokes it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Background tasks run at once; their results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers the host media store under the authority "media", so the MediaStore.Images
        // URIs used by add() and by the app resolve to it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The folders as a device lays them out under its external storage (Robolectric keeps the
        // public folders elsewhere, out of the FileProvider's external-path).
        File root = Environment.getExternalStorageDirectory();
        File pictures = new File(root, "Pictures");
        camera = new File(root, "DCIM/Camera");
        // The DATE_TAKEN values set every order the tests expect: new.gif (2000) lists before
        // old.gif (1000), and b.png (4000) before a.png (3000). old.gif gets 3 frames, which the
        // info test reads back.
        oldGif = add(new File(pictures, "GifMaker/old.gif"), 1000, 3);
        newGif = add(new File(pictures, "GifMaker/new.gif"), 2000, 2);
        add(new File(camera, "a.png"), 3000, 0);
        add(new File(camera, "b.png"), 4000, 0);
        add(new File(pictures, "Screenshots/s.png"), 5000, 0);
        // setup() takes the activity through create, start and resume, so it must come after the
        // inserts above.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Writes a 20x10 GIF with the given frames (a PNG when 0) and adds it to the media store. */
    private File add(File file, long taken, int frames) throws Exception {
        // The nested folders such as GifMaker or DCIM/Camera may not exist yet, so they are
        // created before ImageIO writes the file.
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        // Zero frames means a plain PNG; the MIME type stored below follows the same choice.
        if (frames == 0) {
            ImageIO.write(image, "png", file);
        } else {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            // try-with-resources closes the stream, so the file is complete on disk before its
            // media row is inserted.
            try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
                writer.setOutput(out);
                // Null stream metadata lets the writer use its defaults; each writeToSequence call
                // appends one identical frame, and endWriteSequence finishes the GIF.
                writer.prepareWriteSequence(null);
                for (int i = 0; i < frames; i++) {
                    writer.writeToSequence(new IIOImage(image, null, null), null);
                }
                writer.endWriteSequence();
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.MIME_TYPE, frames > 0 ? "image/gif" : "image/png");
        values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** Lets pending work run and lays the screen out, so lists and the pager build their views. */
    private Fragment show() {
        // The first idle runs the posted load results, which only reach the main looper because of
        // the inline executor in setUp.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // RecyclerView and ViewPager only create their child views during layout, so without this
        // pass findViewHolderForAdapterPosition would return null.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        // A second idle runs the work that layout itself posts.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the one on screen.
        return fragments.get(fragments.size() - 1);
    }

    private RecyclerView list() {
        return show().getView().findViewById(R.id.list);
    }

    private void tap(int position) {
        // Only works for a row that layout actually created; any other position gives a null
        // holder and throws.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private List<?> items() {
        // The returned items include the trailing footer row, which is why the counts in the tests
        // are one higher than the number of pictures.
        return ((com.lordavia.gifmaker.adapter.BaseListAdapter) list().getAdapter()).getItems();
    }

    /**
     * Opens My GIFs and taps a row, then returns the pager of the new top fragment: position 0 is
     * new.gif and 1 is old.gif, unless a test adds a newer GIF.
     */
    private ViewPager pager(int position) {
        activity.openMyGif();
        show();
        tap(position);
        return show().getView().findViewById(R.id.pager);
    }

    private String title(Object item) {
        // Returns the item's file URI, which is what the tests compare.
        return ((ThumbnailItem) item).getFileUri();
    }

    @Test
    public void myGifsListsTheGifsNewestFirst() {
        activity.openMyGif();
        List<?> items = items();
        assertEquals(3, items.size()); // two GIFs and the footer
        // new.gif (2000) comes ahead of old.gif (1000).
        assertEquals("file://" + newGif.getPath(), title(items.get(0)));
        assertEquals("file://" + oldGif.getPath(), title(items.get(1)));
    }

    @Test
    public void tappingAGifOpensThePagerAtIt() {
        ViewPager pager = pager(1);
        // The pager starts on the tapped index, not on the first page.
        assertEquals(1, pager.getCurrentItem());
        GifPagerFragment.GifPagerAdapter adapter = (GifPagerFragment.GifPagerAdapter) pager.getAdapter();
        assertEquals("file://" + oldGif.getPath(), adapter.getPhoto(1).getFileUri());
    }

    @Test
    public void infoShowsPathSizeResolutionAndFrames() {
        pager(1);
        activity.findViewById(R.id.btn_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The info dialog is looked up by its fragment tag once the looper has shown it.
        View info = activity.getSupportFragmentManager().findFragmentByTag("GifInfoDialogFragment").getView();
        assertEquals(oldGif.getPath(), text(info, R.id.info_location));
        // The expected size string goes through the same formatter, so the test does not depend on
        // its exact output.
        assertEquals(com.lordavia.gifmaker.util.SizeFormatter.formatSize(oldGif.length()), text(info, R.id.info_size));
        // The 20 by 10 pixels written by add().
        assertEquals("20 x 10", text(info, R.id.info_resolution));
        // old.gif was written with 3 frames.
        assertEquals(activity.getString(R.string.frames, 3), text(info, R.id.info_frames));
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void shareStartsAChooserWithAContentStream() throws Exception {
        // The newest GIF, outside Pictures/GifMaker, comes first.
        add(new File(Environment.getExternalStorageDirectory(), "Download/other.gif"), 6000, 1);
        pager(0);
        activity.findViewById(R.id.btn_share).performClick();
        // The activity should have started a chooser that wraps the real send intent in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", send.getType());
        // The stream is handed out as a content URI, not as a file URI.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void confirmedDeleteRemovesTheGifFromMyGifsAndStorage() {
        // Position 0 is new.gif, the newest of the two.
        pager(0);
        activity.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        show();
        assertFalse(newGif.exists());
        // Returns to the My GIFs list, which must have reloaded without the deleted GIF.
        activity.goBack();
        show();
        List<?> items = items();
        // old.gif plus the footer.
        assertEquals(2, items.size());
        assertEquals("file://" + oldGif.getPath(), title(items.get(0)));
    }

    private void openAlbums() {
        activity.openAlbums(13);
        show();
    }

    @Test
    public void albumsListBothFoldersWithTheirCounts() {
        openAlbums();
        List<?> items = items();
        assertEquals(3, items.size()); // GifMaker is left out; the footer comes last
        // Screenshots comes first with its single photo, then Camera with both of its photos.
        assertEquals("Screenshots", ((VideoSource) items.get(0)).getName());
        assertEquals(1, ((VideoSource) items.get(0)).getPhotoCount());
        assertEquals("Camera", ((VideoSource) items.get(1)).getName());
        assertEquals(2, ((VideoSource) items.get(1)).getPhotoCount());
    }

    private void openCamera() {
        openAlbums();
        // Row 1 is Camera, following the album order checked above.
        tap(1);
        show();
    }

    @Test
    public void anAlbumShowsOnlyItsOwnPhotos() {
        openCamera();
        List<?> items = items();
        // Two photos plus the footer, with b.png (4000) ahead of a.png (3000).
        assertEquals(3, items.size());
        assertEquals("file://" + new File(camera, "b.png").getPath(), title(items.get(0)));
        assertEquals("file://" + new File(camera, "a.png").getPath(), title(items.get(1)));
    }

    @Test
    public void confirmingTwoSelectedPhotosOpensTheEditorWithBoth() {
        openCamera();
        // In an album, taps select rows instead of opening them.
        tap(0);
        tap(1);
        // The subtitle shows how many photos are selected.
        assertTrue(activity.getSupportActionBar().getSubtitle().toString().contains("2"));
        // The action_save2 menu item confirms the selection.
        shadowOf(activity).clickMenuItem(R.id.action_save2);
        Fragment editor = show();
        assertTrue(editor instanceof GifEditFragment);
        // Both photos became frames; the frame list ends with its footer.
        assertEquals(3, ((RecyclerView) editor.getView().findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void confirmWithNoneSelectedDoesNothing() {
        openCamera();
        // The album fragment is kept so the test can check that it is still on top afterwards.
        Fragment album = show();
        shadowOf(activity).clickMenuItem(R.id.action_save2);
        assertEquals(album, show());
    }

    @Test
    public void listsLoadOnceStoragePermissionIsGranted() {
        // Denied before the list opens, so its first load has to ask for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.openMyGif();
        // With no permission nothing loads at all, not even the footer row.
        assertEquals(0, items().size());
        // The test expects request code 10 and sends that same code back below.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The app shadow grants the permission first so that the reload can read; a result of 0 is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        // Both GIFs and the footer appear once the grant comes in.
        assertEquals(3, items().size());
    }
}
