/*
 * Helpers for the user database "user.db", which holds bookmarks and notes. openUserDatabase
 * creates both tables if they are absent, on every open. queryChapter reads a chapter's rows for a
 * list of bibles. saveVerseRow leaves at most one row per bible, book, chapter and verse by
 * deleting before inserting. Callers own the database and cursor they get and release them with
 * the close helpers, which accept nulls.
 */
package com.jalbeza.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DBUtil {
    /**
     * Null entries are skipped, so a caller can pass a cursor that was never opened.
     */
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
        // The file is private to the app and is created on first use.
        SQLiteDatabase database = context.openOrCreateDatabase("user.db", Context.MODE_PRIVATE, null);
        // "if not exists" makes these statements do nothing once the tables exist, so they can run
        // on every open.
        database.execSQL("create table if not exists bookmarks (bible_code text, book_id integer, chapter_id integer,"
                + " verse_id integer, color text, book_name text, content text)");
        database.execSQL("create table if not exists notes (bible_code text, book_id integer, chapter_id integer,"
                + " verse_id integer, content text)");
        return database;
    }

    /** A chapter's rows of a user table in the given bibles: verse_id, bible_code and the column. */
    public static Cursor queryChapter(SQLiteDatabase database, String table, String column, int bookId, int chapterId, List<String> bibleCodes) {
        // Arguments are bound in placeholder order: bible codes first, then book and chapter. E.g.
        // codes ["TPT", "B2"], book 19 and chapter 1 give "in (?,?) and book_id = ? and chapter_id
        // = ?" with arguments TPT, B2, 19, 1.
        List<String> args = new ArrayList<>(bibleCodes);
        args.add(String.valueOf(bookId));
        args.add(String.valueOf(chapterId));
        return database.rawQuery("select verse_id, bible_code, " + column + " from " + table + " where bible_code in ("
                        + TextUtils.join(",", Collections.nCopies(bibleCodes.size(), "?")) + ") and book_id = ? and chapter_id = ?",
                args.toArray(new String[0]));
    }

    /** Replaces the verse's row of a user table with values, or only removes it when values is null. */
    public static void saveVerseRow(Context context, String table, String bibleCode, int bookId, int chapterId, int verseId, ContentValues values) {
        SQLiteDatabase database = openUserDatabase(context);
        // The delete runs even when values is null; that is how a row is removed.
        database.delete(table, "bible_code = ? and book_id = ? and chapter_id = ? and verse_id = ?",
                new String[]{bibleCode, String.valueOf(bookId), String.valueOf(chapterId), String.valueOf(verseId)});
        if (values != null) {
            // The key columns are added to the caller's ContentValues object itself before the
            // insert.
            values.put("bible_code", bibleCode);
            values.put("book_id", bookId);
            values.put("chapter_id", chapterId);
            values.put("verse_id", verseId);
            database.insert(table, null, values);
        }
        // The connection is closed here, so callers never handle it.
        closeDatabase(database);
    }
}
