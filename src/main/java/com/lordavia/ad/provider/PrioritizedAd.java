/*
 * Adds a settable priorityLevel, default 2, separate from the inherited priority field.
 */
package com.lordavia.ad.provider;

public abstract class PrioritizedAd extends PrioritizedAdBase {
    protected int priorityLevel = 2;

    private int retryCount = 0;

    public void setPriority(int priority) {
        this.priorityLevel = priority;
    }

}
