/*
 * Holds two strings that its setters overwrite as given, without any check.
 */
package com.lordavia.ad;

/**
 * Records what an ad is and where it was asked for: its type ("native", "banner",
 * "interstitial") and the event that triggered its load (the placement name, e.g. "item_list").
 */
public class AdTracker {
    private String adType;
    private String triggerEvent;

    public void setTriggerEvent(String triggerEvent) {
        this.triggerEvent = triggerEvent;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }
}
