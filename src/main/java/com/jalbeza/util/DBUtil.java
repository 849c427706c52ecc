package com.jalbeza.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBUtil {
    public static void closeCursor(Cursor... cursors) {
        for (Cursor cursor : cursors) {
            if (cursor != null) cursor.close();
        }
    }

    public static void closeDatabase(SQLiteDatabase... databases) {
        for (SQLiteDatabase database : databases) {
            if (database != null) database.close();
        }
    }

    /**
     * The app's own database of bookmarks and notes.
     */
    public static SQLiteDatabase openUserDatabase(Context context) {
        SQLiteDatabase database = context.openOrCreateDatabase("user.db", Context.MODE_PRIVATE, null);
        database.execSQL("create table if not exists bookmarks (bible_code text, book_id integer, chapter_id integer,"
                + " verse_id integer, color text, book_name text, content text)");
        database.execSQL("create table if not exists notes (bible_code text, book_id integer, chapter_id integer,"
                + " verse_id integer, content text)");
        return database;
    }
}
