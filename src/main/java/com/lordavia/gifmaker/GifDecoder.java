/*
 * Parses a GIF held fully in memory and decodes its frames on demand. read walks the blocks once,
 * storing each image's geometry, colour table, control-extension settings and the offset of its
 * LZW data; decodeFrame later LZW-decodes only the frames it needs. The screen buffer carries
 * state between calls, so asking for frames in rising order draws only the new ones, while asking
 * for the same or an earlier frame starts over from a cleared screen. read must come before any
 * other call.
 */
package com.lordavia.gifmaker;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a GIF (87a or 89a). read parses the blocks and keeps where each frame's data starts;
 * decodeFrame draws the frames in order onto the screen, so frame i comes out as a viewer would
 * show it after the earlier frames, their disposal methods and their transparent colours.
 */
public class GifDecoder {

    /**
     * Settings of one image; the control fields come from the extension block read just before its
     * descriptor, and otherwise keep their defaults of no transparency and disposal 0.
     */
    private static final class Frame {
        int x, y, width, height;
        boolean interlaced;
        int[] colorTable;
        int transparentIndex = -1;
        int disposal;
        int delay; // in ms
        int dataStart; // offset of the LZW minimum code size byte
    }

    private byte[] data;
    private int pos;
    private int width, height;
    private final List<Frame> frames = new ArrayList<>();

    // The screen as drawn up to frame lastFrame, and the copy that disposal method 3 goes back to.
    private int[] screen;
    private int[] saved;
    private int lastFrame = -1;

    /**
     * Throws an IOException if the data does not start with a GIF signature or ends inside a block.
     */
    public void read(byte[] bytes) throws IOException {
        data = bytes;
        pos = 0;
        frames.clear();
        lastFrame = -1;
        // 13 bytes are the 6-byte signature plus the 7-byte screen descriptor; only the letters
        // GIF are checked, and the version bytes are passed over by jumping to offset 6.
        if (bytes.length < 13 || bytes[0] != 'G' || bytes[1] != 'I' || bytes[2] != 'F') {
            throw new IOException("Not a GIF");
        }
        pos = 6;
        width = readShort();
        height = readShort();
        // Bit 7 says that a global table follows, and the low 3 bits give its size.
        int packed = readByte();
        readByte(); // background colour index: the screen starts transparent instead
        readByte(); // pixel aspect ratio
        int[] globalTable = null;
        if ((packed & 0x80) != 0) {
            globalTable = readColorTable(packed & 7);
        }
        Frame next = new Frame();
        // A missing trailer is tolerated, because the loop also ends when the bytes run out.
        while (pos < data.length) {
            int block = readByte();
            if (block == 0x3b) {
                break;
            } else if (block == 0x21) {
                int label = readByte();
                if (label == 0xf9) {
                    readByte(); // block size, 4
                    int flags = readByte();
                    // Bits 2 to 4 of the flags hold the disposal method and bit 0 marks the
                    // transparent index as valid; a stored delay of 7 becomes 70 ms.
                    next.disposal = (flags >> 2) & 7;
                    next.delay = readShort() * 10;
                    int transparent = readByte();
                    if ((flags & 1) != 0) {
                        next.transparentIndex = transparent;
                    }
                    readByte(); // block terminator
                } else {
                    skipSubBlocks();
                }
            } else if (block == 0x2c) {
                next.x = readShort();
                next.y = readShort();
                next.width = readShort();
                next.height = readShort();
                int flags = readByte();
                next.interlaced = (flags & 0x40) != 0;
                // A flagged local table overrides the global one for this frame only.
                next.colorTable = (flags & 0x80) != 0 ? readColorTable(flags & 7) : globalTable;
                next.dataStart = pos;
                readByte();
                skipSubBlocks();
                frames.add(next);
                // A fresh Frame, so control settings apply only to the image that follows them.
                next = new Frame();
            } else {
                throw new IOException("Unknown GIF block " + block);
            }
        }
        screen = new int[width * height];
    }

