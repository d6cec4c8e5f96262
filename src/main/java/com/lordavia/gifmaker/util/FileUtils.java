/*
 * Reads a whole stream into a byte array in 8 KB chunks.
 */
package com.lordavia.gifmaker.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The stream is closed even when a read throws; the exception still reaches the caller
            // and the bytes read so far are dropped.
            in.close();
        }
        return out.toByteArray();
    }
}
