/*
 * Reads and writes verse bookmarks in the user database. A chapter's bookmarks are read for the
 * given bibles, one row per verse and bible with its colour. Both adding and removing go through
 * one DBUtil.saveVerseRow call.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalbeza.util.DBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The verses' bookmarks, one colour each, kept in the app's user database.
 */
public class BookmarksActivity {
    public static class BookmarkInfo {
        public int verseId;
        public String bibleCode;
        public String color;
    }

    /** A chapter's bookmarks in the given bibles. */
    public static List<BookmarkInfo> getBookmarkList(Context context, int bookId, int chapterId, List<String> bibleCodes) {
        List<BookmarkInfo> list = new ArrayList<>();
        SQLiteDatabase database = DBUtil.openUserDatabase(context);
        // The rows are read by position: verse id, bible code, then colour.
        Cursor cursor = DBUtil.queryChapter(database, "bookmarks", "color", bookId, chapterId, bibleCodes);
        while (cursor.moveToNext()) {
            BookmarkInfo info = new BookmarkInfo();
            info.verseId = cursor.getInt(0);
            info.bibleCode = cursor.getString(1);
            info.color = cursor.getString(2);
            list.add(info);
        }
        DBUtil.closeCursor(cursor);
        // The cursor is closed before the database it came from.
        DBUtil.closeDatabase(database);
        return list;
    }

    /** Sets the verse's bookmark to the colour (add) or removes it. */
    public static void bookmark(Activity activity, String bookName, String text, int bookId, int chapterId, int verseId,
                                String bibleCode, boolean add, String color) {
        // Values stay null when add is false; that null is what asks saveVerseRow to remove the
        // row rather than save it.
        ContentValues values = null;
        if (add) {
            values = new ContentValues();
            values.put("color", color);
            values.put("book_name", bookName);
            values.put("content", text);
        }
        DBUtil.saveVerseRow(activity, "bookmarks", bibleCode, bookId, chapterId, verseId, values);
    }
}
