/*
 * Lists images in a three-column grid for two uses: the user's GIFs (request type 11, where a tap
 * opens the GIF pager) and a picker for one album folder (other types, where 13 turns on
 * multi-select with a confirm menu). Loading runs a BackgroundTask with this fragment as callback:
 * compute returns queryPhotos and onLoadFinished hands the list to showPhotos. showPhotos may
 * insert an ad row at position 0, always appends a null footer, then attaches a banner ad chosen
 * by store channel. photomarked and photoremoved broadcasts set needsReload, and the list reloads
 * when the fragment next becomes visible.
 */
package com.lordavia.gifmaker.component.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.provider.AdCallbacks;
import com.lordavia.ad.provider.BannerAd;
import com.lordavia.analytics.firebase.FirebaseTracker;
import com.lordavia.core.channel.StoreManager;
import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.adapter.BaseViewHolder;
import com.lordavia.gifmaker.adapter.PhotoAdapter;
import com.lordavia.gifmaker.provider.ThumbnailItem;
import com.lordavia.gifmaker.provider.VideoSource;
import com.lordavia.gifmaker.task.BackgroundTask;
import com.lordavia.gifmaker.util.DisplayUtils;
import com.lordavia.gifmaker.util.Logger;
import com.lordavia.gifmaker.util.PermissionUtils;
import com.lordavia.gifmaker.util.TaskRunner;
import com.lordavia.gifmaker.widget.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 照片列表（图片选择，以及我的GIF）
 *
 */
public class PhotoListFragment extends BaseFragment implements BackgroundTask.TaskCallback {
    /**
     * Stays 11 when the fragment is created without arguments; with arguments it becomes the
     * stored request type, or 12 when none was stored.
     */
    int requestType = 11;
    /**
     * Set by reloadReceiver and checked in setUserVisibleHint, so a reload waits until the list is
     * shown again.
     */
    private boolean needsReload = false;
    /**
     * 照片标记及删除事件广播接收器
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            needsReload = true;
        }
    };
    /**
     * 创建照片列表fragment
     *
     * @param source 照片源
     * @param requestType 请求类型
     */
    public static Fragment newInstance(VideoSource source, int requestType) {
        Fragment fragment = new PhotoListFragment();
        Bundle args = new Bundle();
        // initView reads them back under the same keys.
        args.putString("album_name", source.getName());
        args.putString("album_path", source.getPath());
        args.putInt("request_type", requestType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 创建照片列表fragment
     *
     * @return 照片列表fragment
     */
    public static Fragment newInstance() {
        return new PhotoListFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_list;
    }

    @Nullable
    @Override
    protected void initView(Bundle savedInstanceState) {
        boolean hasPermission = true;
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (getArguments() != null) {
            albumName = getArguments().getString("album_name");
            albumPath = getArguments().getString("album_path");
            requestType = getArguments().getInt("request_type", 12);
        }

        // Without an album name the list is the user's GIFs.
        String title = albumName != null ? albumName : getString(R.string.my_gif);
        getActionBar().setTitle(title);
        // Type 13 shows a hint subtitle; any other type clears it.
        String subtitle = requestType == 13 ? getString(R.string.choose_photo) : "";
        getActionBar().setSubtitle(subtitle);
        recyclerView = findView(R.id.list);
        int spanCount = 3;
        // Each thumbnail is one third of the screen width.
        int thumbWidth = DisplayUtils.getScreenWidth(getActivity()) / spanCount;
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        // Because && binds tighter than ||, a row spans all three columns when it is position 0
        // while ads are enabled with a non-zero type, or when it is the last item, the null
        // footer; e.g. 10 photos plus ad plus footer give 12 items, and only 0 and 11 are full
        // width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 广告项和末尾项占满一行
                if (position == 0 && AdManager.getInstance().isAdEnabled() && AdManager.getInstance().getAdType() != 0 || position == photoAdapter.getItemCount() - 1) {
                    return spanCount;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        photoAdapter = new PhotoAdapter(getContext(), thumbWidth);
        recyclerView.setAdapter(photoAdapter);
        recyclerView.addItemDecoration(new SpacingItemDecoration(spanCount, 2, false));
        photoAdapter.setItemClickListener(new BaseViewHolder.ClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                if (getListener() != null) {
                    // The GIF pager's list has no ad row, so the adapter position drops by one
                    // when the ad row is present; tapping the ad row itself clamps to 0, the first
                    // GIF.
                    if (requestType == 11) {
                        AdManager adManager = AdManager.getInstance();
                        if (adManager.isAdEnabled() && adManager.getAdType() != 0) {
                            position = position - 1;
                            if (position < 0) {
                                position = 0;
                            }
                        }
                        getListener().openGifPager(position);
                    } else {
                        // In multi-select mode a tap toggles the item and the subtitle shows the
                        // new count; otherwise the tapped item is passed straight to the listener.
                        if (photoAdapter.isSelectionEnabled()) {
                            photoAdapter.toggleSelection(position);
                            getActionBar().setSubtitle(getString(R.string.item_selected, photoAdapter.getSelectedCount()));
                            photoAdapter.notifyItemChanged(position);
                        } else {
                            getListener().onPhotoSelected(photoAdapter.getItem(position));
                        }
                    }
                }
            }
        });
        // Multi-select is on only for type 13.
        photoAdapter.setSelectionEnabled(requestType == 13);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // From Jelly Bean on, READ_EXTERNAL_STORAGE is checked; when missing it is requested
            // with code 10 and loading is skipped here, so the list stays empty until loadPhotos
            // runs again. Older versions load straight away.
            hasPermission = PermissionUtils.hasPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (!hasPermission) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
            }
        }
        if (hasPermission) {
            loadPhotos();
        }
        IntentFilter intentFilter = new IntentFilter("com.lordavia.gifmaker.action.photomarked");
        intentFilter.addAction("com.lordavia.gifmaker.action.photoremoved");
        // Paired with unregisterReceiver in onDestroy.
        getContext().registerReceiver(reloadReceiver, intentFilter);

