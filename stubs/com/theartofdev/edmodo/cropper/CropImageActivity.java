/*
 * Stand-in for Android-Image-Cropper's CropImageActivity (not served). Without a crop window it
 * cuts the largest centred rectangle of the requested ratio out of the image (the whole image when
 * the ratio is not fixed), writes it as a PNG to the cache folder and returns that file's URI as
 * the result intent's data with RESULT_OK; an image it cannot read gives RESULT_CANCELED.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Bitmap source = decode(request.getData());
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        if (request.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false)) {
            int aspectX = request.getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
            int aspectY = request.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
            // Keeps the full height when the image is wider than the ratio, else the full width.
            if ((long) width * aspectY > (long) height * aspectX) {
                width = Math.max(1, Math.round((float) height * aspectX / aspectY));
            } else {
                height = Math.max(1, Math.round((float) width * aspectY / aspectX));
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, width, height);
        try {
            File file = File.createTempFile("cropped", ".png", getCacheDir());
            OutputStream out = new FileOutputStream(file);
            try {
                // Always written as PNG at full quality, whatever the caller asked for; the
                // library's crop activity writes JPEG at quality 90 by default and honours a
                // requested format and quality.
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap decode(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