    public int getFrameCount() {
        return frames.size();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Delay of the frame in ms (the GIF stores hundredths of a second).
     */
    public int getDelay(int frame) {
        return frames.get(frame).delay;
    }

    /**
     * The whole screen after frame i. Going back to an earlier frame draws again from frame 0.
     */
    public Bitmap decodeFrame(int i) {
        // Example: after frame 3, asking for 5 disposes 3, draws 4, disposes 4 and draws 5; asking
        // for 2 or 3 clears the screen and draws from frame 0 again.
        if (i <= lastFrame) {
            lastFrame = -1;
        }
        if (lastFrame == -1) {
            Arrays.fill(screen, 0);
        }
        while (lastFrame < i) {
            // Each frame is disposed just before the next one is drawn; the requested frame itself
            // stays undisposed.
            if (lastFrame >= 0) {
                dispose(frames.get(lastFrame));
            }
            lastFrame++;
            drawFrame(frames.get(lastFrame));
        }
        return Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Disposal 2 clears the frame's area to transparent, 3 restores the screen from before it. */
    private void dispose(Frame frame) {
        if (frame.disposal == 2) {
            for (int y = Math.max(0, frame.y); y < Math.min(height, frame.y + frame.height); y++) {
                for (int x = Math.max(0, frame.x); x < Math.min(width, frame.x + frame.width); x++) {
                    screen[y * width + x] = 0;
                }
            }
        } else if (frame.disposal == 3 && saved != null) {
            System.arraycopy(saved, 0, screen, 0, screen.length);
        }
    }

    private void drawFrame(Frame frame) {
        // Disposal 3 needs the screen as it was before this frame, so the copy is taken ahead of
        // drawing, into one buffer reused across frames.
        if (frame.disposal == 3) {
            if (saved == null) {
                saved = new int[screen.length];
            }
            System.arraycopy(screen, 0, saved, 0, screen.length);
        }
        byte[] pixels = decodeImageData(frame);
        for (int row = 0; row < frame.height; row++) {
            int y = frame.y + (frame.interlaced ? interlacedRow(row, frame.height) : row);
            if (y >= height) {
                continue;
            }
            for (int col = 0; col < frame.width; col++) {
                int x = frame.x + col;
                int index = pixels[row * frame.width + col] & 0xff;
                // Transparent pixels keep what earlier frames drew; pixels never drawn stay 0,
                // which is fully transparent.
                if (x < width && index != frame.transparentIndex) {
                    screen[y * width + x] = frame.colorTable[index];
                }
            }
        }
    }

    /**
     * Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th from
     * 2, every 2nd from 1. Returns the screen row of the n-th stored row.
     */
    private static int interlacedRow(int n, int rows) {
        int pass1 = (rows + 7) / 8;
        if (n < pass1) {
            return n * 8;
        }
        n -= pass1;
        int pass2 = (rows + 3) / 8;
        if (n < pass2) {
            return 4 + n * 8;
        }
        n -= pass2;
        int pass3 = (rows + 1) / 4;
        if (n < pass3) {
            return 2 + n * 4;
        }
        return 1 + (n - pass3) * 2;
    }

    /**
     * LZW decoding into one colour index per pixel. Pixels the data leaves out stay 0.
     */
    private byte[] decodeImageData(Frame frame) {
        int total = frame.width * frame.height;
        byte[] pixels = new byte[total];
        int at = frame.dataStart;
        // The first byte is the minimum code size: with 8, the clear code is 256, the end code is
        // 257 and codes start 9 bits wide.
        int minCodeSize = data[at++] & 0xff;
        int clearCode = 1 << minCodeSize;
        int endCode = clearCode + 1;
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int c = 0; c < clearCode; c++) {
            suffix[c] = (byte) c;
        }
        int codeSize = minCodeSize + 1;
        int available = clearCode + 2;
        int oldCode = -1;
        byte first = 0;
        int bits = 0, bitCount = 0, blockLeft = 0;
        int n = 0;
        while (n < total) {
            // Codes are packed low bit first across the data sub-blocks; blockLeft counts the
            // bytes left in the current sub-block.
            while (bitCount < codeSize) {
                if (blockLeft == 0) {
                    blockLeft = at < data.length ? data[at++] & 0xff : 0;
                    // A zero size byte or the end of the data ends the frame early, and the
                    // remaining pixels stay 0.
                    if (blockLeft == 0) {
                        return pixels;
                    }
                }
                bits |= (data[at++] & 0xff) << bitCount;
                bitCount += 8;
                blockLeft--;
            }
            int code = bits & ((1 << codeSize) - 1);
            bits >>>= codeSize;
            bitCount -= codeSize;
            if (code == clearCode) {
                codeSize = minCodeSize + 1;
                available = clearCode + 2;
                oldCode = -1;
                continue;
            }
            if (code == endCode) {
                break;
            }
            if (oldCode == -1) {
                first = suffix[code];
                pixels[n++] = first;
                oldCode = code;
                continue;
            }
            int inCode = code;
            int top = 0;
            if (code >= available) {
                // The code being defined right now: the previous string plus its own first pixel.
                stack[top++] = first;
                code = oldCode;
            }
            // Walks the chain from the string's last pixel back to its root, pushing pixels in
            // reverse so that popping the stack yields them in order.
            while (code >= clearCode) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code];
            stack[top++] = first;
            // The new string is the previous code's string plus the first pixel of this one; once
            // 4096 codes exist, the table stays as it is until a clear code.
            if (available < 4096) {
                prefix[available] = oldCode;
                suffix[available] = first;
                available++;
                // The width grows when the next code no longer fits: at 9 bits, adding code 511
                // makes available 512 and the width 10.
                if (available == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            // The code as read becomes the previous code, even when the unknown-code case walked
            // oldCode's chain instead.
            oldCode = inCode;
            while (top > 0 && n < total) {
                pixels[n++] = stack[--top];
            }
        }
        return pixels;
    }

    private int[] readColorTable(int sizeBits) throws IOException {
        int[] table = new int[256];
        // 2 << n is 2^(n+1), so size bits of 7 give 256 entries and 1 gives 4; the table always
        // has 256 slots, so every index byte is in range.
        int entries = 2 << sizeBits;
        for (int i = 0; i < entries; i++) {
            table[i] = 0xff000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return table;
    }

    private void skipSubBlocks() throws IOException {
        int size;
        while ((size = readByte()) > 0) {
            pos += size;
        }
    }

    private int readByte() throws IOException {
        if (pos >= data.length) {
            throw new IOException("GIF data ends inside a block");
        }
        return data[pos++] & 0xff;
    }

    private int readShort() throws IOException {
        return readByte() | (readByte() << 8);
    }
}
