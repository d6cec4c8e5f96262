/*
 * Declares everything a page may ask of its host: opening or closing pages, handing back what the
 * user picked, and reading data the host keeps, namely the picked photos and the GIF list. The
 * implementation decides which page each request opens or closes and which page receives the data.
 */
package com.lordavia.gifmaker.component;

import android.net.Uri;

import com.lordavia.gifmaker.provider.OptionItem;
import com.lordavia.gifmaker.provider.ThumbnailItem;
import com.lordavia.gifmaker.provider.VideoFrameRange;
import com.lordavia.gifmaker.provider.VideoSource;
import com.lordavia.watermark.provider.TextMark;

import java.util.List;

/**
 * What the pages ask of the activity that hosts them.
 */
public interface MainCallbacks {
    void showMore();

    void openVideoToGif();

    void openMyGif();

    void openAlbums(int type);

    /** An album was tapped: open its photos for the given request type. */
    void openAlbum(VideoSource album, int type);

    void openGifPager(int position);

    void onPhotoSelected(ThumbnailItem item);

    void onPhotosSelected(List<ThumbnailItem> items);

    /** The GIFs that My GIFs shows, or null when the pager is to query the media store itself. */
    List<ThumbnailItem> getGifList();

    /**
     * The photos picked for a new GIF, as last handed to onPhotosSelected.
     */
    List<ThumbnailItem> getPhotos();

    void goBack();

    void editGif(Uri uri);

    void onRangeSelected(VideoFrameRange range);

    void onOptionSelected(String caller, OptionItem item);

    /**
     * The frames to which the sticker with that tag is to be applied.
     */
    void updateSelection(String stickerTag, List<Integer> frames);

    void onCancel();

    void showTab(int index, boolean popToRoot);

    void onEditText();

    void onAddFrame(int type);

    void onCreateMark(int type);

    void onEditMark(TextMark mark, int type);

    void onMarkSelected(TextMark mark);

    void onMarkSaved();
}
