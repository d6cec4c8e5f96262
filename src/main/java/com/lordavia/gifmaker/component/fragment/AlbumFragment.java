/*
 * Reads every image row from MediaStore, groups the rows into one album per parent folder, and
 * shows the albums in a vertical RecyclerView. initView sets up the list and, once read permission
 * is held, starts loadAlbums. The BackgroundTask callback pair compute and onLoadFinished carries
 * the list from queryAlbums into showAlbums. showAlbums picks a banner ad provider by store
 * channel, inserts placeholder rows at computed positions, and hands the provider to the adapter,
 * which keeps it until onDestroy releases it.
 */
package com.lordavia.gifmaker.component.fragment;

import android.Manifest;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.provider.AdCallbacks;
import com.lordavia.ad.provider.BannerAd;
import com.lordavia.analytics.firebase.FirebaseTracker;
import com.lordavia.core.channel.StoreManager;
import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.adapter.AlbumAdapter;
import com.lordavia.gifmaker.adapter.BaseViewHolder;
import com.lordavia.gifmaker.util.Logger;
import com.lordavia.gifmaker.util.PermissionUtils;
import com.lordavia.gifmaker.util.TaskRunner;
import com.lordavia.gifmaker.provider.VideoSource;
import com.lordavia.gifmaker.task.BackgroundTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists image folders as albums, with ad placeholder rows mixed into the list. Taps on real album
 * rows go to the host's openAlbum along with the request type.
 */
public class AlbumFragment extends BaseFragment implements BackgroundTask.TaskCallback{

    private RecyclerView listView;
    private AlbumAdapter adapter;
    /**
     * Request type passed with each tapped album to openAlbum; 11 applies when the arguments lack
     * one.
     */
    private int requestType = 11;

    public static final Fragment newInstance(int requestType){
        Fragment fragment = new AlbumFragment();
        Bundle args = new Bundle();
        args.putInt("request_type", requestType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_list;
    }

    /**
     *  thumb://uri/orientation
     * @param uri
     * @param orientation
     * @return String
     */
    private String buildThumbUri(String uri, int orientation){
        StringBuilder builder = new StringBuilder("thumb://");
        builder.append(uri);
        builder.append("/");
        builder.append(orientation);
        return builder.toString();
    }

    @Nullable
    @Override
    protected void initView(Bundle savedInstanceState) {
        getActionBar().setTitle(R.string.system_album);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setSubtitle(R.string.choose_photo);

        Bundle args = getArguments();
        // Needs the arguments set by newInstance, because args is used without a null check.
        requestType = args.getInt("request_type", 11);
        listView = findView(R.id.list);
        adapter = new AlbumAdapter(getContext());
        listView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(adapter);
        adapter.setItemClickListener(new BaseViewHolder.ClickListener() {
            @Override
            public void onItemClick(View v, int index) {
                // Ad placeholders are created with adSlot set to true, so this check keeps taps
                // on ad rows from reaching the editor.
                VideoSource item = adapter.getItem(index);
                if (getListener() != null && !item.isAdSlot()) {
                    getListener().openAlbum(item, requestType);
                }
            }
        });

        boolean hasPermission = true;
        // Before Jelly Bean hasPermission stays true and albums load at once. From Jelly Bean on,
        // a missing READ_EXTERNAL_STORAGE grant sends a request with code 10 and skips loading
        // here, so the list stays empty until loadAlbums is called again.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            hasPermission = PermissionUtils.hasPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if(!hasPermission){
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
            }
        }
        if(hasPermission){
            loadAlbums();
        }

