/*
 * Carries one verse's location (book, chapter and verse numbers plus Bible code) along with its
 * text, label, book name and note, and can be serialized or copied.
 */
package com.jalbeza.dto;

import java.io.Serializable;

public class VerseInfo implements Serializable, Cloneable {
    public int bookId;
    public int chapterId;
    public int verseId;
    public String bibleCode;
    public String content;
    public String verseLabel;
    public String bookName;
    public String noteContent;

    public VerseInfo() {

    }

    public VerseInfo(int bookId, int chapterId, int verseId, String bibleCode) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.verseId = verseId;
        this.bibleCode = bibleCode;
    }

    @Override
    public VerseInfo clone() {
        // The copy is built through the constructor rather than super.clone(): it takes the four
        // identifiers, then copies content, noteContent and verseLabel. This clone declares no
        // CloneNotSupportedException.
        VerseInfo verseInfo = new VerseInfo(bookId, chapterId, verseId, bibleCode);
        verseInfo.content = content;
        verseInfo.noteContent = noteContent;
        verseInfo.verseLabel = verseLabel;
        return verseInfo;
    }
}
