/*
 * List item for a media row whose thumbnail URL combines mediaId with orientation, which starts at
 * 1.
 */
package com.lordavia.gifmaker.provider;

public class ThumbnailItem extends TimedItem {
    private String path;
    private int orientation = 1;

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getThumbUrl() {
        return "thumb://" + mediaId + "/" + orientation;
    }
}
