/*
 * Groups the nested AdCallback type, an AdEventListener that adds no methods.
 */
package com.lordavia.ad.provider;

public interface AdCallbacks {
    /**
     * 广告监听回调接口
     */
    interface AdCallback extends AdEventListener {
    }

}
