/*
 * Binds the rows of a photo grid: photo cells load a square thumbnail through Picasso and show a
 * mask over selected positions, ad rows are handed to the ad listener to render, and a null item
 * becomes the footer. The kind from getItemKind picks both the layout, by its index in
 * getLayoutIds, and the holder class in createHolder, so the three must keep the same order.
 */
package com.lordavia.gifmaker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.provider.BaseItem;
import com.lordavia.gifmaker.provider.ThumbnailItem;
import com.squareup.picasso.Picasso;

/**
 * 照片列表Adapter，支持多选，以及显示原生广告条目
 */
public class PhotoAdapter extends SelectableAdapter {

	/**
	 * Side length in pixels of each square cell, used both as the cell height and as Picasso's
	 * resize target.
	 */
	private int thumbWidth = 0;
	private Picasso picasso;

	public PhotoAdapter(Context context, int thumbWidth) {
		this.thumbWidth = thumbWidth;
		picasso = Picasso.with(context);
	}

	@Override
	public int getItemKind(int position) {
		BaseItem item = getItem(position);
		// Kind 0 is a photo, kind 1 an ad row and kind 2 (null item) the footer, in the order of
		// getLayoutIds.
		return item == null ? 2 : (item.isAdSlot() ? 1 : 0);
	}

	@Override
	public BaseViewHolder createHolder(View itemView, int viewType) {
		switch (viewType) {
			case 1:
				return new AdViewHolder(itemView);
			case 0:
				return new PhotoViewHolder(itemView);
			default:
				return new BaseViewHolder(itemView);
		}
	}

	@Override
	public void bindHolder(BaseViewHolder holder, int position) {
		switch (getItemViewType(position)) {
			case 1:
				if (getAdListener() != null) {
					getAdListener().renderAd((ViewGroup) holder.itemView, position);
				}
				break;
			case 0:
				ThumbnailItem item = getItem(position);
				PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
				// Square cells, one column wide.
				viewHolder.thumbnail.getLayoutParams().height = thumbWidth;
				picasso.load(item.getThumbUrl()).resize(thumbWidth, thumbWidth).centerCrop().error(R.drawable.photo_blank).into(viewHolder.thumbnail);
				// Recycled holders keep the mask visibility of their last row, so it is set here
				// for every bind, not only for selected rows.
				viewHolder.mask.setVisibility(selectedPositions.contains(position) ? View.VISIBLE : View.GONE);
				break;
		}
	}

	@Override
	public int[] getLayoutIds() {
		return new int[]{R.layout.item_photo, R.layout.item_native_ad, R.layout.layout_banner_footer};
	}

	private final class PhotoViewHolder extends BaseViewHolder {
		ImageView thumbnail;
		View mask;

		PhotoViewHolder(View view) {
			super(view);
			this.thumbnail = this.findView(R.id.thumbnail);
			this.mask = this.findView(R.id.mask);
		}
	}
}
