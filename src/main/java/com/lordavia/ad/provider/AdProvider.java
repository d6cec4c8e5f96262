/*
 * Abstract factory for an ad provider: init with a producer id, then load banner, interstitial,
 * splash and native ads. getNativeAd and getBannerAd only forward to the matching load method, so
 * overriding a load method changes both.
 */
package com.lordavia.ad.provider;

import android.app.Activity;
import android.content.Context;

/**
 * 处理广告提供方统一接口
 */
public abstract class AdProvider {
    public abstract void init(Context context, String producerId);

    public abstract BannerAd loadBannerAd(Activity context, String adId);

    public abstract InterstitialAd loadInterstitialAd(Activity context, String adId);

    public abstract SplashAd loadSplashAd(Context context);

    public NativeAd getNativeAd(Activity context, String adId) {
        return loadNativeAd(context, adId);
    }

    public abstract NativeAd loadNativeAd(Activity context, String adId);

    public BannerAd getBannerAd(Activity context, String adId) {
        return loadBannerAd(context, adId);
    }
}
