/*
 * Stores TextMark objects in the t_text_mark table, keyed by the mark's key in the _code column.
 * save checks for an existing row with hasCode and then updates or inserts, getAll rebuilds marks
 * from rows, and delete removes rows by key. toContentValues and getAll map the same columns in
 * opposite directions.
 */
package com.lordavia.watermark.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteOpenHelper;

import com.lordavia.watermark.provider.TextMark;
import com.lordavia.watermark.provider.Watermark;

import java.util.ArrayList;
import java.util.List;

public class TextMarkDao {
    private SQLiteOpenHelper dbHelper;

    public TextMarkDao(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * True when at least one row has this code; the cursor is closed even if the query throws.
     */
    private boolean hasCode(String code) {
        boolean has = false;
        Cursor cursor = null;
        try {
            cursor = getHelper().getReadableDatabase()
                    .rawQuery("select count(1) from t_text_mark where _code=?", new String[]{
                            code});
            if (cursor.moveToNext()) {
                has = cursor.getInt(0) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return has;
    }

    private ContentValues toContentValues(TextMark m) {
        ContentValues values = new ContentValues();
        values.put("_code", m.getKey());
        values.put("_text", m.getText());
        values.put("alignment", m.getAlignment());
        values.put("text_color", m.getColor());
        values.put("text_size", m.getTextSize());
        values.put("text_style", m.getTextStyle());
        values.put("text_face_path", m.getFontPath());
        // Boolean fields are stored as 1 or 0. isVisible goes into "deletable" and isEnabled goes
        // into "visible".
        values.put("deletable", m.isVisible());
        values.put("visible", m.isEnabled());

        return values;

    }

    private SQLiteOpenHelper getHelper() {
        return dbHelper;
    }


    public List<TextMark> getAll() {
        Cursor cursor = null;
        List<TextMark> list = new ArrayList<>();
        try {
            cursor = getHelper().getReadableDatabase()
                    .rawQuery("select * from t_text_mark " +
                            "where visible =1 " +
                            " order by _id desc", null);
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndex("_code"));
                String text = cursor.getString(cursor.getColumnIndex("_text"));
                int alignment = cursor.getInt(cursor.getColumnIndex("alignment"));
                int color = cursor.getInt(cursor.getColumnIndex("text_color"));
                // text_size is read as a float and truncated, so 14.7 becomes 14.
                int textSize = (int) cursor.getFloat(cursor.getColumnIndex("text_size"));
                int textStyle = cursor.getInt(cursor.getColumnIndex("text_style"));
                String fontPath = cursor.getString(cursor.getColumnIndex("text_face_path"));
                // The deletable column goes back into setVisible; the visible column isn't read,
                // and setEnabled isn't called.
                boolean deletable = cursor.getInt(cursor.getColumnIndex("deletable")) != 0;
                TextMark m = new TextMark();
                m.setKey(key);
                m.setText(text);
                m.setAlignment(alignment);
                m.setColor(color);
                m.setTextSize(textSize);
                m.setTextStyle(textStyle);
                m.setFontPath(fontPath);
                m.setVisible(deletable);
                list.add(m);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    //添加或者修改，若key存在则认为修改
    public void save(TextMark watermark) {
        boolean update = hasCode(watermark.getKey());
        ContentValues values = toContentValues(watermark);
        if (update) {
            getHelper().getWritableDatabase().update("t_text_mark", values, "_code=?", new String[]{watermark.getKey()});
        } else {
            getHelper().getWritableDatabase().insert("t_text_mark", null, values);
        }
    }

    public void delete(Watermark watermark) {
        // Removes every row with this code and deletes nothing if no row matches.
        getHelper().getWritableDatabase().delete("t_text_mark", "_code=?", new String[]{watermark.getKey()});
    }

}
