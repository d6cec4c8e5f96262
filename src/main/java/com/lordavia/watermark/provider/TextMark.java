/*
 * Describes a text watermark and renders it into a bitmap. The text is split into lines, and the
 * widest line plus a margin on each side sets the width, capped by maxWidth. A DynamicLayout then
 * wraps and aligns the text and draws it onto a canvas shifted by the margin. The typeface comes
 * from an optional font path and the style. The fields travel through a Parcel in one fixed order
 * that the parcel constructor reads back.
 */
package com.lordavia.watermark.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.lordavia.core.R;

public class TextMark extends Watermark implements Parcelable {

    /**
     * 0 lays text out ALIGN_NORMAL, 1 ALIGN_OPPOSITE and 2 ALIGN_CENTER. render treats any other
     * value as centred.
     */
    private int alignment = 0;
    private int textSize = 50;
    private int textStyle = Typeface.NORMAL;
    private int color = Color.WHITE;
    private String fontPath;
    private String text;
    private boolean visible = true;
    private boolean enabled = true;
    /**
     * Upper bound in pixels for the rendered width. Lines wider than this wrap inside the layout.
     */
    private int maxWidth = 900;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering one side shifts
     * every later field. this() runs first for the defaults and a new key, then kind and the key
     * are overwritten from the parcel, so a parcelled copy still saves over its own row.
     */
    protected TextMark(Parcel in) {
        this();
        text = in.readString();
        alignment = in.readInt();
        textSize = in.readInt();
        textStyle = in.readInt();
        color = in.readInt();
        fontPath = in.readString();
        visible = in.readByte() != 0;
        enabled = in.readByte() != 0;
        kind = in.readInt();
        maxWidth = in.readInt();
        key = in.readString();
    }

    public static final Creator<TextMark> CREATOR = new Creator<TextMark>() {
        @Override
        public TextMark createFromParcel(Parcel in) {
            return new TextMark(in);
        }

        @Override
        public TextMark[] newArray(int size) {
            return new TextMark[size];
        }
    };

    /**
     * Copies text, alignment, size, style, colour, font path and max width only. Visibility and
     * enabled keep their defaults, and the copy gets its own random key.
     */
    public TextMark(TextMark source) {
        this();
        setText(source.getText());
        setAlignment(source.getAlignment());
        setTextSize(source.getTextSize());
        setTextStyle(source.getTextStyle());
        setColor(source.getColor());
        setFontPath(source.getFontPath());
        setMaxWidth(source.getMaxWidth());
    }

    /**
     * The Watermark constructor has already assigned a random key before kind and ready are set
     * here.
     */
    public TextMark() {
        kind = 0;
        setReady(true);
    }

