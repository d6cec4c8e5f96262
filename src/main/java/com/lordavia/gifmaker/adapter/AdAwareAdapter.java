/*
 * Holds a banner ad callback that subclasses read when binding rows that show ads.
 */
package com.lordavia.gifmaker.adapter;

import com.lordavia.ad.provider.BannerAd;

/**
 * 广告感知器，在可能需要显示广告的界面使用
 */
public abstract class AdAwareAdapter extends BaseListAdapter {

	private BannerAd adListener;

	public void setAdListener(BannerAd ad) {
		this.adListener = ad;
	}

	public BannerAd getAdListener() {
		return this.adListener;
	}

}
