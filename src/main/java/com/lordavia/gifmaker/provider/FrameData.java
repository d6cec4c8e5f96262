/*
 * Mutable record of one animation frame, filled through setters after construction; the Bitmap
 * constructor sets only the image and index, leaving duration and source type 0, selection false
 * and both uris null. Tags live in a set that is created by the first addTag call, so hasTag and
 * hasTags check for null before using it.
 */
package com.lordavia.gifmaker.provider;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * One frame of the edited animation, with bitmap, index, timing, source type, selection, tags and
 * source and thumb uris.
 */
public class FrameData {
    private int index;
    private Bitmap bitmap;
    private long duration = 0;
    private int sourceType = 0;
    private boolean selected = false;
    /**
     * Stays null until addTag runs, so getTags can return null; hasTags is the null-safe way to
     * ask whether any tag exists.
     */
    private Set<String> tags = null;
    private Uri sourceUri;
    private Uri thumbUri;

    public FrameData() {}

    public FrameData(Bitmap bitmap, int index) {
        this.bitmap = bitmap;
        this.index = index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setThumbUri(Uri thumbUri) {
        this.thumbUri = thumbUri;
    }

    public void addTag(String tag) {
        if (tags == null) {
            tags = new HashSet<>();
        }
        // A set keeps each tag once, so adding the same tag twice leaves a single entry.
        tags.add(tag);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getIndex() {
        return index;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setSourceUri(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public boolean hasTag(String tag) {
        return tags != null && tags.contains(tag);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Uri getThumbUri() {
        return thumbUri;
    }

    public int getSourceType() {
        return sourceType;
    }

    public boolean hasTags() {
        return tags != null && tags.size() > 0;
    }

    public Set<String> getTags() {
        return tags;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }
}