        FirebaseTracker.getInstance().trackScreen(this.getActivity(), "相册选择");
    }

    /**
     * Casts the value that compute returned; a null list from a detached fragment is ignored by
     * showAlbums.
     */
    @Override
    public void onLoadFinished(Object result) {
        showAlbums((List<VideoSource>)result);
    }

    public void showAlbums(List<VideoSource> albums){
        if(!this.isAdded() || albums == null){
            return;
        }
        // The default slot list puts one ad row at the top, and only the GDT branch replaces it
        // with evenly spaced positions.
        int[] indexes = {0} ;
        AdManager adManager = AdManager.getInstance();
        adapter.setItems(albums);
        BannerAd bannerAdProvider;
        if (StoreManager.getInstance().isFacebook()) {
            String placementId = adManager.getPlatformConfig("facebook").getConfigValue("item_list");
            bannerAdProvider = adManager.createListBannerAd("facebook", getActivity(), placementId);

        } else if (StoreManager.getInstance().isGdt()) {
            // With 10 albums and an interval of 4 this gives ceil(10 / 4.0) = 3 slots.
            int adSlotCount = (int)Math.ceil((float)adapter.getItemCount() / (float)adManager.getAdInterval());
            indexes = new int[adSlotCount];
            for(int i = 0; i < adSlotCount; i++){
                // Position i * (interval + 1) counts the ad rows already inserted ahead, so
                // interval albums sit between ad rows: slots 0, 5, 10 for an interval of 4.
                indexes[i] = (i * adManager.getAdInterval() + i);
            }
            String placementId = adManager.getPlatformConfig("qq").getPlacementId();
            bannerAdProvider = adManager.createBannerAd("qq", getActivity(), placementId);

        } else if (StoreManager.getInstance().isXiaomi()) {
            String placementId = adManager.getPlatformConfig("xiaomi").getConfigValue("item_list");
            bannerAdProvider = adManager.createListBannerAd("xiaomi", getActivity(), placementId);

        } else {
            String placementId = adManager.getDefaultPlatformConfig().getPlacementId();
            bannerAdProvider = adManager.createDefaultBannerAd(getActivity(), placementId);
        }
        bannerAdProvider.trackLoad("item_list");
        // Placeholder rows are inserted and render is called only when ads are enabled and the
        // interval is non-zero. The provider is created, tracked and given to the adapter either
        // way.
        boolean adEnabled = (adManager.isAdEnabled()) && adManager.getAdInterval() != 0;
        if(adEnabled){
            for (int i = 0; i < indexes.length; i++) {
                int index = indexes[i];
                // Positions rise, so once one is past the end the rest are too. The count grows
                // with each insert: with 10 albums, after rows at 0 and 5 there are 12 items, and
                // position 10 still fits.
                if(index >= adapter.getItemCount()){
                    break;
                }
                VideoSource source = new VideoSource();
                source.setLabel("_AD_" + (i + 1));
                source.setAdSlot(true);
                adapter.addItem(index, source);
            }
        }
        // From here on the adapter holds the provider, and onDestroy releases it through
        // getAdListener.
        adapter.setAdListener(bannerAdProvider);
        adapter.addItem(null);
        adapter.notifyDataSetChanged();
        if(adEnabled) {
            try {
                // render is told how many slots were planned. An exception is logged, so the album
                // list stays usable without ads.
                bannerAdProvider.render(listView, indexes.length);
                bannerAdProvider.addListener(new AdCallbacks.AdCallback() {
                });

            }catch (Exception e){
                Logger.error("AlbumFragment", e.getMessage());
            }
        }


    }

    public void loadAlbums(){
        // This fragment is the task's callback: it supplies compute and receives onLoadFinished.
        TaskRunner.execute(new BackgroundTask(this));
    }

    public List<VideoSource> queryAlbums(){
        // The query needs getContext(), so this returns null when the fragment is detached.
        if (!this.isAdded()) return null;

        // group images by their parent folder
        Map<String, VideoSource> cursorAlbumMap = new LinkedHashMap<>();
        Cursor c = null;
        try {
            // Rows are sorted by DATE_TAKEN newest first, so the first row seen for a folder is
            // its newest image and supplies the thumbnail. The LinkedHashMap keeps first-seen
            // order, so albums with newer photos come first.
            c = getContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION},
                    null, null, MediaStore.Images.ImageColumns.DATE_TAKEN+" desc");

            while ((c != null) && c.moveToNext()) {
                String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));// 路径
                long id = c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID)); // 文件ID
                int orientation = c.getInt(c.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
                // For /storage/emulated/0/DCIM/Camera/a.jpg the split ends in Camera, a.jpg. The
                // title becomes Camera and the stored path is /storage/emulated/0/DCIM/Camera.
                String[] paths = path.split("/");
                if (paths.length < 2) {
                    continue;
                }
                String title = paths[paths.length - 2];
                // Images in a folder named GifMaker are left out of every album.
                if(!"GifMaker".equals(title)){
                    // The key is the folder name alone, so same-named folders under different
                    // parents share one album and keep the first one's path.
                    if (!cursorAlbumMap.containsKey(title)) {
                        VideoSource info = new VideoSource();
                        info.setThumbUrl(buildThumbUri(Long.toString(id), orientation));
                        info.setPhotoCount(1);
                        info.setName(title);
                        info.setPath(path.substring(0, path.lastIndexOf("/")));
                        cursorAlbumMap.put(title, info);
                    } else {
                        VideoSource albumInfo = cursorAlbumMap.get(title);
                        albumInfo.setPhotoCount(albumInfo.getPhotoCount() + 1);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        List<VideoSource> albumInfos = new ArrayList<VideoSource>();
        for (VideoSource albumInfo : cursorAlbumMap.values()) {
            if (albumInfo.getPhotoCount() > 0) {
                albumInfos.add(albumInfo);
            }
        }
        return albumInfos;
    }

    @Override
    public Object compute() {
        return queryAlbums();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears every item, including ones added by super or the host, so this page shows no
        // options menu.
        menu.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the banner provider that showAlbums gave to the adapter; there is nothing to free
        // if showAlbums never ran.
        if(adapter != null && adapter.getAdListener() != null){
            adapter.getAdListener().release();
        }
    }
}
