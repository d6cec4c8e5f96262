/*
 * Holds one shared ad state: the configs by platform, the chosen platform, the free flag, the
 * style and a provider cache. Every create or show call goes through getProvider, which returns
 * null unless the build is free, init has found an application Listener and a platform is set. On
 * the first request for a platform it takes the provider from the Listener, initializes it with
 * the saved context and producer id, and caches the result, null included. A missing provider or
 * ad becomes a banner or native ad that does nothing, and each ad gets the event listener that is
 * current when it is created.
 */
package com.lordavia.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lordavia.ad.provider.AdBase;
import com.lordavia.ad.provider.AdEventListener;
import com.lordavia.ad.provider.AdProvider;
import com.lordavia.ad.provider.BannerAd;
import com.lordavia.ad.provider.InterstitialAd;
import com.lordavia.ad.provider.NativeAd;
import com.lordavia.core.channel.StoreManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide entry to the ads. The application registers each platform's ids, picks its
 * platform, says whether the build is free and then calls init; the pages create, track, render
 * and release their ads here. The ads come from the AdProvider that the application (the
 * {@link Listener}) gives for a platform. In a paid build, or without a provider, every create
 * call returns an ad that shows nothing, so the pages work the same either way.
 */
public class AdManager {
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static AdManager instance;

    /**
     * Implemented by the application, which knows the linked ad networks. init takes it from the
     * context it is given.
     */
    public interface Listener {
        /**
         * @return the provider of the platform, or null when no such network is linked
         */
        AdProvider getAdProvider(String platform);
    }

    /**
     * A second registerConfig under the same platform name replaces the first.
     */
    private final Map<String, AdConfig> configs = new HashMap<>();
    /**
     * Providers already asked for, by platform; a null value means the platform has none.
     */
    private final Map<String, AdProvider> providers = new HashMap<>();
    private AdEventListener eventListener;
    private AdLogger logger = new AdLogger();
    private String platform;
    /**
     * Seconds an ad may take to load.
     */
    private int timeout;
    private boolean free;
    private int style;
    private int adInterval;
    private Context context;
    private String producerId;
    private Listener listener;

