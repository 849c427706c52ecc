package com.jalbeza.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalbeza.bible.R;
import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.CommentInfo;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.DBUtil;
import com.jalbeza.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The bible catalogue (assets/bible/<code>.json), the bibles' databases (assets/bible/<dbName>)
 * and where their audio comes from.
 */
public class AudioLink {
    public static Map<String, BookItem> bibleMap = new HashMap<>();

    /**
     * Loads the catalogue of bibleCode, and of secondBibleCode when one is given, into bibleMap,
     * and makes bibleCode the first bible when none is saved yet.
     */
    public static void initBibleCode(Context context, String bibleCode, String secondBibleCode) {
        for (String code : new String[]{bibleCode, secondBibleCode}) {
            if (code == null) continue;
            try {
                JSONObject json = new JSONObject(new String(Util.readFileFromAssets(context, "bible/" + code + ".json"), "UTF-8"));
                BookItem item = new BookItem();
                item.setItemType(BookItem.TYPE_BIBLE_ITEM);
                item.setBibleCode(code);
                item.setName(json.optString("name"));
                item.setFullName(json.optString("fullName"));
                item.setLanguage(json.optString("language"));
                item.setLocale(json.optString("locale"));
                item.setIsRTL(json.optInt("isRTL"));
                item.setTestament(json.optInt("testament"));
                item.setDbName(json.optString("dbName"));
                item.setOrderBy(json.optString("orderBy"));
                item.setColumn(json.optString("column"));
                item.setTimeTable(json.optString("timeTable"));
                item.setAudioArray(json.optJSONArray("audio"));
                JSONArray numbers = json.getJSONArray("bookNumbers"), counts = json.getJSONArray("chapterCounts");
                JSONArray names = json.getJSONArray("bookNames"), abbrs = json.getJSONArray("bookNameAbbrs");
                int[] bookNumbers = new int[numbers.length()], chapterCounts = new int[numbers.length()];
                String[] bookNames = new String[numbers.length()], bookNameAbbrs = new String[numbers.length()];
                for (int i = 0; i < numbers.length(); i++) {
                    bookNumbers[i] = numbers.getInt(i);
                    chapterCounts[i] = counts.getInt(i);
                    bookNames[i] = names.getString(i);
                    bookNameAbbrs[i] = abbrs.getString(i);
                }
                item.setBookNumberArray(bookNumbers);
                item.setChapterCountArray(chapterCounts);
                item.setBookNameArray(bookNames);
                item.setBookNameAbbrArray(bookNameAbbrs);
                bibleMap.put(code, item);
            } catch (Exception e) {
                Log.e("jalbeza", "catalogue of " + code, e);
            }
        }
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        if (preferences.getString("first_bible_code", null) == null)
            preferences.edit().putString("first_bible_code", bibleCode).apply();
    }

    public static int[] getBookNumberArray(String bibleCode) {
        BookItem item = bibleMap.get(bibleCode);
        return item == null ? null : item.getBookNumberArray();
    }

    public static int[] getChapterCountArray(String bibleCode) {
        BookItem item = bibleMap.get(bibleCode);
        return item == null ? null : item.getChapterCountArray();
    }

    public static String[] getBookNameArray(String bibleCode) {
        BookItem item = bibleMap.get(bibleCode);
        return item == null ? null : item.getBookNameArray();
    }

    public static String[] getBookNameAbbrArray(String bibleCode) {
        BookItem item = bibleMap.get(bibleCode);
        return item == null ? null : item.getBookNameAbbrArray();
    }

    public static boolean getIsRTL(String bibleCode) {
        BookItem item = bibleMap.get(bibleCode);
        return item != null && item.getIsRTL() == 1;
    }

    public static String getLanguage(String bibleCode) {
        BookItem item = bibleMap.get(bibleCode);
        return item == null || item.getLanguage() == null ? "" : item.getLanguage();
    }

