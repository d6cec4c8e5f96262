/*
 * Holds a font's shown name and its file path as public fields, both set once by the constructor.
 */
package com.lordavia.watermark.cache.model;

/**
 * One font the edit screen offers. path is the font file, and null means the default typeface.
 */
public class FontInfo {
    public String name;
    public String path;

    public FontInfo(String name, String path) {
        this.name = name;
        this.path = path;
    }
}
