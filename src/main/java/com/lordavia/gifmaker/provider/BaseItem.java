package com.lordavia.gifmaker.provider;

/**
 * Base for list items. adSlot, set on the rows that hold an ad, defaults to false, and label can
 * only be set, not read.
 */
public class BaseItem {
    private boolean adSlot;

    private String label;

    public void setAdSlot(boolean adSlot) {
        this.adSlot = adSlot;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isAdSlot() {
        return adSlot;
    }


}
