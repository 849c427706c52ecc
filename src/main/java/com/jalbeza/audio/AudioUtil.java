package com.jalbeza.audio;

import android.content.Context;

import com.jalbeza.dto.BookItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AudioUtil {
    public static String bibleCode="TPT";
    public static void initConfig(Context context) {
        AudioLink.initBibleCode(context,bibleCode,null);
    }

    /**
     * The first two entries are testament headers whose chapter count holds the number of books.
     * Books are split by index: the first bookCounts[0] go to the Old Testament list and the rest to
     * the New. The chapter and number arrays must be at least as long as the name array. A
     * duplicate book number overwrites the earlier name. Always returns true.
     */
    public static boolean initCatalog(Context context, List<BookItem> bookItems, List<List<BookItem>> testamentBooks, Map<Integer,String> bookNameMap) {
        String[] testaments={"Old Testament","New Testament"};
        int[] bookCounts={3,27};
        for (int i=0;i<2;i++) {
            BookItem header=new BookItem();
            header.setName(testaments[i]);
            header.setChapters(bookCounts[i]);
            bookItems.add(header);

        }

        List<BookItem> otList=new ArrayList<>();
        List<BookItem> ntList=new ArrayList<>();
        int[] chapterArray= AudioLink.getChapterCountArray(bibleCode);
        int[] bookNumberArray= AudioLink.getBookNumberArray(bibleCode);
        String[] bookNameArray= AudioLink.getBookNameArray(bibleCode);
        for (int i=0;i<bookNameArray.length;i++) {
            BookItem item=new BookItem();
            item.setChapters(chapterArray[i]);
            item.setName(bookNameArray[i]);
            item.setItemType(BookItem.TYPE_BOOK_ITEM);
            item.setId(bookNumberArray[i]);
            if (i<bookCounts[0]) {
                otList.add(item);
            } else {
                ntList.add(item);
            }
            bookNameMap.put(item.getId(), item.getName());
        }
        testamentBooks.add(otList);
        testamentBooks.add(ntList);

        return true;
    }

}
