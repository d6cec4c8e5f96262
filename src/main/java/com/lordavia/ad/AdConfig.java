/*
 * Keeps one ad platform's ids in a single string map: the typed setters store under fixed keys,
 * putId stores under any key, and getConfigValue and getPlacementId read back whatever was put
 * last for a key.
 */
package com.lordavia.ad;

import java.util.HashMap;
import java.util.Map;

/**
 * The ids of one ad platform. The named setters and putId fill the same table, which
 * getConfigValue reads by key; the placement names the pages ask for ("item_list", "exit_menu",
 * "setting_page", "splash") are keys of their own.
 */
public class AdConfig {
    /**
     * Keys of the table; code in this package, such as AdManager, reads the interstitial id
     * through INTERSTITIAL.
     */
    static final String APP_ID = "app_id";
    static final String BANNER = "banner";
    static final String INTERSTITIAL = "interstitial";
    static final String NATIVE = "native";
    static final String SPLASH = "splash";

    private final Map<String, String> ids = new HashMap<>();

    public void setAppId(String appId) {
        putId(APP_ID, appId);
    }

    public void setBannerId(String bannerId) {
        putId(BANNER, bannerId);
    }

    /**
     * An empty id means the platform shows no interstitial.
     */
    public void setInterstitialId(String interstitialId) {
        putId(INTERSTITIAL, interstitialId);
    }

    public void setNativeId(String nativeId) {
        putId(NATIVE, nativeId);
    }

    public void setSplashId(String splashId) {
        putId(SPLASH, splashId);
    }

    /**
     * A later put under the same key replaces the earlier id; a null id is stored and reads back
     * as null, the same as a missing key.
     */
    public void putId(String key, String id) {
        ids.put(key, id);
    }

    /**
     * @return the id stored under the key, or null when the platform has none
     */
    public String getConfigValue(String key) {
        return ids.get(key);
    }

    /**
     * The default placement is the platform's banner.
     */
    public String getPlacementId() {
        return getConfigValue(BANNER);
    }
}
