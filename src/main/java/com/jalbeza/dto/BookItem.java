/*
 * Describes one entry of a book or Bible list, from display fields such as name, chapter count and
 * expanded state to per-Bible data such as database name, book arrays, locale and JSON arrays of
 * audio options. Most members are plain accessors. Only getTableName and getSearch compute their
 * value: each picks one entry of the audio array, either the sole or first entry, or the entry
 * matching the audio type saved in the BIBLE SharedPreferences under "audio_type_" plus the Bible
 * code. Both cache what they find, so the Bible code and audio array must be set before the first
 * call.
 */
package com.jalbeza.dto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookItem {
    private int itemType;
    private String bibleCode;
    private String name;
    private boolean isExpanded;
    private int chapters;

    private String locale;
    private int testament;
    private String orderBy;
    private int isRTL;
    private String dbName;
    private int[] bookNumberArray;
    private int[] chapterCountArray;
    private String[] bookNameArray;
    private String[] bookNameAbbrArray;
    private String language;
    private String comment;

    private String fullName;
    private int id;

    /**
     * These are the values for itemType; the copy constructor carries itemType over, so a copy
     * keeps its kind.
     */
    public static final int TYPE_BOOK_ITEM = 0;
    public static final int TYPE_BIBLE_ITEM = 1;
    public static final int TYPE_CHAPTER = 2;
    public static final int TYPE_CONFIG = 3;
    private JSONArray audioArray;
    private JSONArray otherArray;
    private int search;

    private String searchTable;
    private String column;
    private int download;
    private String audioUrl;
    private String tableName;
    private boolean hasDict;
    private String timeTable;

    public boolean isHasDict() {
        return hasDict;
    }

    public void setHasDict(boolean hasDict) {
        this.hasDict = hasDict;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        // An empty locale is stored as null, so getLocale returns either null or a non-empty
        // string; for example, setLocale("") makes getLocale() return null.
        if (locale != null && locale.length() == 0)
            locale = null;
        this.locale = locale;
    }

    public int getTestament() {
        return testament;
    }

    public void setTestament(int testament) {
        this.testament = testament;
    }

    public int[] getBookNumberArray() {
        return bookNumberArray;
    }

    public void setBookNumberArray(int[] bookNumberArray) {
        this.bookNumberArray = bookNumberArray;
    }

    public int[] getChapterCountArray() {
        return chapterCountArray;
    }

    public void setChapterCountArray(int[] chapterCountArray) {
        this.chapterCountArray = chapterCountArray;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getIsRTL() {
        return isRTL;
    }

    public void setIsRTL(int isRTL) {
        this.isRTL = isRTL;
    }

    public void setSearch(int search) {
        this.search = search;
    }

    public String getSearchTable() {
        return searchTable;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public void setSearchTable(String searchTable) {
        this.searchTable = searchTable;
    }

    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public String[] getBookNameAbbrArray() {
        return bookNameAbbrArray;
    }

    public void setBookNameAbbrArray(String[] bookNameAbbrArray) {
        this.bookNameAbbrArray = bookNameAbbrArray;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public JSONArray getAudioArray() {
        return audioArray;
    }

    public JSONArray getOtherArray() {
        return otherArray;
    }

    public void setAudioArray(JSONArray audioArray) {
        this.audioArray = audioArray;
    }

    public void setOtherArray(JSONArray otherArray) {
        this.otherArray = otherArray;
    }

    public BookItem() {

    }

    /**
     * Copies only name, chapters, id, itemType and the expanded flag; every other field of the new
     * item keeps its Java default (null, 0 or false).
     */
    public BookItem(BookItem item) {
        setName(item.getName());
        setChapters(item.getChapters());
        setId(item.getId());
        setItemType(item.getItemType());
        setExpanded(item.isExpanded());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getChapters() {
        return chapters;
    }

    public void setChapters(int chapters) {
        this.chapters = chapters;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public String getBibleCode() {
        return bibleCode;
    }

    public String[] getBookNameArray() {
        return bookNameArray;
    }

    public void setBookNameArray(String[] bookNameArray) {
        this.bookNameArray = bookNameArray;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTableName(Context context) {
        // A null or empty cached name triggers resolution, so an entry whose table key is missing,
        // which optString returns as an empty string, is looked up again on every call.
        if (this.tableName == null || tableName.equalsIgnoreCase("")) {
            try {

                // With fewer than two audio entries the first one is used without reading
                // preferences. An empty array makes getJSONObject(0) throw a JSONException, and a
                // null array throws too; both are caught below.
                if (getAudioArray().length() < 2) {
                    this.tableName = getAudioArray().getJSONObject(0).optString("table");
                } else {
                    SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

                    String audioType = sp.getString("audio_type_" + getBibleCode(), null);

                    if (audioType != null) {
                        // Matches the saved type against each entry's code, ignoring case: a saved
                        // "B" with entries coded "a" and "b" picks the second entry's table. With
                        // no match the field stays as it was, and the next call searches again.
                        for (int k = 0; k < getAudioArray().length(); k++) {
                            JSONObject j = getAudioArray().getJSONObject(k);
                            if (audioType.equalsIgnoreCase(j.optString("code"))) {
                                this.tableName = j.optString("table");
                                break;
                            }
                        }
                    } else {
                        this.tableName = getAudioArray().getJSONObject(0).optString("table");
                    }
                }

            } catch (Exception e) {
                // Errors are logged and swallowed, so the caller gets whatever tableName held
                // before, possibly null.
                Log.e("jalbeza", "getFileValue error:" + "table", e);
            }
        }
        return this.tableName;
    }

    public int getSearch(Context context) {
        // 0 marks an unresolved value. A resolved search value of 0, which optInt also returns for
        // a missing key, is therefore looked up again on each call. A non-zero value set through
        // setSearch is returned without consulting the audio array.
        if (search == 0) {
            try {

                if (getAudioArray().length() < 2) {
                    search = getAudioArray().getJSONObject(0).optInt("search");
                } else {
                    SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                    String audioType = sp.getString("audio_type_" + getBibleCode(), null);


                    if (audioType != null) {
                        for (int k = 0; k < getAudioArray().length(); k++) {
                            JSONObject j = getAudioArray().getJSONObject(k);
                            if (audioType.equalsIgnoreCase(j.optString("code"))) {
                                search = j.optInt("search");
                                break;
                            }
                        }
                    } else {
                        // With no saved audio type, this falls back to the first entry, as the
                        // single-entry case does.
                        search = getAudioArray().getJSONObject(0).optInt("search");
                    }
                }

            } catch (Exception e) {
                // On failure search is still 0, which is what the method returns.
                Log.e("jalbeza", "getFileValue error:" + "search", e);
            }
        }
        return search;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTimeTable() {
        return timeTable;
    }

    public void setTimeTable(String timeTable) {
        this.timeTable = timeTable;
    }

    public void setBibleCode(String bibleCode) {
        this.bibleCode = bibleCode;
    }
}
