/*
 * Keeps a set of watermark stickers over an image. Each Watermark is rendered to a bitmap, shrunk
 * to fit the sticker container, wrapped in a StickerView tagged with the watermark key, added to
 * the container and registered in a WidgetRegistry. That tag links views to registry entries for
 * onSelect and onDelete. At most one sticker is tracked as selected. initView must run first,
 * since the other methods use stickerContainer.
 */
package com.lordavia.gifmaker.component.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.util.ImageUtils;
import com.lordavia.watermark.cache.WidgetRegistry;
import com.lordavia.watermark.provider.Watermark;
import com.lordavia.watermark.widget.StickerView;
import com.lordavia.watermark.widget.StickerView.StickerListener;

/**
 * StickerFragment
 * 使用widgetRegistry实现StickerView的管理
 */
public abstract class StickerFragment extends BaseFragment implements StickerListener {
    protected FrameLayout stickerContainer;
    protected WidgetRegistry stickerManager;
    private StickerView selectedSticker = null;

    /**
     * Returns a factor of at most 1 that shrinks the bitmap, padded by 90 px on each axis, to fit
     * the container; it never enlarges. Example: a 510x200 bitmap in a 300x400 container pads to
     * 600x290, only the width overflows, so scale is 300/600 = 0.5; when both overflow the smaller
     * ratio wins.
     */
    private float computeScale(Bitmap watermarkBitmap, int containerWidth, int containerHeight) {
        float scale = 1f;
        int containerPadding = 90;
        int watermarkWidth = watermarkBitmap.getWidth() + containerPadding;
        int watermarkHeight = watermarkBitmap.getHeight() + containerPadding;
        if (watermarkWidth > containerWidth && watermarkHeight <= containerHeight) {
            scale = (float) containerWidth / watermarkWidth;
        } else if (watermarkWidth <= containerWidth && watermarkHeight > containerHeight) {
            scale = (float) containerHeight / watermarkHeight;
        } else if (watermarkWidth > containerWidth && watermarkHeight > containerHeight) {
            float widthScale = (float) containerWidth / watermarkWidth;
            float heightScale = (float) containerHeight / watermarkHeight;
            scale = Math.min(widthScale, heightScale);
        }
        return scale;
    }

    /**
     * The sticker spans the container's layout size and carries the watermark key as its tag,
     * which the registry and the listener callbacks use to find it again.
     */
    private StickerView createSticker(Watermark watermark) {
        StickerView sticker = new StickerView(getContext());
        ViewGroup.LayoutParams containerLay = stickerContainer.getLayoutParams();
        RelativeLayout.LayoutParams stickerLay = new RelativeLayout.LayoutParams(containerLay.width, containerLay.height);
        sticker.setLayoutParams(stickerLay);
        sticker.setTag(watermark.getKey());
        sticker.setStickerListener(this);
        Bitmap watermarkBitmap = watermark.render(getContext());
        float scale = computeScale(watermarkBitmap, containerLay.width, containerLay.height);
        sticker.setBitmapScaled(watermarkBitmap, containerLay.width, containerLay.height, scale);
        return sticker;
    }

    /**
     * Reads viewBounds as left, top, width, height and lays the container exactly over the image;
     * the cast needs the container's parent to supply FrameLayout params. createSticker sizes
     * stickers from these params, so this comes before adding them.
     */
    protected ViewGroup.LayoutParams applyViewBounds(ImageView sourceImg) {
        int[] viewBounds = ImageUtils.getViewBounds(sourceImg);
        FrameLayout.LayoutParams lay = (FrameLayout.LayoutParams) stickerContainer.getLayoutParams();
        lay.width = viewBounds[2];
        lay.height = viewBounds[3];
        lay.leftMargin = viewBounds[0];
        lay.topMargin = viewBounds[1];
        stickerContainer.setLayoutParams(lay);
        return lay;
    }

    @Override
    @Nullable
    protected void initView(Bundle savedInstanceState) {
        initStickerContainer();
    }

    /**
     * Existing stickers are unfocused before the new one is registered, and then the new sticker
     * becomes the single selected one.
     */
    protected void attachSticker(Watermark watermark, StickerView sticker) {
        this.stickerContainer.setVisibility(View.VISIBLE);
        this.stickerContainer.addView(sticker);
        deselectAll();
        getStickerManager().register(sticker, watermark);
        selectSticker(sticker);
    }

    /**
     * Reselecting the same tag only restores its selected state; a different sticker is selected
     * and the old one cleared; null clears the selection.
     */
    void selectSticker(StickerView stickerView) {
        if (selectedSticker != null && stickerView != null && selectedSticker.getTag().equals(stickerView.getTag())) {
            if (!selectedSticker.isSelected()) {
                selectedSticker.setSelected(true);
            }
            return;
        }
        if (stickerView != null) {
            stickerView.setSelected(true);
        }
        if (selectedSticker != null && !selectedSticker.equals(stickerView)) {
            selectedSticker.setSelected(false);
        }
        selectedSticker = stickerView;
    }

    protected void clearStickers() {
        stickerContainer.removeAllViews();
        getStickerManager().clearAll();
        // The removed views can no longer be selected.
        selectedSticker = null;
    }

    /**
     * The registered view is brought to the front so it draws over the others, and the registry is
     * told its position changed. An unknown tag leaves everything deselected.
     */
    @Override
    public void onSelect(View sticker) {
        deselectAll();
        String tag = sticker.getTag().toString();
        StickerView stickerView = getStickerManager().getWidget(tag);
        if (stickerView != null) {
            stickerView.bringToFront();
            getStickerManager().updatePosition(tag);
            selectSticker(stickerView);
        }
    }

    protected void addSticker(Watermark watermark) {
        StickerView sticker = createSticker(watermark);
        attachSticker(watermark, sticker);
    }

    protected void initStickerContainer() {
        stickerContainer = findView(R.id.sticker_container);
        stickerContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click on the container clears both registry focus and the tracked selection.
                deselectAll();
                selectSticker(null);
            }
        });

    }

    @Override
    public void onDelete(View sticker) {
        // Untagged views are ignored; the selection is cleared only if the deleted sticker was the
        // selected one.
        if (sticker != null && sticker.getTag() != null) {
            String tag = sticker.getTag().toString();
            getStickerManager().unregister(tag);
            // remove from ui
            ((ViewGroup) sticker.getParent()).removeView(sticker);
            // deselect sticker
            if (selectedSticker != null && selectedSticker.getTag().equals(tag)) {
                selectSticker(null);
            }
        }
    }

    /**
     * unselect All stickers
     */
    protected void deselectAll() {
        getStickerManager().unfocusAll();
    }

    protected WidgetRegistry getStickerManager() {
        // Created lazily, so it works whether or not initView has run.
        if (stickerManager == null) {
            stickerManager = new WidgetRegistry();
        }
        return stickerManager;
    }
}
