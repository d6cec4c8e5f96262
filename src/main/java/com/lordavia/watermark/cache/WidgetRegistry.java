/*
 * Keeps, per watermark key, a weakly held sticker view, the watermark and an order number. It
 * tells a listener the entry count after each register, unregister and clearAll. Bitmap marks are
 * stored as copies; other marks are stored as the same object.
 */
package com.lordavia.watermark.cache;

import com.lordavia.watermark.provider.BitmapMark;
import com.lordavia.watermark.provider.Watermark;
import com.lordavia.watermark.widget.StickerView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class WidgetRegistry {
    /**
     * Keyed by Watermark.getKey(); registering a repeated key replaces the earlier entry.
     */
    private Map<String, WidgetEntry> entries = new HashMap<>();
    private SizeListener listener;


    private void notifySizeChanged() {
        if (listener != null) {
            listener.onSizeChanged(entries.size());
        }
    }

    public WidgetEntry getEntry(String key) {
        return entries.containsKey(key) ? entries.get(key) : null;
    }

    public Map<String, WidgetEntry> getEntries() {
        // Returns the live map, so edits made through it don't reach the size listener.
        return entries;
    }

    public void setListener(SizeListener listener) {
        this.listener = listener;
    }

    public void register(StickerView view, Watermark mark) {
        // The position is the count before insertion, so the first entry gets 0 and the second
        // gets 1. Re-registering an existing key gets the current size without growing the map.
        int position = entries.size();
        Watermark storedMark;
        if (mark.getKind() == 1) storedMark = ((BitmapMark) mark).copy();
        else storedMark = mark;
        entries.put(mark.getKey(), new WidgetEntry(position, view, storedMark));
        notifySizeChanged();
    }

    public void unfocusAll() {
        for (String key : entries.keySet()) {
            WidgetEntry e = entries.get(key);
            // The weak reference is cleared once its view is collected; such entries are skipped.
            StickerView view = e.widgetRef.get();
            if (view != null)
                view.setFocusable(false);
        }
    }

    public void unregister(String key) {
        entries.remove(key);
        notifySizeChanged();
    }


    public StickerView getWidget(String key) {
        return entries.containsKey(key) ? entries.get(key).widgetRef.get() : null;
    }

    public void clearAll() {
        entries.clear();
        notifySizeChanged();
    }

    public void updatePosition(String key) {
        // Moves the entry past every position that register assigns: with 3 entries it becomes 4.
        // Unknown keys are ignored.
        int position = entries.size();
        WidgetEntry entry = entries.get(key);
        if (entry != null)
            entry.position = position + 1;
    }

    public interface SizeListener {
        void onSizeChanged(int size);
    }

    public static final class WidgetEntry {
        /**
         * Held weakly so the registry doesn't keep a view alive.
         */
        WeakReference<StickerView> widgetRef;
        Watermark mark;
        int position;

        public WidgetEntry(int position, StickerView view, Watermark mark) {
            this.position = position;
            this.mark = mark;
            this.widgetRef = new WeakReference<>(view);
        }

        public WeakReference<StickerView> getWidgetRef() {
            return widgetRef;
        }

        public Watermark getMark() {
            return mark;
        }
    }
}
