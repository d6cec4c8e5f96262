/*
 * Stand-in for wseemann.media.FFmpegMediaMetadataRetriever, whose served build loads Android native
 * libraries. It hands on to JCodec (pure Java): the video track's size, rotation and duration, and
 * its frames as Bitmaps.
 */
package wseemann.media;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.IOException;

public class FFmpegMediaMetadataRetriever {
    private FileChannelWrapper channel;
    private FrameGrab frameGrab;

    public void setDataSource(String path) {
        try {
            channel = NIOUtils.readableChannel(new File(path));
            frameGrab = FrameGrab.createFrameGrab(channel);
        } catch (IOException | JCodecException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * "video_width" and "video_height" in pixels, "rotate" in degrees (null when the video is not
     * turned), "duration" in ms; null for any other key.
     */
    public String extractMetadata(String key) {
        DemuxerTrackMeta meta = frameGrab.getVideoTrack().getMeta();
        if ("video_width".equals(key)) {
            return Integer.toString(meta.getVideoCodecMeta().getSize().getWidth());
        } else if ("video_height".equals(key)) {
            return Integer.toString(meta.getVideoCodecMeta().getSize().getHeight());
        } else if ("rotate".equals(key)) {
            // The orientations are declared in steps of 90 degrees, D_0 first.
            DemuxerTrackMeta.Orientation orientation = meta.getOrientation();
            return orientation == null || orientation == DemuxerTrackMeta.Orientation.D_0 ? null : Integer.toString(orientation.ordinal() * 90);
        } else if ("duration".equals(key)) {
            return Long.toString(Math.round(meta.getTotalDuration() * 1000));
        }
        // Any other key, such as title or bitrate, gives null here; the library reads those from
        // the file's metadata.
        return null;
    }

    /**
     * The frame shown at timeUs (microseconds), scaled to width x height; null past the last
     * frame. JCodec decodes the exact frame, which is what option 3 (closest frame) asks for.
     */
    public Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        Picture picture;
        try {
            // The option is never read: every request decodes the exact frame, so the sync options
            // 0 to 2 give the same picture as 3, where the library may return a nearby key frame
            // for them.
            picture = frameGrab.seekToSecondPrecise(timeUs / 1000000d).getNativeFrame();
        } catch (IOException | JCodecException e) {
            return null;
        }
        if (picture == null) {
            return null;
        }
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        // JCodec keeps samples as value - 128; the decoded plane may be wider than the crop.
        byte[] data = rgb.getPlaneData(0);
        int frameWidth = picture.getCroppedWidth(), frameHeight = picture.getCroppedHeight();
        int[] pixels = new int[frameWidth * frameHeight];
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameWidth; x++) {
                int i = 3 * (y * picture.getWidth() + x);
                pixels[y * frameWidth + x] = 0xFF000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
            }
        }
        Bitmap frame = Bitmap.createBitmap(pixels, frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        return Bitmap.createScaledBitmap(frame, width, height, true);
    }

    public void release() {
        NIOUtils.closeQuietly(channel);
    }
}
