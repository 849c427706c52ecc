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
     * Books are split by index: the first docCount[0] go to the Old Testament list and the rest to
     * the New. The chapter and number arrays must be at least as long as the name array. A
     * duplicate book number overwrites the earlier name. Always returns true.
     */
    public static boolean initCatalog(Context context, List<BookItem> bookItems, List<List<BookItem>> docsList, Map<Integer,String> bookNameMap) {
        String[] docs={"Old Testament","New Testament"};
        int[] docCount={3,27};
        for (int i=0;i<2;i++) {
            BookItem tag=new BookItem();
            tag.setName(docs[i]);
            tag.setChapters(docCount[i]);
            bookItems.add(tag);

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
            item.setItemType(0);
            item.setId(bookNumberArray[i]);
            if (i<docCount[0]) {
                otList.add(item);
            } else {
                ntList.add(item);
            }
            bookNameMap.put(item.getId(), item.getName());
        }
        docsList.add(otList);
        docsList.add(ntList);

        return true;
    }

}
