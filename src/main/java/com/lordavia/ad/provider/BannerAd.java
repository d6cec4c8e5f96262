/*
 * Base for banner ads. The constructor keeps the activity as context, tags the shared tracker as
 * banner and looks up ConnectivityManager only for a non-null activity. Loading is left to
 * subclasses, and render only records that it ran.
 */
package com.lordavia.ad.provider;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

public abstract class BannerAd extends PrioritizedAd implements AdContainerListener {
    protected AdCallback callback;
    private boolean rendered = false;
    private String placement;
    protected Context context;
    private boolean refreshing = false;
    /**
     * 300 * 1000 ms is five minutes.
     */
    private long refreshIntervalMs = 300 * 1000;  //刷新间隔时间
    private long lastRefreshTime = 0;
    private int maxRetries = 10;


    protected String adUnitId;
    protected ConnectivityManager connectivityManager;


    public BannerAd(Activity activity, String adUnitId) {
        context = activity;
        this.adUnitId = adUnitId;
        trackAdType("banner");
        if (activity != null) {
            connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    public void release() {
    }

    public void render(ViewGroup container, int layoutId) {
        this.rendered = true;
    }

    /**
     * The callback is stored for subclasses, and a later call replaces the earlier one.
     */
    public void setAdCallback(AdCallback listener) {
        this.callback = listener;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }
}
