package com.jalbeza.bible;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jalbeza.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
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
        List<String> args = new ArrayList<>(bibleCodes);
        args.add(String.valueOf(bookId));
        args.add(String.valueOf(chapterId));
        Cursor cursor = database.rawQuery("select verse_id, bible_code, color from bookmarks where bible_code in ("
                        + TextUtils.join(",", Collections.nCopies(bibleCodes.size(), "?")) + ") and book_id = ? and chapter_id = ?",
                args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            BookmarkInfo info = new BookmarkInfo();
            info.verseId = cursor.getInt(0);
            info.bibleCode = cursor.getString(1);
            info.color = cursor.getString(2);
            list.add(info);
        }
        DBUtil.closeCursor(cursor);
        DBUtil.closeDatabase(database);
        return list;
    }

    /** Sets the verse's bookmark to the colour (add) or removes it. */
    public static void bookmark(Activity activity, String bookName, String text, int bookId, int chapterId, int verseId,
                                String bibleCode, boolean add, String color) {
        SQLiteDatabase database = DBUtil.openUserDatabase(activity);
        String[] verse = {bibleCode, String.valueOf(bookId), String.valueOf(chapterId), String.valueOf(verseId)};
        database.delete("bookmarks", "bible_code = ? and book_id = ? and chapter_id = ? and verse_id = ?", verse);
        if (add) {
            ContentValues values = new ContentValues();
            values.put("bible_code", bibleCode);
            values.put("book_id", bookId);
            values.put("chapter_id", chapterId);
            values.put("verse_id", verseId);
            values.put("color", color);
            values.put("book_name", bookName);
            values.put("content", text);
            database.insert("bookmarks", null, values);
        }
        DBUtil.closeDatabase(database);
    }
}
