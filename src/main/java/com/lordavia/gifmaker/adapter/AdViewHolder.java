/*
 * Holder for ad rows that caches the container the ad content is rendered into.
 */
package com.lordavia.gifmaker.adapter;

import android.view.View;
import android.widget.LinearLayout;

import com.lordavia.gifmaker.R;

/**
 * 广告ViewHolder
 */
public class AdViewHolder extends BaseViewHolder {
	public LinearLayout adContainer;

	public AdViewHolder(View itemView) {
		super(itemView);
		adContainer = findView(R.id.ad_container);
	}
}
