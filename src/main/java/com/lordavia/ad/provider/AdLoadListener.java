package com.lordavia.ad.provider;

/**
 * Follows the loading of an ad; an interstitial listens to its own load before it shows.
 */
public interface AdLoadListener {
}
