/*
 * Lets Picasso load media store images from thumb addresses by decoding each image twice: once for
 * its bounds only, then at a power-of-two sample size chosen from those bounds and the requested
 * size. The decoded bitmap is rotated when the orientation is not a multiple of 360 and is
 * reported as loaded from disk. canHandleRequest sends only the thumb scheme here, and load parses
 * the host as the media id and the last path segment as degrees, so a malformed address fails with
 * a NumberFormatException.
 */
package com.lordavia.gifmaker.animation;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Picasso handler for "thumb://<media id>/<orientation>" addresses. It decodes the media store
 * image with that id at a reduced sample size and turns it by the orientation in degrees, so the
 * thumbnail shows upright.
 */
public class ThumbnailRequestHandler extends RequestHandler {

    /**
     * The smaller side a thumbnail keeps at least when the request names no size.
     */
    private static final int THUMB_SIZE = 512;

    private final Context context;

    public ThumbnailRequestHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return "thumb".equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        long id = Long.parseLong(request.uri.getHost());
        int orientation = Integer.parseInt(request.uri.getLastPathSegment());
        Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        decode(imageUri, options);
        // The sample size halves the image while its smaller side stays at least the larger
        // requested side, so Picasso's own resize never has to enlarge it.
        int required = request.hasSize() ? Math.max(request.targetWidth, request.targetHeight) : THUMB_SIZE;
        int smallerSide = Math.min(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // For a 4000x3000 photo and the default 512: 3000/2 = 1500 and 3000/4 = 750 pass, 3000/8 =
        // 375 does not, so the sample size stays 4 and the decode is about 1000x750.
        while (smallerSide / (sampleSize * 2) >= required) {
            sampleSize *= 2;
        }
        // Fresh options, so inJustDecodeBounds from the first pass does not carry over and this
        // pass decodes the pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = decode(imageUri, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + imageUri);
        }
        if (orientation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            // createBitmap with filtering returns a rotated copy; at 90 or 270 degrees its width
            // and height are swapped.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }

    /**
     * Each call opens its own stream, because the bounds pass has already read through the first
     * one.
     */
    private Bitmap decode(Uri imageUri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(imageUri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
