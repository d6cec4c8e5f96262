package com.lordavia.ad.provider;

/**
 * Full-screen ad shown at start, as loaded by AdProvider.loadSplashAd.
 */
public abstract class SplashAd extends AdBase {
}
