package com.lordavia.gifmaker.provider;

/**
 * Holds a video's title, file path, mime type and frame count. frameCount stays 0 until it is set.
 */
public class VideoSource extends BaseItem {
    private String title;
    private String path;
    private String mimeType;
    private int frameCount;

    public String getPath() {
        return path;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

}
