package com.lordavia.gifmaker.provider;

/**
 * Base for list items. enabled defaults to false, and label can only be set, not read.
 */
public class BaseItem {
    private boolean enabled;

    private String label;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isEnabled() {
        return enabled;
    }


}
