package com.lordavia.gifmaker.provider;

/**
 * An item tied to a media store row. mediaId is protected so that ThumbnailItem can build its
 * thumb URL from it.
 */
public class TimedItem extends BaseItem {
    private String fileUri;
    protected long mediaId;
    private boolean loaded = false;

    public String getFileUri() {
        return fileUri;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

}
