/*
 * Builds the list with the default face first, then one entry per file in the device's system font
 * folder. Arrays.sort orders the files by path, so the list comes out in the same order each time.
 * Each call reads the folder again.
 */
package com.lordavia.watermark.cache;

import com.lordavia.watermark.cache.model.FontInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the fonts a text mark can use: "sans-serif" first, with no path, then one row per font
 * file of the device, named after the file without its extension.
 */
public class FontManager {
    private static final String SYSTEM_FONT_DIR = "/system/fonts";

    public static List<FontInfo> getFonts() {
        List<FontInfo> fonts = new ArrayList<>();
        fonts.add(new FontInfo("sans-serif", null));
        // listFiles is null when the folder is missing, and then only the default is offered.
        File[] files = new File(SYSTEM_FONT_DIR).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                // Only a dot after the first character cuts the name: ".hidden" keeps its whole
                // name, and "Serif-Bold.ttf" becomes "Serif-Bold".
                int dot = name.lastIndexOf('.');
                fonts.add(new FontInfo(dot > 0 ? name.substring(0, dot) : name, file.getAbsolutePath()));
            }
        }
        return fonts;
    }
}
