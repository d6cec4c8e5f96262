/*
 * Checks GifDecoder against two sources. First, GifEncoder's own output, where three scattered
 * frames must come back within a small error per channel. Second, a GIF written by javax.imageio
 * with interlacing, transparency, offsets and both restoring disposals, where exact composited
 * pixels are checked. A last case feeds bytes that are not a GIF and expects an IOException.
 */
package com.lordavia.gifmaker;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GifCodecTest {

    /** One of 27 colours per pixel in a scattered pattern, so the LZW table fills up and restarts. */
    private static int colorAt(int frame, int x, int y) {
        // The bit mix scatters the values, & 63 keeps them in 0..63 and % 27 folds them to 0..26,
        // so c indexes a 3x3x3 cube.
        int c = (((x * 31 + y * 17 + frame * 5) ^ (x * y)) & 63) % 27;
        // Each base-3 digit of c picks a channel level of 0, 127 or 254. For c = 14: red is 14 / 9
        // = 1, green is 14 / 3 % 3 = 1 and blue is 14 % 3 = 2, giving 0xff7f7ffe. Shifts bind
        // looser than the arithmetic, so each product is shifted whole.
        return 0xff000000 | c / 9 * 127 << 16 | c / 3 % 3 * 127 << 8 | c % 3 * 127;
    }

    @Test
    public void encodedFramesDecodeBack() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder();
        // GIF delays count hundredths of a second, so 120 ms is exactly 12 of them and can come
        // back from the decoder unchanged.
        encoder.setDelay(120);
        encoder.setRepeat(0);
        encoder.start(out);
        for (int f = 0; f < 3; f++) {
            Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 150; y++) {
                for (int x = 0; x < 200; x++) {
                    bitmap.setPixel(x, y, colorAt(f, x, y));
                }
            }
            encoder.addFrame(bitmap);
        }
        encoder.finish();

        GifDecoder decoder = new GifDecoder();
        decoder.read(out.toByteArray());
        assertEquals(3, decoder.getFrameCount());
        assertEquals(200, decoder.getWidth());
        assertEquals(150, decoder.getHeight());
        for (int f = 0; f < 3; f++) {
            assertEquals(120, decoder.getDelay(f));
            Bitmap frame = decoder.decodeFrame(f);
            for (int y = 0; y < 150; y++) {
                for (int x = 0; x < 200; x++) {
                    int want = colorAt(f, x, y), got = frame.getPixel(x, y);
                    // Shifts 0, 8, 16 and 24 take blue, green, red and alpha in turn. Each
                    // channel, alpha included, may be off by up to 8 rather than match exactly.
                    for (int shift = 0; shift <= 24; shift += 8) {
                        int error = Math.abs((want >> shift & 0xff) - (got >> shift & 0xff));
                        assertTrue("frame " + f + " at " + x + "," + y, error <= 8);
                    }
                }
            }
        }
    }

    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, YELLOW = 0xffffff00;

    /**
     * Four frames from javax.imageio, interlaced: a full red screen with a green corner, a blue
     * square with a transparent column (disposal 3, restore), a yellow square (disposal 2, clear)
     * and a 1x1 green dot.
     */
    @Test
    public void readsGifFromAnotherWriter() throws IOException {
        // Five entries with indices 0 to 4: red, green, blue, yellow, and black at index 4. The
        // last argument makes index 4 the transparent index.
        IndexColorModel palette = new IndexColorModel(8, 5,
                new byte[]{(byte) 255, 0, 0, (byte) 255, 0}, new byte[]{0, (byte) 255, 0, (byte) 255, 0},
                new byte[]{0, 0, (byte) 255, 0, 0}, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream stream = ImageIO.createImageOutputStream(out);
        writer.setOutput(stream);
        writer.prepareWriteSequence(null);
        // Frame 0 covers the full 32x24 area that the decoder reports, and the later frames sit at
        // offsets inside it.
        writeFrame(writer, palette, 0, 0, 32, 24, 0, "none", 10);
        writeFrame(writer, palette, 4, 4, 8, 8, 2, "restoreToPrevious", 20);
        writeFrame(writer, palette, 20, 10, 8, 8, 3, "restoreToBackgroundColor", 30);
        writeFrame(writer, palette, 0, 0, 1, 1, 1, "none", 40);
        writer.endWriteSequence();
        stream.close();

        GifDecoder decoder = new GifDecoder();
        decoder.read(out.toByteArray());
        assertEquals(4, decoder.getFrameCount());
        assertEquals(32, decoder.getWidth());
        assertEquals(24, decoder.getHeight());
        // delayTime counts hundredths of a second and getDelay answers in milliseconds, so frame
        // 2's 30 comes back as 300.
        assertEquals(300, decoder.getDelay(2));
        Bitmap f0 = decoder.decodeFrame(0);
        assertEquals(GREEN, f0.getPixel(1, 1));
        assertEquals(RED, f0.getPixel(5, 1));
        // Row 23 is odd, so it is written in the last interlaced pass; red there shows that every
        // row was put back in place.
        assertEquals(RED, f0.getPixel(31, 23));
        Bitmap f1 = decoder.decodeFrame(1);
        assertEquals(BLUE, f1.getPixel(5, 5));
        assertEquals(RED, f1.getPixel(4, 5)); // transparent column
        Bitmap f2 = decoder.decodeFrame(2);
        assertEquals(RED, f2.getPixel(5, 5)); // frame 1 restored away
        assertEquals(YELLOW, f2.getPixel(21, 11));
        Bitmap f3 = decoder.decodeFrame(3);
        assertEquals(0, f3.getPixel(21, 11)); // frame 2 cleared
        assertEquals(GREEN, f3.getPixel(0, 0));
        // 8,20 lies outside frames 1, 2 and 3, so frame 0's red survives both disposals.
        assertEquals(RED, f3.getPixel(8, 20));
    }

    private static void writeFrame(ImageWriter writer, IndexColorModel palette, int left, int top,
                                   int width, int height, int color, String disposal, int delay) throws IOException {
        // Pixels are palette indices. The top-left 4x4 corner of the colour-0 frame gets 1, column
        // 0 of the colour-2 frame gets the transparent 4, and every other pixel gets the frame's
        // colour.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, palette);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean corner = color == 0 && x < 4 && y < 4;
                image.getRaster().setSample(x, y, 0, corner ? 1 : color == 2 && x == 0 ? 4 : color);
            }
        }
        // The default metadata is read as a tree in the writer's native format. Its
        // ImageDescriptor and GraphicControlExtension nodes are edited, and setFromTree stores
        // them before the frame is written.
        IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
        String format = metadata.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
        IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
        descriptor.setAttribute("imageLeftPosition", String.valueOf(left));
        descriptor.setAttribute("imageTopPosition", String.valueOf(top));
        descriptor.setAttribute("interlaceFlag", "TRUE");
        IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
        control.setAttribute("disposalMethod", disposal);
        control.setAttribute("delayTime", String.valueOf(delay));
        control.setAttribute("transparentColorFlag", "TRUE");
        control.setAttribute("transparentColorIndex", "4");
        metadata.setFromTree(format, root);
        writer.writeToSequence(new IIOImage(image, null, metadata), null);
    }

    @Test(expected = IOException.class)
    public void readThrowsOnDataThatIsNotAGif() throws IOException {
        // ISO-8859-1 turns each char into one byte, so the input begins with the PNG signature
        // bytes instead of a GIF header.
        new GifDecoder().read("\u0089PNG\r\n\u001a\n not a gif at all".getBytes("ISO-8859-1"));
    }
}
