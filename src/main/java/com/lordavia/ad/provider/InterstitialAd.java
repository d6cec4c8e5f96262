/*
 * Base for interstitial ads. The constructor keeps the activity and ad unit id, tags the tracker
 * as interstitial and looks up ConnectivityManager. showInto only calls release, which is an empty
 * hook, so showing and cleanup come from subclass overrides.
 */
package com.lordavia.ad.provider;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.RelativeLayout;

public abstract class InterstitialAd extends AdBase implements AdLoadListener {
    protected Activity activity;
    protected String adUnitId;
    private String placement;
    protected ConnectivityManager connectivityManager;

    /**
     * 展示广告回调监听器
     */
    public static abstract class InterstitialAdCallback implements AdEventListener {

    }

    public InterstitialAd(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        trackAdType("interstitial");
        // activity must be non-null here; unlike the BannerAd constructor, this one has no check.
        connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void showInto(RelativeLayout adContainer) {
        release();
    }

    public void release() {
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

}
