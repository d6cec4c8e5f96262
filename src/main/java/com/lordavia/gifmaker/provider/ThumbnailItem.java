package com.lordavia.gifmaker.provider;

public class ThumbnailItem extends TimedItem {
    private String path;
    private int sampleSize = 1;

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getThumbUrl() {
        return "thumb://" + position + "/" + sampleSize;
    }
}
