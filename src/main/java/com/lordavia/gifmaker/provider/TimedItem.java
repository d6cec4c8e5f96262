package com.lordavia.gifmaker.provider;

/**
 * An item tied to a position. position is protected so that ThumbnailItem can build its thumb URL
 * from it.
 */
public class TimedItem extends BaseItem {
    private String title;
    protected long position;
    private boolean loaded = false;

    public String getTitle() {
        return title;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

}
