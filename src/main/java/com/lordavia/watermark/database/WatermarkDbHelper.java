/*
 * Opens watermark.db, creates its single t_text_mark table on first use, and hands out one shared
 * helper.
 */
package com.lordavia.watermark.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WatermarkDbHelper extends SQLiteOpenHelper {

    private static WatermarkDbHelper instance;
    private static String DB_NAME = "watermark.db";
    private static int DB_VERSION = 1;

    public WatermarkDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static WatermarkDbHelper getInstance(Context context) {
        // Built from the application context, so the shared helper doesn't hold the caller's
        // context.
        if (instance == null) instance = new WatermarkDbHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // _code has no unique constraint; uniqueness rests on TextMarkDao.save checking for the
        // code before it inserts.
        sqLiteDatabase.execSQL("create table t_text_mark(_id integer PRIMARY KEY AUTOINCREMENT, " +
                "_code varchar(50), " +
                "_text text, " +
                "alignment int," +
                "text_size number," +
                "text_style int," +
                "text_color int," +
                "text_face_path varchar(50)," +
                "deletable int," +
                "visible int)");
    }


    /**
     * Raising DB_VERSION leads here, and this method leaves the existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
