/*
 * Reads and writes verse notes in the user database's notes table. getNoteList queries one chapter
 * across several bibles and turns each row into a NoteInfo. showEditNoteDialog lets the user edit
 * one verse's note, replaces that verse's row through DBUtil.saveVerseRow, then passes the new
 * text to the main screen's verse manager. Each call opens and closes its own database connection.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.jalbeza.util.DBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes written on verses, kept in the app's user database.
 */
public class NotesActivity {
    /**
     * One note row: the verse it belongs to, the bible it was written in and its text.
     */
    public static class NoteInfo {
        public int verseId;
        public String bibleCode;
        public String content;
    }

    /** A chapter's notes in the given bibles. */
    public static List<NoteInfo> getNoteList(Context context, int bookId, int chapterId, List<String> bibleCodes) {
        List<NoteInfo> list = new ArrayList<>();
        SQLiteDatabase database = DBUtil.openUserDatabase(context);
        Cursor cursor = DBUtil.queryChapter(database, "notes", "content", bookId, chapterId, bibleCodes);
        // Column indexes follow the select order in DBUtil.queryChapter: 0 is verse_id, 1 is
        // bible_code and 2 is the requested column, here content. A chapter with no notes gives an
        // empty list, not null.
        while (cursor.moveToNext()) {
            NoteInfo info = new NoteInfo();
            info.verseId = cursor.getInt(0);
            info.bibleCode = cursor.getString(1);
            info.content = cursor.getString(2);
            list.add(info);
        }
        // The cursor is closed before the database it reads from.
        DBUtil.closeCursor(cursor);
        DBUtil.closeDatabase(database);
        return list;
    }

    /**
     * Opens the note editor of a verse, filled with message. Save keeps the note and hands it to
     * the main screen (VerseManager.afterSaveNote, extra "content").
     */
    public static void showEditNoteDialog(Activity activity, int bookId, int chapterId, int verseId, String bibleCode,
                                          String bookName, String message) {
        View view = LayoutInflater.from(activity).inflate(R.layout.edit_note, null);
        EditText editText = view.findViewById(R.id.et_note);
        editText.setText(message);
        // The title is the book name, then chapter and verse, e.g. bookName "Psalms", chapter 23
        // and verse 4 give "Psalms 23:4".
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(bookName + " " + chapterId + ":" + verseId).setView(view).create();
        view.findViewById(R.id.note_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.note_save).setOnClickListener(v -> {
            String content = editText.getText().toString();
            ContentValues values = new ContentValues();
            values.put("content", content);
            // The verse's old row is deleted before the new one is inserted, so one note per verse
            // and bible remains. Empty text still saves an empty note, because values is never
            // null here.
            DBUtil.saveVerseRow(activity, "notes", bibleCode, bookId, chapterId, verseId, values);
            ((MainActivity) activity).verseManager.afterSaveNote(new Intent().putExtra("content", content));
            // The dialog closes only after the note is saved and handed on; the cast above
            // requires the activity to be a MainActivity.
            dialog.dismiss();
        });
        dialog.show();
    }
}
