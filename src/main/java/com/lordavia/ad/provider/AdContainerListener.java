/*
 * Extends AdCallbacks with one renderAd method taking a container and layoutId.
 */
package com.lordavia.ad.provider;

import android.view.ViewGroup;

public interface AdContainerListener extends AdCallbacks {
    void renderAd(ViewGroup container, int layoutId);
}
