/*
 * Turns bitmaps into GIF89a bytes written straight to the stream. start writes the signature, the
 * first addFrame also writes the screen descriptor and the loop extension, each addFrame writes
 * one full-screen image with its own palette, and finish writes the trailer. The pixels of each
 * frame are mapped to the nearest colour of a map built by ColorQuantizer, then LZW-compressed
 * into sub-blocks of up to 255 bytes. IOExceptions surface as RuntimeExceptions.
 */
package com.lordavia.gifmaker;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a. Call start, setDelay and setRepeat, then addFrame for each frame and
 * finish. The first frame sets the screen size; every frame gets its own 256-colour table from
 * ColorQuantizer and a graphic control extension with the delay.
 */
public class GifEncoder {

    private static final int SAMPLING = 10;
    /**
     * Codes are at most 12 bits wide, so the string table ends at 4096.
     */
    private static final int MAX_CODES = 4096;

    private OutputStream out;
    private int delay = 0; // in 1/100 s, as the GIF stores it
    private int repeat = 0;
    private boolean firstFrame;

    // LZW string table: an open hash from (prefix code << 8 | pixel) + 1 to the string's code.
    private final int[] hashKeys = new int[8192];
    private final int[] hashCodes = new int[8192];
    private final byte[] block = new byte[255];
    private int blockLength, bitBuffer, bitCount;

    public void start(OutputStream os) {
        out = os;
        firstFrame = true;
        try {
            out.write("GIF89a".getBytes("US-ASCII"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Delay of every frame in ms; the GIF keeps hundredths of a second, so 105 ms is written as 10.
     */
    public void setDelay(int ms) {
        delay = ms / 10;
    }

    /**
     * Loop count of the NETSCAPE2.0 extension; 0 repeats forever.
     */
    public void setRepeat(int loopCount) {
        repeat = loopCount;
    }

    public void addFrame(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        // Pixels are read as ARGB; the alpha byte is dropped, and the GIF gets no transparent
        // colour.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // ColorQuantizer gives its map in the byte order of its input, so feeding r, g, b gives
        // the r, g, b table the GIF wants, and findNearest takes the same order.
        byte[] rgb = new byte[argb.length * 3];
        for (int i = 0, k = 0; i < argb.length; i++) {
            rgb[k++] = (byte) (argb[i] >> 16);
            rgb[k++] = (byte) (argb[i] >> 8);
            rgb[k++] = (byte) argb[i];
        }
        ColorQuantizer quantizer = new ColorQuantizer(rgb, rgb.length, SAMPLING);
        byte[] colorMap = quantizer.buildColorMap();
        byte[] indices = new byte[argb.length];
        for (int i = 0, k = 0; i < argb.length; i++, k += 3) {
            indices[i] = (byte) quantizer.findNearest(rgb[k] & 0xff, rgb[k + 1] & 0xff, rgb[k + 2] & 0xff);
        }
        try {
            if (firstFrame) {
                // Logical screen descriptor without a global colour table, then the loop count.
                writeShort(width);
                writeShort(height);
                // A packed byte of 0 means no global table, followed by a background index and
                // aspect ratio of 0.
                out.write(new byte[]{0, 0, 0});
                out.write(0x21);
                out.write(0xff);
                out.write(11);
                out.write("NETSCAPE2.0".getBytes("US-ASCII"));
                out.write(3);
                out.write(1);
                writeShort(repeat);
                out.write(0);
                firstFrame = false;
            }
            // Graphic control extension: no disposal, no transparency, the delay.
            out.write(new byte[]{0x21, (byte) 0xf9, 4, 0});
            writeShort(delay);
            out.write(new byte[]{0, 0});
            // Image descriptor over the whole screen with a local table of 2^(7+1) entries.
            out.write(0x2c);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            // The local-table flag plus size bits 7 are the only flags set, so frames are never
            // interlaced.
            out.write(0x80 | 7);
            out.write(colorMap);
            writeImageData(indices);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void finish() {
        try {
            out.write(0x3b);
            out.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    /**
     * LZW with 8-bit pixels: clear code 256, end code 257, codes of 9 to 12 bits. Each code is
     * written in the width the reader uses at that point: the reader adds a string one code later
     * than this side, so it has nextCode - 1 codes when it reads a string's code, and nextCode
     * when it reads the end code or a clear code.
     */
    private void writeImageData(byte[] indices) throws IOException {
        final int clearCode = 256;
        final int endCode = 257;
        out.write(8);
        blockLength = 0;
        bitBuffer = 0;
        bitCount = 0;
        // Zeroing the keys empties the string table; hashCodes keeps old values, but they are read
        // only where a key matches.
        Arrays.fill(hashKeys, 0);
        int nextCode = endCode + 1;
        // A leading clear code starts the reader at 9 bits with the same fresh table.
        writeCode(clearCode, 9);
        int prefix = indices[0] & 0xff;
        for (int i = 1; i < indices.length; i++) {
            int pixel = indices[i] & 0xff;
            // The key is offset by one so that 0 can mark an empty slot even for prefix 0 with
            // pixel 0.
            int key = ((prefix << 8) | pixel) + 1;
            int slot = (key * 31) & (hashKeys.length - 1);
            // Linear probing; at most 3838 strings fit in 8192 slots, so an empty slot is always
            // found.
            while (hashKeys[slot] != 0 && hashKeys[slot] != key) {
                slot = (slot + 1) & (hashKeys.length - 1);
            }
            if (hashKeys[slot] == key) {
                prefix = hashCodes[slot];
                continue;
            }
            // On a miss, the longest known string is written in the width the reader has at that
            // point; for example, with nextCode 513 it is written in 10 bits, since codeWidth(512)
            // is 10.
            writeCode(prefix, codeWidth(nextCode - 1));
            if (nextCode < MAX_CODES) {
                hashKeys[slot] = key;
                hashCodes[slot] = nextCode++;
            } else {
                // The table is full: start over with a fresh one.
                writeCode(clearCode, codeWidth(nextCode));
                Arrays.fill(hashKeys, 0);
                nextCode = endCode + 1;
            }
            prefix = pixel;
        }
        // The last open string and then the end code close the data.
        writeCode(prefix, codeWidth(nextCode - 1));
        writeCode(endCode, codeWidth(nextCode));
        if (bitCount > 0) {
            writeByte(bitBuffer & 0xff);
        }
        if (blockLength > 0) {
            flushBlock();
        }
        out.write(0);
    }

    /** Bits the reader uses while it knows codes below count: 9 up to 512, and 12 at most. */
    private static int codeWidth(int count) {
        // 32 minus the leading zeros is the bit length: 257 needs 9 bits and 512 needs 10.
        return Math.min(12, Math.max(9, 32 - Integer.numberOfLeadingZeros(count)));
    }

    private void writeCode(int code, int width) throws IOException {
        // Codes go in low bit first above the bits already waiting, which is the order the decoder
        // reads them; fewer than 8 bits wait between calls, so a 12-bit code fits in the int.
        bitBuffer |= code << bitCount;
        bitCount += width;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xff);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockLength++] = (byte) b;
        if (blockLength == 255) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        out.write(blockLength);
        out.write(block, 0, blockLength);
        blockLength = 0;
    }
}