    /**
     * The first call builds the instance and later calls return the same object, so settings made
     * through it are seen by every page.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * The listener is registered on every ad created afterwards.
     */
    public void setEventListener(AdEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setLogger(AdLogger logger) {
        this.logger = logger;
    }

    /**
     * The platform whose config and provider the default calls use. Unset, the build has no ads.
     */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void registerConfig(String platform, AdConfig config) {
        configs.put(platform, config);
    }

    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    /**
     * Only free builds carry ads.
     */
    public void setFree(boolean free) {
        this.free = free;
    }

    /**
     * The look of the ad rows; 0 puts no ad row in the photo grids.
     */
    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * Called last, after the configs and flags. The context is kept to initialize each provider
     * on first use; when it is a {@link Listener} (the application), it supplies the providers.
     */
    public void init(Context context, String producerId) {
        this.context = context;
        this.producerId = producerId;
        // A context that is not a Listener, such as a plain Activity, leaves listener null, and
        // then getProvider reports no provider for any platform.
        this.listener = context instanceof Listener ? (Listener) context : null;
        // Clearing the cache makes a repeated init ask the Listener again and initialize each
        // provider anew with the new context and producer id.
        providers.clear();
        adInterval = context.getResources().getInteger(R.integer.ad_interval);
    }

    /**
     * @return the name of the platform set with setPlatform, or null
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * The pages chain calls on the result, so a platform without a registered config reads as
     * one without ids.
     */
    public AdConfig getPlatformConfig(String platform) {
        AdConfig config = configs.get(platform);
        // A fresh empty AdConfig on each call: its getConfigValue gives null for every key, and
        // ids put into it are not kept here.
        return config != null ? config : new AdConfig();
    }

    public AdConfig getDefaultPlatformConfig() {
        // With no platform set this looks up the null key, which HashMap allows, so it normally
        // falls back to an empty config.
        return getPlatformConfig(platform);
    }

    /**
     * Ads are on in a free build whose platform has a provider.
     */
    public boolean isAdEnabled() {
        // This may be the first request for the platform, so it can trigger that provider's init.
        return getProvider(platform) != null;
    }

    /**
     * Number of list rows between two ad rows, from the ad_interval resource; 0 before init.
     */
    public int getAdInterval() {
        return adInterval;
    }

    public int getAdType() {
        return style;
    }

    public BannerAd createBannerAd(String platform, Activity activity, String adId) {
        AdProvider provider = getProvider(platform);
        // The provider's loadBannerAd may itself return null; prepare treats that case the same as
        // a missing provider.
        return prepare(provider != null ? provider.loadBannerAd(activity, adId) : null, platform, activity, adId);
    }

    /**
     * A banner for a list's ad rows, obtained through the provider's getBannerAd.
     */
    public BannerAd createListBannerAd(String platform, Activity activity, String adId) {
        AdProvider provider = getProvider(platform);
        return prepare(provider != null ? provider.getBannerAd(activity, adId) : null, platform, activity, adId);
    }

    public BannerAd createDefaultBannerAd(Activity activity, String adId) {
        return createBannerAd(platform, activity, adId);
    }

    /**
     * The activity must be non-null, as for every native ad.
     */
    public NativeAd createNativeAd(String platform, Activity activity, String adId) {
        AdProvider provider = getProvider(platform);
        // A null from either a missing provider or getNativeAd falls back to a bare NativeAd
        // subclass that adds nothing to its base class.
        NativeAd ad = provider != null ? provider.getNativeAd(activity, adId) : null;
        if (ad == null) {
            logger.log("no native ad from platform " + platform);
            ad = new NativeAd(activity, adId) {
            };
        }
        listen(ad);
        return ad;
    }

    public NativeAd createDefaultNativeAd(Activity activity, String adId) {
        return createNativeAd(platform, activity, adId);
    }

    /**
     * Loads the default platform's interstitial and shows it into the container. Nothing happens
     * when ads are off or the platform's interstitial id is empty.
     */
    public void showInterstitialAd(Activity activity, RelativeLayout adContainer) {
        AdProvider provider = getProvider(platform);
        String adId = getDefaultPlatformConfig().getConfigValue(AdConfig.INTERSTITIAL);
        if (provider == null || TextUtils.isEmpty(adId)) {
            logger.log("no interstitial for platform " + platform);
            return;
        }
        InterstitialAd ad = provider.loadInterstitialAd(activity, adId);
        // A provider that returns no interstitial is skipped without a log line.
        if (ad != null) {
            listen(ad);
            ad.showInto(adContainer);
        }
    }

    /**
     * There is no billing: this offers the paid build, published under this app's package name
     * with ".pro", in the channel's store.
     */
    public void removeAds(Activity activity) {
        // For a package named com.example.app, the store is opened on com.example.app.pro.
        StoreManager.getInstance().openStore(activity, activity.getPackageName() + ".pro");
    }

    /**
     * Null in a paid build, before init, without a platform, or when the application links no
     * network for it. Each provider is initialized once, before its first ad.
     */
    private AdProvider getProvider(String platform) {
        // Checked on every call, so turning free off later hides ads even for providers already
        // cached, while the cache itself is kept.
        if (!free || listener == null || platform == null) {
            return null;
        }
        // containsKey rather than get, so a platform whose Listener returned null stays cached as
        // null and is not asked again until init clears the cache.
        if (!providers.containsKey(platform)) {
            AdProvider provider = listener.getAdProvider(platform);
            if (provider != null) {
                // The provider is initialized before it is cached, and so before any of its ads is
                // created.
                provider.init(context, producerId);
            }
            providers.put(platform, provider);
        }
        return providers.get(platform);
    }

    /**
     * Without a provider's banner, the page gets one that renders nothing.
     */
    private BannerAd prepare(BannerAd ad, String platform, Activity activity, String adId) {
        if (ad == null) {
            logger.log("no banner ad from platform " + platform);
            // Only renderAd is overridden, and it draws nothing into the container.
            ad = new BannerAd(activity, adId) {
                @Override
                public void renderAd(ViewGroup container, int layoutId) {
                }
            };
        }
        listen(ad);
        return ad;
    }

    /**
     * Registers the listener current at this moment: ads made before setEventListener keep none,
     * and while the listener is null nothing is registered.
     */
    private void listen(AdBase ad) {
        if (eventListener != null) {
            ad.registerListener(eventListener);
        }
    }
}
