/*
 * Keeps a bitmap handed in from outside and returns it unchanged from render. It starts not ready,
 * with kind 1. When a source string is set, the key comes from that string's hash. copy carries
 * the key and source over but leaves the bitmap null.
 */
package com.lordavia.watermark.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * Watermark providing constant bitmap.<br/>
 *
 */

public class BitmapMark extends Watermark {

    private String source;
    private Bitmap bitmap;

    public BitmapMark() {
        init();
    }

    @Override
    public Bitmap render(Context context) {
        return bitmap;
    }

    @Override
    public String getKey() {
        // Two marks with equal non-empty sources get the same key here, whatever random key each
        // one holds.
        if (!TextUtils.isEmpty(source)) {
            return "bitmap#" + source.hashCode();
        }
        return super.getKey();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    void init() {
        setReady(false);
        kind = 1;
    }

    public BitmapMark copy() {
        BitmapMark copy = new BitmapMark();
        // getKey() may return the source-derived key rather than the stored field, and the copy
        // stores whichever one it returns.
        copy.setKey(getKey());
        copy.setSource(getSource());
        copy.setBitmap(null);
        return copy;
    }
}
