/*
 * Base for the ad classes. It holds a listener list and one AdTracker, and each is created lazily
 * on first use. Constructors can therefore call trackAdType and callers can later add trackLoad
 * data in either order.
 */
package com.lordavia.ad.provider;

import com.lordavia.ad.AdTracker;

import java.util.ArrayList;
import java.util.List;

public abstract class AdBase {
    protected AdTracker tracker;
    protected List<AdEventListener> listeners;

    /**
     * @deprecated use {@link #registerListener}
     */
    @Deprecated
    public void addListener(AdEventListener listener) {
        registerListener(listener);
    }

    public void registerListener(AdEventListener listener) {
        // The list is created on the first registration. Duplicates are kept, so a listener
        // registered twice is stored twice.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * trackLoad and trackAdType write to the same tracker instance.
     */
    public void trackLoad(String triggerEvent) {
        if (tracker == null) {
            tracker = new AdTracker();
        }
        tracker.setTriggerEvent(triggerEvent);
    }

    public void trackAdType(String adType) {
        if (tracker == null) {
            tracker = new AdTracker();
        }
        tracker.setAdType(adType);
    }
}