    /**
     * The position of the book in the bible's arrays: bookId is a book number in book-number
     * mode, else one-based. -1 when the bible has no such book.
     */
    static int getBookIndex(String bibleCode, int bookId, boolean isBookNumber) {
        int[] numbers = getBookNumberArray(bibleCode);
        if (numbers == null) return -1;
        if (!isBookNumber) return bookId >= 1 && bookId <= numbers.length ? bookId - 1 : -1;
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i] == bookId) return i;
        }
        return -1;
    }

    public static String getBookNameByBookId(String bibleCode, int bookId) {
        int index = getBookIndex(bibleCode, bookId, BibleConfig.useBookNumber);
        return index < 0 ? null : getBookNameArray(bibleCode)[index];
    }

    /** The book's chapter count, 0 when the bible has no such book. */
    public static int getChapterCount(String bibleCode, int bookId, boolean isBookNumber) {
        int index = getBookIndex(bibleCode, bookId, isBookNumber);
        return index < 0 ? 0 : getChapterCountArray(bibleCode)[index];
    }

    /** The book number's name ("name"), abbreviation ("abbr") and chapter count ("chapters"), or null. */
    public static Map<String, Object> getBibleBookMap(String bibleCode, int bookNumber) {
        int index = getBookIndex(bibleCode, bookNumber, true);
        if (index < 0) return null;
        Map<String, Object> map = new HashMap<>();
        map.put("name", getBookNameArray(bibleCode)[index]);
        map.put("abbr", getBookNameAbbrArray(bibleCode)[index]);
        map.put("chapters", getChapterCountArray(bibleCode)[index]);
        return map;
    }

    /** The one-based position of a book number in the app's bible, 0 when it has no such book. */
    public static int bookNumberToBookId(int bookNumber) {
        return getBookIndex(AudioUtil.bibleCode, bookNumber, true) + 1;
    }

    /**
     * Opens the bible's database read-only, copying it from the assets on first use. Null for a
     * null or unknown code or a bible whose database can't be had.
     */
    public static SQLiteDatabase getDatabase(Context context, String bibleCode) {
        BookItem item = bibleCode == null ? null : bibleMap.get(bibleCode);
        if (item == null || item.getDbName() == null) return null;
        File file = context.getDatabasePath(item.getDbName());
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                try (InputStream in = context.getAssets().open("bible/" + item.getDbName());
                     OutputStream out = new FileOutputStream(file)) {
                    Util.copyStream(in, out);
                }
            }
            return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            file.delete();
            Log.e("jalbeza", "database of " + bibleCode, e);
            return null;
        }
    }

    public static List<CommentInfo> getCommentList(Context context, SQLiteDatabase database, String bibleCode, int bookId, int chapterId) {
        List<CommentInfo> list = new ArrayList<>();
        Cursor cursor = database.rawQuery("select marker, content from comments where book_number = ? and chapter_id = ?",
                new String[]{String.valueOf(bookId), String.valueOf(chapterId)});
        while (cursor.moveToNext()) {
            CommentInfo commentInfo = new CommentInfo();
            commentInfo.marker = cursor.getString(0);
            commentInfo.content = cursor.getString(1);
            list.add(commentInfo);
        }
        DBUtil.closeCursor(cursor);
        return list;
    }

    /**
     * Verse id to {start, end} in seconds for the chapter's audio of the given source (audioType,
     * the source's code; null for the bible's first source). Null when there are no timings.
     */
    public static Map<Integer, Float[]> getAudioTimeMap(Context context, String bibleCode, String audioType, int bookId, int chapterId) {
        BookItem item = bibleMap.get(bibleCode);
        if (item == null || item.getTimeTable() == null || item.getTimeTable().length() == 0) return null;
        String code = audioType;
        if (code == null && item.getAudioArray() != null)
            code = item.getAudioArray().optJSONObject(0).optString("code");
        SQLiteDatabase database = getDatabase(context, bibleCode);
        if (database == null) return null;
        Map<Integer, Float[]> map = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select verse_id, start_time, end_time from " + item.getTimeTable()
                            + " where code = ? and book_number = ? and chapter_id = ?",
                    new String[]{code, String.valueOf(bookId), String.valueOf(chapterId)});
            while (cursor.moveToNext())
                map.put(cursor.getInt(0), new Float[]{cursor.getFloat(1), cursor.getFloat(2)});
        } finally {
            DBUtil.closeCursor(cursor);
            DBUtil.closeDatabase(database);
        }
        return map.isEmpty() ? null : map;
    }

    /** Where chapter audio is downloaded to. */
    public static String getLocalFilePath(Context context) {
        File dir = new File(context.getFilesDir(), "audio");
        dir.mkdirs();
        return dir.getPath();
    }

    /** Where a bible's audio was kept before it moved to getLocalFilePath. */
    public static String getLocalFilePathOld(Context context, String bibleCode) {
        return new File(context.getFilesDir(), bibleCode + ".mp3").getPath();
    }

    /** The audio host "Server" of the catalogue: the chapter's file on the server at SERVER_URL. */
    public static String getServerAudio(Context context, Integer bookId, Integer chapterId) {
        return context.getString(R.string.SERVER_URL) + "/audio/" + bookId + "_" + chapterId + ".mp3";
    }
}
