/*
 * Maps a channel string to a numeric channel type and to a StoreConfig channel and region, then
 * uses that type to pick which app store to open and which ad networks apply. One lazily created
 * instance holds all the state. Call init or initWithChannel first: until parseChannel runs,
 * channelType stays 1 and no sub-channel is set. Most is* queries read channelType, but the vendor
 * and ad checks prefer a non-null sub-channel string. Each store opener builds a details or search
 * link, tries to pin it to a store package, and falls back to a web page or a generic market link.
 */
package com.lordavia.core.channel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.lordavia.core.config.StoreConfig;

import java.util.List;

public class StoreManager {
    /**
     * Default 1 means isGooglePlay answers true until parseChannel assigns another type.
     */
    private int channelType = 1;// 应用商店
    /**
     * Shared by getInstance and init, which both create it on first use.
     */
    private static StoreManager instance;
    // 渠道
    private String channel;

    /**
     * Set by parseChannel: true only when the raw channel string ends in "free".
     */
    private boolean free = false;
    /**
     * Filled by parseChannel. An empty or null channel leaves it and channelType unchanged.
     */
    private StoreConfig config = new StoreConfig();

    public static StoreManager getInstance() {
        if (instance == null) {
            instance = new StoreManager();
        }
        return instance;
    }

    /**
     * Creates the instance if needed, then parses the channel. initWithChannel still relies on it.
     */
    @Deprecated
    public static void init(String channel) {
        if (instance == null) {
            instance = new StoreManager();
        }
        instance.parseChannel(channel);
    }

    /**
     * Parses the main channel, then stores subChannel. Whenever subChannel is non-null, even if
     * empty, it replaces the type-based answers of isXiaomi, isOppo, isFacebook, isAdmob and
     * isGdt.
     */
    public static void initWithChannel(String channel, String subChannel) {
        init(channel);
        getInstance().setChannel(subChannel);
    }

    /**
     * Substrings are tested in a fixed order and the first match wins, so "google_cn" gets type 1,
     * not 99. Region starts as "china". Only the google, huawei-intl and samsung branches change
     * it to "oversea", and the final fallback sets "other".
     */
    public void parseChannel(String channel) {
        if (!TextUtils.isEmpty(channel)) {
            config.setRegion("china");
            if (channel.contains("google")) {
                // Example: "google_intl" gives type 8 and "google_play_pro" gives type 1. Both get
                // channel "googleplay" and region "oversea".
                if (channel.contains("intl")) {
                    channelType = 8;// 肯定是谷歌国际
                } else {
                    channelType = 1;
                }
                config.setChannel("googleplay");
                config.setRegion("oversea");
            } else if (channel.contains("xiao_mi")) {
                channelType = 2;
                config.setChannel("mi");
            } else if (channel.contains("oppo")) {
                channelType = 3;
                config.setChannel("oppo");
            } else if (channel.contains("qq")) {
                channelType = 4;
                config.setChannel("tencent");
            } else if (channel.contains("huawei")) {
                // Type 10 is the base. "huawei_intl" becomes 7 with region "oversea" and
                // "huawei_gtd" becomes 11. If both appear, "intl" is checked first.
                channelType = 10;// 华为
                if (channel.contains("intl")) {
                    channelType = 7;// 华为国际版，肯定是华为国际版
                    config.setRegion("oversea");
                } else if (channel.contains("gtd")) {
                    channelType = 11;
                }
                config.setChannel("huawei");
            } else if (channel.contains("vivo")) {
                channelType = 5;
                config.setChannel("vivo");
            } else if (channel.contains("samsung")) {
                channelType = 9;// 三星
                config.setChannel("samsung");
                config.setRegion("oversea");
            } else if (channel.contains("alia")) {
                channelType = 12; // 豌豆荚
                config.setChannel("uc");
            } else if (channel.contains("cn")) {
                channelType = 99; // 国内
                config.setChannel("other");
            } else {
                channelType = 6;// 其它
                config.setRegion("other");
                config.setChannel("other");
            }
        }
        // Runs even for empty input, and null gives false. Example: "vivo_free" gives type 5 with
        // free true.
        free = channel != null && channel.endsWith("free");
    }

    @Deprecated
    public boolean isXiaomi() {
        // A non-null sub-channel decides by its substring. Only when none was set does the parsed
        // type decide.
        return channel != null ? channel.contains("xiaomi") : isXiaomiChannel();
    }

    public boolean isGooglePlay() {
        // Both google types count, 1 and 8.
        return channelType == 1 || channelType == 8;
    }

    public boolean isOppo() {
        return channel != null ? channel.contains("oppo") : isOppoChannel();
    }

    public boolean isTencentChannel() {
        return channelType == 4;
    }

    public boolean isHuaweiChannel() {
        return channelType == 10;
    }

    public boolean isHuaweiIntl() {
        return channelType == 7;
    }

    public boolean isHuaweiGtd() {
        return channelType == 11;
    }

    public boolean isOppoChannel() {
        return channelType == 3;
    }

    public boolean isXiaomiChannel() {
        return channelType == 2;
    }

    public boolean isSamsungChannel() {
        return channelType == 9;
    }

    public boolean isFree() {
        return free;
    }

    private void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * With a package name, the intent starts only if an activity from that package resolves it,
     * and the intent is pinned to that package. Otherwise false comes back and nothing starts.
     * With no package name, any handler may take the link. An exception from startActivity also
     * yields false.
     */
    private boolean tryStartActivity(Context context, String url, String packageName) {
        boolean gotIt = false;
        Intent intent = createViewIntent(url);
        if (!TextUtils.isEmpty(packageName)) {
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);

            for (ResolveInfo resolveInfo : resolveInfos) {
                if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                    intent.setPackage(packageName);
                    gotIt = true;
                    break;
                }
            }

