package com.lordavia.gifmaker.provider;

/**
 * A photo album: its thumbnail's URL, name, folder path and photo count. photoCount stays 0 until
 * it is set.
 */
public class VideoSource extends BaseItem {
    private String thumbUrl;
    private String name;
    private String path;
    private int photoCount;

    public String getName() {
        return name;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

}
