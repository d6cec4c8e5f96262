// Stand-in for android-gif-drawable (pl.droidsonroids.gif), whose native libraries cannot load
// here: only the members the app calls.
package pl.droidsonroids.gif;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An ImageView that shows a GIF as a playing GifDrawable.
 */
public class GifImageView extends ImageView {

    /**
     * A GIF given as android:src or as a background in XML is shown by ImageView as a still image
     * here; the library's view plays those too.
     */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A GIF (a plain path, file: or content: URI) is shown as a GifDrawable; anything else, or a
     * file that cannot be read, goes to ImageView as a plain image.
     */
    @Override
    public void setImageURI(Uri uri) {
        if (uri != null) {
            try {
                InputStream in = uri.getScheme() == null ? new FileInputStream(uri.getPath())
                        : getContext().getContentResolver().openInputStream(uri);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                try {
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // Played from the start: the pager never starts its first page by hand.
                GifDrawable drawable = new GifDrawable(bytes.toByteArray());
                setImageDrawable(drawable);
                drawable.start();
                return;
            } catch (IOException e) {
                // not a GIF: shown as a plain image below
            }
        }
        super.setImageURI(uri);
    }
}
