/*
 * Binds a list that mixes album rows with native ad slots. getItemKind returns 2 for null items, 1
 * for ad slots and 0 for albums. That kind picks both the layout, by index into getLayoutIds, and
 * the holder class in createHolder. Album rows get a name, a formatted photo count and a Picasso
 * thumbnail. Ad rows go to the ad listener when one is set.
 */
package com.lordavia.gifmaker.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.core.channel.StoreManager;
import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.util.SizeFormatter;
import com.lordavia.gifmaker.provider.BaseItem;
import com.lordavia.gifmaker.provider.VideoSource;
import com.squareup.picasso.Picasso;

/**
 * 相册列表Adapter，支持显示原生广告条目
 */
public class AlbumAdapter extends AdAwareAdapter {

	private int thumbnailSize = 0;
	private Picasso picasso;

	public AlbumAdapter(Context context) {
		this.thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
		picasso = Picasso.with(context);
	}

	@Override
	public int getItemKind(int position) {
		BaseItem item = getItem(position);
		// Null entries get kind 2, which maps to the banner footer layout and a plain
		// BaseViewHolder.
		return item==null?2 : (item.isAdSlot() ? 1 : 0);
	}

	@Override
	public BaseViewHolder createHolder(View itemView, int viewType) {
		switch (viewType) {
			case 1:
				return new AdViewHolder(itemView);
			case 0:
				return new AlbumViewHolder(itemView);
			default:
				return new BaseViewHolder(itemView);
		}
	}

	@Override
	public void bindHolder(BaseViewHolder holder, int position) {
		int viewType = getItemViewType(position);
		switch (viewType) {
			case 1:
				// Without an ad listener the ad row is left empty.
				if (getAdListener()!=null){
					ViewGroup itemView = (ViewGroup) holder.itemView;
					//GDT模式下使用第一个子View作为广告容器
					ViewGroup nativeAdContainer = StoreManager.getInstance().isGdt() && itemView.getChildCount() > 0 ? (ViewGroup) itemView.getChildAt(0) : itemView;
					getAdListener().renderAd(nativeAdContainer, position);
				}
				break;
			case 0:
				// Kind 0 items are cast to VideoSource, so album entries must be of that type.
				VideoSource item = getItem(position);
				AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
				viewHolder.title.setText(item.getName());
				String countText = SizeFormatter.formatCount(item.getPhotoCount());
				// fit() sizes the image to the ImageView, and photo_blank is shown if loading
				// fails.
				picasso.load(item.getThumbUrl()).fit().error(R.drawable.photo_blank).centerCrop().into(viewHolder.thumbnail);
				viewHolder.subtitle.setText(countText);
				// The subtitle is hidden when the formatted count is empty.
				viewHolder.subtitle.setVisibility(TextUtils.isEmpty(countText) ? View.GONE : View.VISIBLE);
				break;
		}
	}

	@Override
	public int[] getLayoutIds() {
		return new int[]{R.layout.item_album, R.layout.item_native_ad, R.layout.layout_banner_footer};
	}

	private final class AlbumViewHolder extends BaseViewHolder {
		ImageView thumbnail;
		TextView title;
		TextView subtitle;

		AlbumViewHolder(View view) {
			super(view);
			this.thumbnail = this.findView(R.id.thumbnail);
			this.title = this.findView(R.id.title);
			this.subtitle = this.findView(R.id.subtitle);
		}
	}
}
