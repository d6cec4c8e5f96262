/*
 * Base for marks that produce a bitmap through render(Context). Each instance gets a random UUID
 * key at construction, which subclasses or callers may overwrite. Subclasses set the kind number,
 * and the ready flag starts false.
 */
package com.lordavia.watermark.provider;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.UUID;

public abstract class Watermark  {

    protected String key;

    protected int kind;

    private boolean ready = false;

    protected Watermark() {
        key = UUID.randomUUID().toString();
    }

    public abstract Bitmap render(Context context);

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public int getKind() {
        return kind;
    }
}