        FirebaseTracker.getInstance().trackScreen(getActivity(), albumName != null ? "照片选择" : "我的GIF");
    }

    @Override
    public void onLoadFinished(Object result) {
        // The result is the list from queryPhotos, or null if the fragment had been detached.
        List<ThumbnailItem> photos = (List<ThumbnailItem>) result;
        showPhotos(photos);
    }

    public void showPhotos(List<ThumbnailItem> photos) {
        // A detached fragment or a null result leaves the list as it is.
        if (!isAdded() || photos == null) {
            return;
        }
        // Column count handed to ad.render; it stays 1 except on the Facebook channel, where it is
        // 3.
        int spanCount = 1;
        AdManager adManager = AdManager.getInstance();
        // Same condition as in the span lookup and the click handler, so the ad row at 0 and the
        // position shift stay in step.
        if (adManager.isAdEnabled() && adManager.getAdType() != 0) {
            ThumbnailItem adItem = new ThumbnailItem();
            adItem.setLabel("_AD_1");
            adItem.setAdSlot(true);
            // The list is changed in place before it goes to the adapter.
            photos.add(0, adItem);
        }
        photoAdapter.setItems(photos);
        // The null item is the full-width footer the span lookup puts at the last position.
        photoAdapter.addItem(null);
        photoAdapter.notifyDataSetChanged();

        BannerAd ad;
        // Picks the banner by store channel: Facebook and Xiaomi use list banners with their
        // item_list config value, Tencent uses the qq placement, and every other channel uses the
        // default platform.
        if (StoreManager.getInstance().isFacebook()) {
            String placementId = adManager.getPlatformConfig("facebook").getConfigValue("item_list");
            spanCount = 3;
            ad = adManager.createListBannerAd("facebook", getActivity(), placementId);
            ad.setPriority(3);
        } else if (StoreManager.getInstance().isTencentChannel()) {
            String placementId = adManager.getPlatformConfig("qq").getPlacementId();
            ad = adManager.createBannerAd("qq", getActivity(), placementId);
        } else if (StoreManager.getInstance().isXiaomi()) {
            String placementId = adManager.getPlatformConfig("xiaomi").getConfigValue("item_list");
            ad = adManager.createListBannerAd("xiaomi", getActivity(), placementId);
        } else {
            String placementId = adManager.getDefaultPlatformConfig().getPlacementId();
            ad = adManager.createDefaultBannerAd(getActivity(), placementId);
        }
        ad.trackLoad("item_list");
        // A reload replaces the ad, so the one shown before is released here.
        if (photoAdapter.getAdListener() != null) {
            photoAdapter.getAdListener().release();
        }
        photoAdapter.setAdListener(ad);
        // A render failure is logged rather than thrown, so the list still shows without the ad.
        try {
            ad.render(recyclerView, spanCount);
            ad.addListener(new AdCallbacks.AdCallback() {
            });
        } catch (Exception e) {
            Logger.log("PhotoFragment", e.getMessage());
        }
    }

    public void loadPhotos() {
        // A new task is created on every call, including reloads after broadcasts.
        TaskRunner.execute(new BackgroundTask(this));
    }

    @Override
    public Object compute() {
        return queryPhotos();
    }

    /**
     * 获取列表中的照片
     *
     * @return 列表中的照片，不含广告行
     */
    public List<ThumbnailItem> getListedPhotos() {
        List<ThumbnailItem> photos = new ArrayList<>();
        List<ThumbnailItem> items = photoAdapter.getItems();
        if (items != null) {
            for (ThumbnailItem item : items) {
                // Skips the null footer and the ad row.
                if (item != null && !item.isAdSlot()) {
                    photos.add(item);
                }
            }
        }
        return photos;
    }

    /**
     * 查询照片
     */
    public List<ThumbnailItem> queryPhotos() {
        Cursor cursor = null;
        // Returns null rather than an empty list when detached, so showPhotos leaves the adapter
        // untouched.
        if (!isAdded()) {
            return null;
        }
        List<ThumbnailItem> photos = new ArrayList<>();
        try {
            // Type 11 selects every image path ending in .gif; other types use a prefix match on
            // the album path, which also matches subfolders and folders whose name only starts
            // with it.
            cursor = getContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.ORIENTATION
                    }, MediaStore.Images.Media.DATA + " like ?",
                    new String[]{
                            requestType == 11 ? "%.gif" : albumPath+"%"
                    }, MediaStore.Images.Media.DATE_TAKEN + " desc");
            while (cursor != null && cursor.moveToNext()) {
                String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if (requestType != 11) {
                    // Keeps only files whose parent folder equals the album path exactly: with
                    // albumPath /sdcard/DCIM, /sdcard/DCIM/a.jpg stays while
                    // /sdcard/DCIM/Camera/b.jpg and /sdcard/DCIM2/c.jpg are skipped.
                    if (!fileName.substring(0, fileName.lastIndexOf("/")).equals(albumPath)) {
                        continue;
                    }
                }
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                int orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
                ThumbnailItem item = new ThumbnailItem();
                // GIF items are marked loaded at once; picker items are not.
                item.setLoaded(requestType == 11);
                item.setMediaId(id);
                item.setPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + id);
                item.setFileUri("file://" + fileName);
                item.setOrientation(orientation);
                photos.add(item);
            }
        } finally {
            // Closes the cursor even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return photos;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears existing items so only this screen's menu shows; the confirm menu exists only for
        // type 13.
        menu.clear();
        if (requestType == 13) {
            inflater.inflate(R.menu.photo_select_confirm_menu, menu);
        }
    }

    @Override
    public void onDestroy() {
        getContext().unregisterReceiver(reloadReceiver);
        if (photoAdapter != null && photoAdapter.getAdListener() != null) {
            // Releases the last ad created in showPhotos.
            photoAdapter.getAdListener().release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save2) {
            List<ThumbnailItem> selectedItems = photoAdapter.getSelectedItems();
            // With nothing selected the confirm action falls through to the default handling.
            if (selectedItems.size() > 0) {
                getListener().onPhotosSelected(selectedItems);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Several broadcasts while hidden still cause one reload, when the fragment next becomes
        // visible.
        if (isVisibleToUser && needsReload) {
            needsReload = false;
            loadPhotos();
        }
    }

    private PhotoAdapter photoAdapter;
    private RecyclerView recyclerView;
    private String albumName;
    private String albumPath;
}
