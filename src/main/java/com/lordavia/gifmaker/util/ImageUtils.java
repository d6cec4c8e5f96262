/*
 * Stateless image helpers: decoding a whole image from a uri, scaling a bitmap to a target size
 * with or without keeping its shape, and mapping an ImageView's drawable bounds through its image
 * matrix into view pixels.
 */
package com.lordavia.gifmaker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap loading and scaling, and where an ImageView draws its image.
 */
public class ImageUtils {

    /**
     * Decodes the image behind a content, file or resource uri. Returns null when it cannot be
     * opened or decoded.
     */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // No sample size is set, so the image is decoded at full resolution; data that is not
            // an image gives null from decodeStream rather than an exception.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // A missing file arrives as a FileNotFoundException, which is an IOException, and is
            // logged; its message may be null, which Logger accepts.
            Logger.error("ImageUtils", e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Scales src to width x height. With keepRatio the aspect ratio is kept and the result fits
     * inside width x height, touching it on one side: a 400x400 photo for a 400x300 target becomes
     * 300x300. The source itself is returned when it already has the result size.
     */
    public static Bitmap scaleBitmap(Bitmap src, int width, int height, boolean keepRatio) {
        int dstWidth = width;
        int dstHeight = height;
        if (keepRatio) {
            // The smaller of the two factors makes the result fit: 400x400 into 400x300 gives
            // min(1.0, 0.75) = 0.75.
            float scale = Math.min((float) width / src.getWidth(), (float) height / src.getHeight());
            // Clamped to one pixel because createScaledBitmap rejects a zero size, as a 1000x1
            // strip scaled to 100 wide would otherwise round to.
            dstWidth = Math.max(1, Math.round(src.getWidth() * scale));
            dstHeight = Math.max(1, Math.round(src.getHeight() * scale));
        }
        if (dstWidth == src.getWidth() && dstHeight == src.getHeight()) {
            // The caller may get src itself back, so src must not be recycled while the result is
            // in use.
            return src;
        }
        return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
    }

    /**
     * The rectangle the view's image is drawn in, as {left, top, width, height} in pixels relative
     * to the view's own top-left corner. It follows the scale type and padding, so it is only
     * meaningful after the view has been laid out with its image.
     */
    public static int[] getViewBounds(ImageView view) {
        // The drawable's bounds are mapped through the image matrix, which holds the scale and
        // offset of the scale type; a view without a drawable throws here.
        RectF rect = new RectF(view.getDrawable().getBounds());
        view.getImageMatrix().mapRect(rect);
        // The image matrix works inside the padding, so the padding is added to reach view
        // coordinates.
        rect.offset(view.getPaddingLeft(), view.getPaddingTop());
        return new int[]{Math.round(rect.left), Math.round(rect.top), Math.round(rect.width()), Math.round(rect.height())};
    }
}
