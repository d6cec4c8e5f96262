/*
 * Shows a swipeable full-screen pager of GIF images, one GifPreviewFragment per page, with buttons
 * to go back, edit, share, show info about and delete the current GIF. The list comes from the
 * host listener's getGifList when it has one. Otherwise a background MediaStore query finds files
 * ending in .gif, newest first. Either way the list goes into GifPagerAdapter and the pager jumps
 * to currentPosition. Deleting a GIF removes its MediaStore rows and file and broadcasts
 * photoremoved, while a photomarked broadcast sets needsRefresh so the next time the fragment
 * becomes visible it reloads and returns to the first page.
 */
package com.lordavia.gifmaker.component.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.provider.ThumbnailItem;
import com.lordavia.gifmaker.util.DisplayUtils;
import com.lordavia.gifmaker.util.TaskRunner;
import com.lordavia.gifmaker.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gif浏览页面
 *
 */
public class GifPagerFragment extends BaseFragment {
    /**
     * Argument key written by newInstance and read in initView to choose the first page shown.
     */
    public static String ARG_START_POSITION = "start_position";
    /**
     * Page the pager is moved to after each load; it comes from the arguments, moves back one
     * after a delete and is reset to 0 on a refresh.
     */
    private int currentPosition = 0;
    /**
     * Set by markedReceiver and consumed in setUserVisibleHint, so a reload waits until the
     * fragment is next shown instead of running while it is hidden.
     */
    private boolean needsRefresh = false;
    /**
     * 照片标记广播接收器
     */
    private BroadcastReceiver markedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only records the event; no view is touched from the receiver.
            needsRefresh = true;
        }
    };

    /**
     * 创建Gif浏览页面Fragment
     *
     * @param startPosition 浏览位置
     */
    public static Fragment newInstance(int startPosition) {
        Bundle args = new Bundle();
        args.putInt(ARG_START_POSITION, startPosition);
        Fragment fragment = new GifPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gif_pager;
    }

    @Nullable
    @Override
    protected void initView(Bundle savedInstanceState) {
        pager = findView(R.id.pager);
        // Keeps one page on each side of the current one alive, so the adapter's fragment map
        // normally holds up to three entries.
        pager.setOffscreenPageLimit(1);
        // The 4 dp page gap is converted to pixels for the current screen density before it is
        // applied.
        int margin = DisplayUtils.dpToPx(getContext(), 4.0F);
        pager.setPageMargin(margin);
        // Uses the child fragment manager so the page fragments belong to this fragment and go
        // away with it.
        adapter = new GifPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        findView(R.id.tv_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().goBack();
                }
            }
        });
        findView(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    // A null fragment means the page has no live fragment in the adapter's map,
                    // and editing is then allowed; only a page that exists but has no GIF drawable
                    // is refused with a toast.
                    GifPreviewFragment fragment = adapter.getFragment(pager.getCurrentItem());
                    if (fragment == null || fragment.hasGifDrawable()) {
                        ThumbnailItem item = adapter.getPhoto(pager.getCurrentItem());
                        getListener().editGif(Uri.parse(item.getFileUri()));
                    } else {
                        ToastUtils.show(getContext(), R.string.invalid_gif, Toast.LENGTH_LONG);
                    }
                }
            }
        });
        findView(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThumbnailItem item = adapter.getPhoto(pager.getCurrentItem());
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/gif");
                Uri uri = Uri.parse(item.getFileUri());
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", new File(uri.getPath())));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            }
        });

        findView(R.id.btn_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GifPreviewFragment fragment = adapter.getFragment(pager.getCurrentItem());
                // The info comes from the live page fragment, so the dialog is shown only when
                // that fragment exists and is attached.
                if (fragment != null && fragment.isAdded()) {
                    GifInfoDialog.newInstance(fragment.getGifInfo()).show(getFragmentManager(), "GifInfoDialogFragment");
                }
            }
        });
        findView(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion runs only after the user confirms; cancel just closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setCancelable(true)
                        .setMessage(R.string.confirm_to_delete)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteCurrentPhoto();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
        // Read before loadPhotos, which moves the pager to this position once the adapter has its
        // items.
        currentPosition = getArguments().getInt(ARG_START_POSITION);
        loadPhotos();

        IntentFilter intentFilter = new IntentFilter("com.lordavia.gifmaker.action.photomarked");
        // Paired with unregisterReceiver in onDestroy.
        getContext().registerReceiver(markedReceiver, intentFilter);
    }

    /**
     * Removes one GIF from the device in two steps: first its MediaStore rows, then the file
     * itself.
     */
    private void deletePhoto(ThumbnailItem item) {
        String path = item.getPath();
        if (!TextUtils.isEmpty(path)) {
            Uri uri = Uri.parse(path);
            // The path is the content URI built in queryGifs, ending in the media id; a path
            // ending in /42 gives id "42", which then selects both the image row and its thumbnail
            // rows.
            String id = uri.getLastPathSegment();
            getContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{id});
            getContext().getContentResolver().delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[]{id});
        }
        // The file is deleted even when the item had no MediaStore path; the result of delete is
        // ignored.
        File file = new File(Uri.parse(item.getFileUri()).getPath());
        file.delete();
    }

    private void deleteCurrentPhoto() {
        deletePhoto(adapter.getPhoto(pager.getCurrentItem()));
        // Lets other screens, such as PhotoListFragment, mark their lists for reload.
        getContext().sendBroadcast(new Intent("com.lordavia.gifmaker.action.photoremoved"));
        // Read before the adapter changes, so it is still the index of the removed item.
        int position = pager.getCurrentItem();
        // Deleting the only GIF would leave nothing to show, so the host is asked to go back
        // instead.
        if (adapter.getCount() == 1 && getListener() != null) {
            getListener().goBack();
        } else {
            adapter.removePhoto(position);
            // Moves to the previous item, clamped at 0: deleting index 3 shows index 2, and
            // deleting index 0 shows the item that shifted into index 0.
            position = position - 1;
            if (position == -1) position = 0;
            currentPosition = position;
            pager.setCurrentItem(position);
        }
    }

    /**
     * Nothing loads when there is no listener; both branches end by setting the adapter items and
     * moving to currentPosition.
     */
    private void loadPhotos() {
        if (getListener() != null) {
            List<ThumbnailItem> items = getListener().getGifList();
            if (items != null) {
                adapter.setPhotos(items);
                pager.setCurrentItem(currentPosition);
            } else {
                // The raw AsyncTask runs queryGifs in doInBackground and passes the list to
                // showResult in onPostExecute on the main thread; loadInBackground and showResult
                // only give those two hooks typed signatures.
                TaskRunner.execute(new AsyncTask() {
                    protected List<ThumbnailItem> loadInBackground(Object... args) {
                        return queryGifs();
                    }

                    protected void showResult(List<ThumbnailItem> thumbnailItems) {
                        adapter.setPhotos(thumbnailItems);
                        pager.setCurrentItem(currentPosition);
                    }

                    @Override
                    protected Object doInBackground(Object[] args) {
                        return loadInBackground(args);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        showResult((List<ThumbnailItem>) result);
                    }
                });
            }
        }
    }

    /**
     * Queries _ID, DATA and ORIENTATION of images whose DATA path ends in .gif, newest DATE_TAKEN
     * first.
     */
    private List<ThumbnailItem> queryGifs() {
        List<ThumbnailItem> gifs = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.ORIENTATION
                    }, MediaStore.Images.Media.DATA + " like ?",
                    new String[]{
                            "%.gif"
                    }, MediaStore.Images.Media.DATE_TAKEN + " desc");
            // The query may return a null cursor, and the result is then an empty list.
            while (cursor != null && cursor.moveToNext()) {
                String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                int orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
                ThumbnailItem item = new ThumbnailItem();
                item.setLoaded(true);
                item.setMediaId(id);
                item.setPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + id);
                item.setFileUri("file://" + fileName);
                item.setOrientation(orientation);
                gifs.add(item);
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return gifs;
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.gif_background;
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in initView.
        getContext().unregisterReceiver(markedReceiver);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pending refresh takes priority over forwarding: the list is reloaded and the pager
        // returns to the first item.
        if (isVisibleToUser && needsRefresh) {
            needsRefresh = false;
            currentPosition = 0;
            loadPhotos();
        } else if (adapter != null) {
            GifPreviewFragment fragment = adapter.getFragment(pager.getCurrentItem());
            if (fragment != null && fragment.isAdded()) {
                // Passes this fragment's visibility on to the page currently shown.
                fragment.setUserVisibleHint(isVisibleToUser);
            }
        }
    }

    private GifPagerAdapter adapter;
    private ViewPager pager;

    /**
     * Gif浏览页面适配器
     *
     */
    final class GifPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Items backing the pages; getCount, getPhoto and getItem all index into this list.
         */
        private List<ThumbnailItem> photos = new ArrayList<>();
        /**
         * Live page fragments by position, filled in instantiateItem and cleared in destroyItem
         * and removePhoto, so getFragment returns null for pages the pager has not created or has
         * dropped.
         */
        private SparseArray<GifPreviewFragment> fragments = new SparseArray<>();

        public GifPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public ThumbnailItem getPhoto(int position) {
            return photos.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and
            // recreate all pages, so after setPhotos or removePhoto each page is rebuilt for the
            // item now at its position.
            return POSITION_NONE;
        }

        public void setPhotos(List<ThumbnailItem> items) {
            // The items are copied into the adapter's own list, so later changes to the caller's
            // list do not reach the pages.
            photos.clear();
            photos.addAll(items);
            notifyDataSetChanged();
        }

        public void removePhoto(int position) {
            photos.remove(position);
            fragments.remove(position);
            notifyDataSetChanged();
        }

        public GifPreviewFragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment restored from saved state instead of calling
            // getItem, so the map is filled here, where both cases pass.
            GifPreviewFragment fragment = (GifPreviewFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives only the file URI of its GIF.
            return GifPreviewFragment.newInstance(Uri.parse(photos.get(position).getFileUri()));
        }
    }
}