            if (!gotIt) {
                return false;
            }
        }

        try {
            context.startActivity(intent);
            gotIt = true;
        } catch (Exception e) {
            gotIt = false;
            e.printStackTrace();
        }

        return gotIt;
    }

    private Intent createViewIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private boolean openUrl(Context context, String url) {
        return tryStartActivity(context, url, null);
    }


    /**
     * Types 10, 11 and 7 share the same opener. Any type not listed, such as 3, 5 or 99, gets the
     * generic market link.
     */
    public void openStore(Context context, String packageName) {
        switch (channelType) {
            case 1:
                openGooglePlay(context, packageName);
                break;
            case 2:
                openXiaomi(context, packageName);
                break;
            case 9:
                openSamsung(context, packageName);
                break;
            case 12:
                openWandoujia(context, packageName);
                break;
            case 10:
            case 11:
                openHuawei(context, packageName);
                break;
            case 7:
                openHuawei(context, packageName);
                break;
            case 4:
                openTencent(context, packageName);
                break;
            default:
                openMarket(context, packageName);
                break;
        }
    }

    public StoreConfig getConfig() {
        return config;
    }

    /**
     * Type 1 searches the store by publisher. Any type other than 1, 2 and 4 uses the generic
     * market search.
     */
    public void openPublisher(Context context, String publisherName) {
        switch (channelType) {
            case 1:
                searchGooglePlay(context, publisherName);
                break;
            case 2:
                openXiaomi(context, publisherName);
                break;
            case 4:
                openTencent(context, publisherName);

                break;
            default:
                searchMarket(context, publisherName);
                break;
        }
    }

    public void openMarket(Context context, String packageName) {
        openUrl(context, "market://details?id=" + packageName);
    }

    public void openSamsung(Context context, String packageName) {
        // If no handler takes the app-scheme link, a web page opens in a new task.
        boolean opened = openUrl(context, "samsungapps://ProductDetail/" + packageName);
        if (!opened) {
            Intent intent = createViewIntent("http://www.samsungapps.com/appquery/appDetail.as?appId=" + packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void openWandoujia(Context context, String packageName) {
        boolean opened;
        // First tries the market link pinned to that store package, then the same link unpinned
        // through openMarket.
        opened = tryStartActivity(context, "market://details?id=" + packageName, "com.wandoujia.phoenix2");
        if (!opened) {
            openMarket(context, packageName);
        }
    }

    public void openGooglePlay(Context context, String packageName) {
        boolean opened;
        // Falls back to the https details page when the store package can't resolve or start the
        // market link.
        opened = tryStartActivity(context, "market://details?id=" + packageName, "com.android.vending");
        if (!opened) {
            String url = "https://play.google.com/store/apps/details?id=" + packageName;
            openUrl(context, url);
        }
    }

    public void searchGooglePlay(Context context, String publisherName) {
        boolean opened;
        opened = tryStartActivity(context, "market://search?q=pub:" + publisherName, "com.android.vending");
        if (!opened) {
            String url = "http://play.google.com/store/search?q=pub:" + publisherName;
            openUrl(context, url);
        }
    }

    public void searchMarket(Context context, String publisherName) {
        openUrl(context, "market://search?q=pub:" + publisherName);
    }

    public void openXiaomi(Context context, String packageName) {
        String url;
        boolean opened;
        opened = tryStartActivity(context, "market://details?id=" + packageName, "com.xiaomi.market");
        if (!opened) {
            url = "http://app.mi.com/details?id=" + packageName;
            openUrl(context, url);
        }
    }

    public void openTencent(Context context, String packageName) {
        String url;
        boolean opened;
        // Same pattern as openGooglePlay: the pinned market link first, then the web page.
        opened = tryStartActivity(context, "market://details?id=" + packageName, "com.tencent.android.qqdownloader");

        if (!opened) {
            url = "http://sj.qq.com/myapp/detail.htm?apkName=" + packageName;
            openUrl(context, url);
        }
    }

    public void openHuawei(Context context, String packageName) {
        String url = "market://details?id=" + packageName;
        // If the pinned link fails, the unpinned market link is tried instead.
        boolean opened = tryStartActivity(context, url, "com.huawei.appmarket");
        if (!opened) {
            openMarket(context, packageName);
        }
    }

    public boolean isFacebook() {
        // With no sub-channel, types 1, 8, 7 and 9 count.
        return channel != null ? channel.contains("facebook") : (isGooglePlay() || isHuaweiIntl() || isSamsungChannel());
    }

    public boolean isAdmob() {
        return channel != null ? channel.contains("admob") : (isGooglePlay() || isSamsungChannel() || isHuaweiIntl());
    }

    /**
     * With no sub-channel, the answer comes from types 4, 10, 11, 12 and 99.
     */
    public boolean isGdt() {
        // 来自应用宝、华为、豌豆荚或国内的渠道才显示广点通
        return channel != null ? channel.contains("gdt") : (isTencentChannel() || isHuaweiChannel() || isHuaweiGtd() || channelType == 12 || channelType == 99);
    }

    public boolean isOversea() {
        // Reads the region stored by parseChannel, which is "oversea" for the google, huawei-intl
        // and samsung branches.
        return config != null ? "oversea".equals(config.getRegion()) : isFacebook();
    }
}
