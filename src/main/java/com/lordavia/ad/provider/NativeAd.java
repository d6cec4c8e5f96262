/*
 * Base for native ads. The constructor keeps the context and ad unit id, tags the tracker as
 * native and needs a non-null activity for the ConnectivityManager lookup. The container stays
 * null until attachContainer succeeds.
 */
package com.lordavia.ad.provider;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public abstract class NativeAd extends PrioritizedAd implements AdCallbacks {
    protected String adUnitId;
    /**
     * Held weakly so the ad does not keep the views alive; get() can return null later.
     */
    protected WeakReference<ViewGroup> container;

    private String placement;
    protected ConnectivityManager connectivityManager;
    protected Context context;

    public NativeAd(Activity activity, String adUnitId) {
        this.context = activity;
        this.adUnitId = adUnitId;
        trackAdType("native");
        connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void release() {
    }

    /**
     * 设置NativeAd的容器
     *
     * @param adContainer
     * @throws Exception 如果未设置容器会抛异常
     */
    public void attachContainer(ViewGroup adContainer) throws Exception {
        // A null argument throws and leaves any previously attached container in place.
        if (adContainer == null) {
            throw new Exception("mNativeAdContainer is null, you need setNativeAdContainer");
        }
        container = new WeakReference<>(adContainer);
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }
}
