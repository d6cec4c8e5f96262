/*
 * A mutable pair of strings filled by setters; each getter returns null until its setter has run.
 */
package com.lordavia.core.config;

/**
 * The store channel and region that StoreManager.parseChannel derives from the channel string,
 * e.g. "googleplay" and "oversea".
 */
public class StoreConfig {
    /**
     * Stored as given, with no check on the value.
     */
    private String channel;
    private String region;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