    public static Typeface loadTypeface(Context context, String path) {
        return loadTypeface(context, path, Typeface.NORMAL);
    }
    /**
     * Starts from Typeface.DEFAULT, which an empty path keeps, and applies the style either way.
     * An "assets" scheme loads from the app assets, and no scheme or "file" loads from the file
     * path. Any other scheme, or "assets" with a null context, keeps the default. A
     * RuntimeException while loading also falls back to the default.
     */
    private static Typeface loadTypeface(Context context, String path, int style) {
        Typeface typeface = Typeface.DEFAULT;
        if (!TextUtils.isEmpty(path)) {
            Uri uri = Uri.parse(path);
            String scheme =uri.getScheme();
            try {
                // Only a non-empty scheme other than "file" enters this branch. Inside it, only
                // "assets" with a context loads anything.
                if (!TextUtils.isEmpty(scheme) && !scheme.equals("file")) {
                    if (scheme.equals("assets") && context != null) {
                        String parsedPath = uri.getPath();
                        // Asset paths are relative, so one leading slash is dropped. For example,
                        // a URI path "/fonts/a.ttf" becomes "fonts/a.ttf".
                        if (parsedPath.indexOf("/") == 0) {
                            parsedPath = parsedPath.substring(1);
                        }
                        typeface = Typeface.createFromAsset(context.getAssets(), parsedPath);
                    }
                } else {
                    String parsedPath = uri.getPath();
                    typeface = Typeface.createFromFile(parsedPath);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Typeface.create derives the styled variant from whichever typeface was loaded, or from
        // the default.
        if (style != Typeface.NORMAL) {
            typeface = Typeface.create(typeface, style);
        }

        return typeface;
    }

    @Override
    public Bitmap render(Context context) {

        // The text must be non-null, since split is called on it directly. Lines are split only to
        // measure them; the layout below receives the full text.
        String[] lines = getText().split("\n");

        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(getTextSize());
        textPaint.setColor(getColor());
        textPaint.setAntiAlias(true);

        // Starts as centred, so alignment values other than 0, 1 and 2 keep the centred layout.
        Layout.Alignment align = Layout.Alignment.ALIGN_CENTER;
        if (getAlignment() == 1) {
            align = Layout.Alignment.ALIGN_OPPOSITE;
        }else if (getAlignment() == 0) {
            align = Layout.Alignment.ALIGN_NORMAL;
        }else if (getAlignment() == 2) {
            align = Layout.Alignment.ALIGN_CENTER;
        }
        // The layout places each line itself according to align, so the paint stays left-aligned.
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(loadTypeface(context, getFontPath(), getTextStyle()));

        // Widest line in pixels at the chosen size and typeface. For example, lines measuring 180
        // and 300 give 300.
        float maxLineWidth = 0;
        for (String line :
                lines) {
            float lineWidth = textPaint.measureText(line);
            maxLineWidth = Math.max(maxLineWidth, lineWidth);
        }

        int margin = context.getResources().getDimensionPixelSize(R.dimen.text_mark_bitmap_margin);
        // Widest line plus a margin on both sides. A widest line of 300 with a margin of 20 gives
        // 340.
        float contentWidth = maxLineWidth + (float) margin * 2;
        // Normal alignment shifts the text right by the margin, and opposite shifts it left by the
        // margin. Centred text needs no shift because the margins are equal on both sides. Any
        // alignment other than 1 or 2 takes the margin branch.
        int offsetX;
        if (getAlignment() == 2) {
            offsetX = 0;
        }else if (getAlignment() == 1) {
            offsetX = - margin;
        }else {
            offsetX = margin;
        }

        // Continuing the example, min(340, 900) is 340. Once contentWidth exceeds maxWidth, the
        // layout wraps lines to fit maxWidth.
        float bitmapWidth = Math.min(contentWidth, getMaxWidth());
        // Line spacing is a multiplier of 1 with 0 extra pixels and no font padding, so the height
        // is the wrapped line count times the line height.
        DynamicLayout layout = new DynamicLayout(getText(), textPaint, (int)bitmapWidth, align, 1, 0, false);
        // The width already includes both side margins, so only the height adds the margin, once
        // above and once below the text.
        Bitmap result  = Bitmap.createBitmap(layout.getWidth(), layout.getHeight() + margin * 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Moves the layout down by the top margin and sideways by offsetX before drawing.
        canvas.translate(offsetX, margin);
        layout.draw(canvas);

        return result;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTextStyle(int textStyle) {
        this.textStyle = textStyle;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public boolean isVisible() {
        return visible;
    }
    public String getText() {
        return text;
    }
    public int getAlignment() {
        return alignment;
    }
    public int getTextSize() {
        return textSize;
    }
    public int getTextStyle() {
        return textStyle;
    }
    public int getColor() {
        return color;
    }
    public String getFontPath() {
        return fontPath;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in TextMark(Parcel). Adding a field means
        // adding it at the same position on both sides.
        dest.writeString(text);
        dest.writeInt(alignment);
        dest.writeInt(textSize);
        dest.writeInt(textStyle);
        dest.writeInt(color);
        dest.writeString(fontPath);
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(kind);
        dest.writeInt(maxWidth);
        dest.writeString(key);
    }
}
