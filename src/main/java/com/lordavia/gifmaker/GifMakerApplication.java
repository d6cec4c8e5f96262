/*
 * Sets up the app at startup in this order: the image loader, the store channel, analytics, then
 * ads. The channel is fixed in code and parsed early, because the tracker's channel and region and
 * every ad decision read the StoreManager instance. initAds picks an ad platform from the channel
 * checks, registers one AdConfig per platform name, and initializes AdManager last.
 */
package com.lordavia.gifmaker;

import com.lordavia.ad.AdConfig;
import com.lordavia.ad.AdLogger;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.provider.AdEventListener;
import com.lordavia.ad.provider.AdProvider;
import com.lordavia.analytics.firebase.FirebaseTracker;
import com.lordavia.core.CoreApplication;
import com.lordavia.core.config.StoreConfig;
import com.lordavia.core.channel.StoreManager;
import com.lordavia.gifmaker.animation.ThumbnailRequestHandler;
import com.squareup.picasso.Picasso;

public class GifMakerApplication extends CoreApplication implements AdEventListener, AdManager.Listener {
    @Override
    public AdProvider getAdProvider(String platform) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initPicasso();
        // Trace: "google_play_pro" gives type 1, config channel "googleplay", region "oversea",
        // and free false since it doesn't end in "free". The sub-channel is stored as an empty
        // string.
        StoreManager.initWithChannel("google_play_pro", "");
        StoreConfig storeConfig = StoreManager.getInstance().getConfig();
        FirebaseTracker.initialize(this);
        FirebaseTracker.getInstance().setChannel(storeConfig.getChannel());
        FirebaseTracker.getInstance().setRegion(storeConfig.getRegion());
        // The sub-channel is non-null, so isAdmob and isGdt here test whether it contains "admob"
        // or "gdt" instead of using the channel type.
        if (!StoreManager.getInstance().isAdmob()) {
            setAdsEnabled(false);
        }
        if (StoreManager.getInstance().isGdt()) {
            // The application itself receives ad events, since it implements AdEventListener.
            AdManager.getInstance().setEventListener(this);
        }
        AdManager.getInstance().setLogger(new AdLogger());
        initAds();
    }

    private void initAds() {
        // The checks run in this order and the first true one sets the platform. If none is true,
        // setPlatform isn't called.
        if (StoreManager.getInstance().isAdmob()) {
            AdManager.getInstance().setPlatform("admob");
        } else if (StoreManager.getInstance().isGdt()) {
            AdManager.getInstance().setPlatform("qq");
        } else if (StoreManager.getInstance().isOppo()) {
            AdManager.getInstance().setPlatform("oppo");
        } else if (StoreManager.getInstance().isXiaomi()) {
            AdManager.getInstance().setPlatform("xiaomi");
        }

        AdManager adManager = AdManager.getInstance();
        AdConfig admob_config = new AdConfig();
        admob_config.setAppId("YOUR_ADMOB_APP_ID");
        admob_config.setBannerId("YOUR_ADMOB_BANNER_ID");
        admob_config.setInterstitialId("YOUR_ADMOB_INTERSTITIAL_ID");
        admob_config.setNativeId("YOUR_ADMOB_NATIVE_ID");
        // Each config is registered under a platform name matching the strings passed to
        // setPlatform above.
        adManager.registerConfig("admob", admob_config);

        AdConfig facebook_config = new AdConfig();
        facebook_config.putId("splash", "YOUR_FACEBOOK_SPLASH_PLACEMENT_ID");
        facebook_config.putId("exit_menu", "YOUR_FACEBOOK_EXIT_MENU_PLACEMENT_ID");
        facebook_config.putId("item_list", "YOUR_FACEBOOK_ITEM_LIST_PLACEMENT_ID");
        facebook_config.putId("setting_page", "YOUR_FACEBOOK_SETTING_PAGE_PLACEMENT_ID");
        adManager.registerConfig("facebook", facebook_config);

        AdConfig oppo_config = new AdConfig();
        oppo_config.setAppId("YOUR_OPPO_APP_ID");
        oppo_config.setSplashId("YOUR_OPPO_SPLASH_ID");
        oppo_config.setBannerId("YOUR_OPPO_BANNER_ID");
        adManager.registerConfig("oppo", oppo_config);

        AdConfig xiaomi_config = new AdConfig();
        xiaomi_config.setAppId("YOUR_XIAOMI_APP_ID");
        xiaomi_config.setBannerId("YOUR_XIAOMI_BANNER_ID");
        xiaomi_config.setSplashId("YOUR_XIAOMI_SPLASH_ID");
        xiaomi_config.setNativeId("YOUR_XIAOMI_NATIVE_ID");
        xiaomi_config.setInterstitialId("");
        xiaomi_config.putId("item_list", "YOUR_XIAOMI_NATIVE_ID");
        xiaomi_config.putId("exit_menu", "YOUR_XIAOMI_EXIT_MENU_ID");
        xiaomi_config.putId("setting_page", "YOUR_XIAOMI_SETTING_PAGE_ID");
        adManager.registerConfig("xiaomi", xiaomi_config);

        AdConfig qq_config = new AdConfig();
        qq_config.setAppId("YOUR_QQ_APP_ID");
        qq_config.setBannerId("YOUR_QQ_BANNER_ID");
        qq_config.setSplashId("YOUR_QQ_SPLASH_ID");
        qq_config.setNativeId("YOUR_QQ_NATIVE_ID");
        qq_config.setInterstitialId("");
        qq_config.putId("item_list", "YOUR_QQ_ITEM_LIST_ID");
        qq_config.putId("exit_menu", "YOUR_QQ_EXIT_MENU_ID");
        qq_config.putId("setting_page", "YOUR_QQ_ITEM_LIST_ID");
        adManager.registerConfig("qq", qq_config);

        adManager.setTimeout(7);
        // Passes on the free flag parsed from the channel, which is false for "google_play_pro".
        adManager.setFree(StoreManager.getInstance().isFree());
        adManager.setStyle(12);
        // Runs after the platform, every config, the timeout, the free flag and the style are set.
        adManager.init(getApplicationContext(), "");
    }

    /**
     * Builds a Picasso instance with an error listener and the thumbnail handler and installs it
     * as the singleton. Picasso throws if a singleton already exists, so this must run once,
     * before any image load.
     */
    private void initPicasso() {
        // 初始化 Picasso
        Picasso picasso = new Picasso.Builder(this)
                .listener((picasso1, uri, e) -> {
                    // Picasso calls this when an image load fails, and the error is only printed.
                    e.printStackTrace();
                })
                .addRequestHandler(new ThumbnailRequestHandler(GifMakerApplication.this))
                .build();
        Picasso.setSingletonInstance(picasso);
    }
}
