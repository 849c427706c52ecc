/*
 * Renders the current chapter of one to three bible translations as an HTML page in a WebView, and
 * handles what the page reports back: taps, swipes, bookmarks, notes, sharing, references and
 * playback. selectChapter builds the page with buildChapter. That fills the static verseList and
 * timing lists, then posts an "updateChapter" message to MyHandler, which invokes the named method
 * reflectively to load the page, set the toolbar and rebuild the audio panels. Row indexes sent by
 * the page index verseList directly, and audio progress, text-to-speech and history navigation all
 * move through selectedIndex and the saved view history. The constructor must run before any
 * static method that posts to myHandler.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.dto.AudioInfo;
import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.CommentInfo;
import com.jalbeza.dto.TimingInfo;
import com.jalbeza.dto.VerseInfo;
import com.jalbeza.setting.AudioSettingView;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.user.ui.login.LoginActivity;
import com.jalbeza.util.ColorMap;
import com.jalbeza.util.DBUtil;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.NestedScrollWebView;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerseManager {
    /**
     * Both codes are reloaded from preferences by every buildChapter call. secondBibleCode is null
     * when only one translation is shown.
     */
    public static String firstBibleCode,secondBibleCode;
    /**
     * The chapter now on screen. Book ids are book numbers when BibleConfig.useBookNumber is set,
     * and otherwise sequential positions starting at 1.
     */
    public static int bookId,chapterId;
    /**
     * maxVerseId is the highest positive verse id built for this page. selectedIndex is a
     * verseList index, or -1 for none. The lastAudio ids start at -1 per page and hold the verse
     * last highlighted for the first or second bible. lastNoteIndex is the row whose note editor
     * was opened last.
     */
    static int maxVerseId,selectedIndex=-1,lastAudioVerseId,lastAudioSecondVerseId,lastNoteIndex;
    /**
     * A pending scroll target, set before a chapter load. onPageFinished consumes it once the page
     * has loaded, and a verse id of 0 means nothing is pending.
     */
    public static String needScrollBibleCode;
    public static int needScrollVerseId;
    /**
     * secondBookName is only reassigned when the second bible has the book, so it can still hold
     * the name from an earlier chapter.
     */
    static String firstBookName,secondBookName;

    /**
     * Verse rows of the current page in page order, interleaved across bibles, with headings left
     * out. The row indexes passed in by the page's JavaScript are used as positions in this list.
     */
    static List<VerseInfo> verseList=new ArrayList<>();
    /**
     * Timing per verse in seconds, one entry for each verse row of a bible that has a time map.
     * Entries with no timing get start and end of 0.
     */
    static List<TimingInfo> audioTimeList=new ArrayList<>(),audioTimeSecondList=new ArrayList<>(),audioTimeThirdList=new ArrayList<>();

    private Activity mainActivity;

    /**
     * Keyed by bibleCode_bookId_chapterId, for example "<code>_43_3". A null value records that
     * the chapter has no real audio, which updateAudioPanel turns into a text-to-speech panel.
     */
    static HashMap<String,AudioInfo> audioUrlMap=new HashMap<>();
    /**
     * Static so the static methods can post UI work. Each new VerseManager replaces it.
     */
    private static MyHandler myHandler;
    ActivityResultLauncher loginLauncher;
    /**
     * Row index kept across the login screen, so the note editor can still open after a successful
     * login.
     */
    private String lastRowIndexString;

    public VerseManager(Activity activity){
        mainActivity=activity;
        // Must be set before selectChapter at the end of the constructor, because selectChapter
        // posts its result through this handler.
        myHandler=new MyHandler(mainActivity, this);

        // Tapping the floating button hides it and reveals the audio panel layout.
        ImageButton fab=mainActivity.findViewById(R.id.fab_audio_view);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.setVisibility(View.GONE);
                activity.findViewById(R.id.audioLayout).setVisibility(View.VISIBLE);
            }
        });

        // When the login screen returns result code 200, the note editor opens for the row that
        // asked for it.
        loginLauncher = ((ComponentActivity) mainActivity).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == 200) {
                    openEdit(lastRowIndexString);
                }
            }
        });

        WebView webView=mainActivity.findViewById(R.id.verse_web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes every @JavascriptInterface method of this object to the page under the name
        // jsInterface.
        webView.addJavascriptInterface(VerseManager.this,"jsInterface");
        webView.setWebViewClient(new WebViewClient() {
            // Both overloads return true, so tapped links never navigate the WebView away from the
            // chapter. References are routed through clickReference instead.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return true;//not open a new browser
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;//not open a new browser
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view,url);
                // The pending id is cleared before scrolling, so a later reload of the same page
                // does not scroll to it again.
                if(needScrollVerseId>0) {
                    int vid = needScrollVerseId;
                    needScrollVerseId=0;
                    scrollToVerse(activity,needScrollBibleCode, vid);
                }
            }
        });

        SharedPreferences preferences=mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // This local shadows the static field of the same name. It is only used to choose a
        // default book before buildChapter loads the static one.
        String firstBibleCode=preferences.getString("first_bible_code", null);
        BookItem bookItem= AudioLink.bibleMap.get(firstBibleCode);
        int testament=bookItem.getTestament();
        bookId=preferences.getInt("book",0);
        // With no saved book, the first book number of that bible is used. Without a number array,
        // book 1 is used, or book 40 when the testament value is 2 or more. The choice is saved so
        // the next start uses it.
        if(bookId==0) {
            int[] bookIdArray = AudioLink.getBookNumberArray(firstBibleCode);
            if (bookIdArray == null)
                bookId = testament < 2 ? 1 : 40;
            else
                bookId = bookIdArray[0];
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("book", bookId);
            editor.apply();
        }
        // The chapter defaults to 1. The constructor ends by building and loading that chapter.
        chapterId=preferences.getInt("chapter",1);
        selectChapter(mainActivity,bookId,chapterId);
    }

    /**
     * Returns the first row of the given bible whose verse id is strictly greater than verseId and
     * whose content is not blank. For ids 1, 2, 3 and verseId 2 it returns verse 3, and a verseId
     * of 0 returns the first readable verse.
     */
    static VerseInfo loopVerseList(String bibleCode, int verseId, List<VerseInfo> verseList){
        for(int i=0;i<verseList.size();i++) {
            VerseInfo verseInfo=verseList.get(i);
            if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode)
                    && verseInfo.verseId>verseId && verseInfo.content!=null && verseInfo.content.trim().length()>0)
                return verseInfo;
        }
        return null;
    }

    /**
     * Finds the verse after verseId in the given list. If none is left, repeat wraps to the first
     * verse of the same list. Otherwise the next chapter of this bible alone is loaded from the
     * database, and its first verse gets the book name and chapter number in front, for example
     * "Name 4. text". It returns null when the book and chapter are the last ones.
     */
    static VerseInfo getSpeakVerse(Context context, String bibleCode, int bookId, int chapterId, int verseId,
                                                  boolean repeat, List<VerseInfo> verseList) {
        VerseInfo verseInfo=loopVerseList(bibleCode, verseId, verseList);
        if(verseInfo==null){
            if(repeat) {
                verseInfo=loopVerseList(bibleCode, 0, verseList);
            }else{
                int[] book_chapter=getNextBookIdAndChapterId(context, BibleConfig.useBookNumber,
                        bibleCode,null,  bookId, chapterId);
                if(book_chapter!=null) {
                    verseInfo=loopVerseList(bibleCode, 0,
                            getVerseList(context, bibleCode, book_chapter[0], book_chapter[1]));
                    verseInfo.content=AudioLink.getBookNameByBookId(bibleCode, book_chapter[0])
                            +" "+book_chapter[1]+". " +verseInfo.content;
                }
            }
        }
        return verseInfo;
    }

    public static VerseInfo getNextSpeakVerse(Context context, String bibleCode, int bid,int cid,int verseId){
        SharedPreferences preferences=context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        boolean repeat=preferences.getBoolean("audio_repeat",false);
        // The in-memory verseList is used only when the request is for the chapter on screen. Any
        // other chapter is read from the database with getVerseList.
        VerseInfo verseInfo = bid==bookId && cid==chapterId ? getSpeakVerse(context,bibleCode, bid, chapterId, verseId,
                repeat, verseList) :
                getSpeakVerse(context,bibleCode, bid, cid, verseId,
                repeat, getVerseList(context, bibleCode, bid, cid));
        return verseInfo;
    }

    /**
     * Moves selectedIndex to the next readable row of the given bible and returns a copy of that
     * verse, cleaned up for speech. At the end of the list it resets to -1 and then either wraps
     * (repeat) or loads the next chapter with goNext. That rebuilds verseList before the second
     * scan, and returns null when neither yields a row.
     */
    public static VerseInfo getCurrentSpeakVerse(Activity activity, String bibleCode){
        boolean found=false;
        for(int i=selectedIndex+1;i<verseList.size();i++) {
            VerseInfo verseInfo=verseList.get(i);
            if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode) && verseInfo.content!=null && verseInfo.content.trim().length()>0){
                selectedIndex=i;
                found=true;
                break;
            }
        }
        if(!found){
            selectedIndex=-1;
            SharedPreferences preferences=activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
            boolean repeat=preferences.getBoolean("audio_repeat",false);
            // goNext runs buildChapter synchronously, so verseList already holds the new chapter
            // when the scan below starts. selectChapter also resets selectedIndex to -1.
            if(repeat || goNext(activity)){
                for(int i=selectedIndex+1;i<verseList.size();i++) {
                    VerseInfo verseInfo=verseList.get(i);
                    if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode) && verseInfo.content!=null && verseInfo.content.trim().length()>0){
                        selectedIndex=i;
                        found=true;
                        break;
                    }
                }
            }
        }
        if(found) {
            VerseInfo verseInfo = verseList.get(selectedIndex);
            // The speaking verse is scrolled into view before its text is cleaned up.
            scrollToVerse(activity,bibleCode, verseInfo.verseId);
            String content = verseInfo.verseId == 0 ?
                    (bibleCode.equalsIgnoreCase(firstBibleCode) ? firstBookName : secondBookName) + ". " + verseInfo.content
                    : verseInfo.content;
            content = content.replaceAll("'", "");//TTS ok
            content = content.replaceAll(":", " ");//TTS ok
            // Square-bracketed text is replaced by a space. The footnote blocks are then removed
            // before the general tag strip, because stripping tags first would leave the footnote
            // text in the sentence.
            content = content.replaceAll("\\[[^\\]]+\\]", " ");
            content = content.replaceAll("<f>.*?</f>", "");//delete the footnote
            content = content.replaceAll("<[^>]+>", "");//delete html tag
            // Example: He said: [a] <f>x</f>Go becomes "he said" followed by spaces and then "go".
            // The colon and the bracket turn into spaces, and the footnote is dropped.
            content = content.toLowerCase();
            // The cleaned text goes on a clone, so the verse kept in verseList keeps its HTML for
            // display, bookmarks and sharing.
            verseInfo = verseInfo.clone();
            verseInfo.content = content;
            return verseInfo;
        }else
            return null;
    }

    /**
     * Builds the page on the calling thread, then hands the UI update to the handler thread. It
     * returns false, changing nothing, when buildChapter yields null because the book name is
     * unknown or a needed database did not open.
     */
    public static boolean selectChapter(Context mainActivity, int bookId, int chapterId){
        String template=buildChapter(mainActivity, bookId, chapterId);
        if(template!=null) {
            selectedIndex=-1;
            VerseManager.bookId = bookId;
            VerseManager.chapterId = chapterId;
            // MyHandler invokes the method named by "action" with (Context, Bundle), so
            // "updateChapter" must keep that name and signature.
            Message m = myHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("book", bookId);
            b.putInt("chapter", chapterId);
            b.putString("action", "updateChapter");
            b.putString("template", template);
            m.setData(b);
            m.sendToTarget();

            // The history entry records the bible and verse of any pending scroll, so going back
            // later returns to the same verse. With no pending scroll the verse is 0.
            addViewHistory(mainActivity,needScrollBibleCode != null && needScrollBibleCode.length()!=0 ?
                    needScrollBibleCode:firstBibleCode, bookId, chapterId, needScrollVerseId);

            return true;
        }
        return false;
    }

    /**
     * View history is one preference string of entries "bibleCode#book#chapter#verse" joined by
     * "$". An entry that matches the end of the string is not added again. Before appending, the
     * list is cut to its last 30 entries, so 35 stored entries become 30 and then 31. commit
     * writes synchronously.
     */
    static void addViewHistory(Context context,String bibleCode,int bookId,int chapterId,int needScrollVerseId){
        String history=bibleCode + "#" + bookId + "#" + chapterId + "#" + needScrollVerseId;
        SharedPreferences preferences=context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String oldhis=preferences.getString("view_history", "");
        if(!oldhis.endsWith(history)) {
            String[] his = oldhis.split("\\$");
            if (his.length > 30)
                oldhis = TextUtils.join("$", Arrays.copyOfRange(his, his.length - 30, his.length));
            SharedPreferences.Editor editor = preferences.edit();
            if (oldhis.length() == 0) oldhis = history;
            else oldhis += "$" + history;
            editor.putString("view_history", oldhis);
            editor.commit();
        }
    }

    /**
     * Runs on the handler thread through the "updateChapter" message. The settings are applied
     * before the page loads, and the toolbar and audio panels are refreshed for the chapter
     * carried in the bundle.
     */
    void updateChapter(Context context,Bundle data){
        WebView webView=mainActivity.findViewById(R.id.verse_web_view);
        String content=data.getString("template");
        int bid=data.getInt("book");
        int cid=data.getInt("chapter");

        updateUISetting();
        // The asset base URL lets the template refer to its scripts and styles in assets/html by
        // relative path.
        webView.loadDataWithBaseURL("file:///android_asset/html/", content,"text/html", "UTF-8", null);

        updateToolbarTitle(bid,cid);
        updateDownloadButton();
    }

    /**
     * Reads one chapter of one bible straight from its database, headings included, without
     * touching the static page state. A query error is logged and the rows read so far are
     * returned. The database is always closed in finally.
     */
    public static List<VerseInfo> getVerseList(Context context, String bibleCode, int bid, int cid){
        SQLiteDatabase database=AudioLink.getDatabase(context, bibleCode);
        BookItem bookItem=AudioLink.bibleMap.get(bibleCode);
        String tablename=bookItem.getTableName(context);
        // The content column comes from the bible's own setting if it has one. Otherwise it comes
        // from the reflective getContentColumnName, and a null result falls back to "content".
        Object colresult=Util.invokeStaticMethod("getContentColumnName",AudioUtil.class,new Class[]{Context.class, String.class}, new Object[]{context, tablename});
        String colname=colresult!=null ? colresult.toString() : "content";
        String col=bookItem.getColumn();
        if(col==null || col.length()==0) col=colname;
        String ord=bookItem.getOrderBy();
        // Rows come in rowid order unless the bible names another order column.
        if(ord==null || ord.equalsIgnoreCase("")) ord="rowid";
        List<VerseInfo> list=new ArrayList<>();

        // The book is matched on book_number or on book_id, depending on the global book-number
        // mode.
        String sql = "select verse_id,"+col+" from "+tablename+" where "+(BibleConfig.useBookNumber ? "book_number" : "book_id" )+" = "+ bid +" and chapter_id = "+cid+" order by "+ord;

        try {
            Cursor cursor = database.rawQuery(sql, null);
            while (cursor!=null && cursor.moveToNext()) {
                int verseId = cursor.getInt(0);
                String content = cursor.getString(1);
                // convertVerse is an optional text hook; when it returns a value, that value
                // replaces the stored text.
                Object cresult=Util.invokeStaticMethod("convertVerse",AudioUtil.class,new Class[]{Context.class, String.class, String.class}, new Object[]{context, bibleCode, content});
                if(cresult!=null) content=(String)cresult;
                VerseInfo verseInfo = new VerseInfo(bid, cid, verseId, bibleCode);
                verseInfo.content = content;
                list.add(verseInfo);
            }
            DBUtil.closeCursor(cursor);
        } catch (Exception e) {
            Log.e("jalbeza","getVerseById "+bid+" "+cid,e);
        }finally{
            DBUtil.closeDatabase(database);
        }
        return list;
    }

    /**
     * Produces the full HTML page for a chapter and resets the static page state on the way. It
     * loads the bible codes, book names, bookmarks, notes, verse rows and comments, then fills the
     * asset template with theme colours. It returns null when the first bible has no name for the
     * book, or when a needed database cannot be opened.
     */
    public static String buildChapter(Context context, int bookId, int chapterId) {
        SharedPreferences preferences=context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

        firstBibleCode = preferences.getString("first_bible_code", null);
        secondBibleCode = preferences.getString("second_bible_code", null);
        firstBookName = AudioLink.getBookNameByBookId(firstBibleCode, bookId);
        if (firstBookName == null)
            return null;
        // Resetting to -1 makes the first audio progress update on the new page always highlight a
        // row.
        lastAudioVerseId=-1;lastAudioSecondVerseId=-1;
        maxVerseId=0;

        // verseList is rebuilt from scratch, so any row index kept from the previous page no
        // longer refers to the same verse.
        verseList.clear();
        audioTimeList.clear();
        audioTimeSecondList.clear();

        String content = new String(Util.readFileFromAssets(context, "html/template.html"));
        StringBuilder verseContent = new StringBuilder();
        SQLiteDatabase firstDB = null, secondDB = null, thirdDB = null;

        // The chapter is saved before the databases are opened, so it is kept even if the build
        // then fails and returns null.
        SharedPreferences.Editor editor=preferences.edit();
        editor.putInt("book",bookId);
        editor.putInt("chapter",chapterId);
        editor.commit();

        boolean isRTL=false;
        List<String> bibleCodeList=new ArrayList<>();
        bibleCodeList.add(firstBibleCode);
        // The page is laid out right-to-left if either the first or the second bible is
        // right-to-left.
        isRTL= AudioLink.getIsRTL(firstBibleCode);

        String titleBookName = firstBookName;

        if (secondBibleCode != null) {
            bibleCodeList.add(secondBibleCode);
            String[] bookNames=AudioLink.getBookNameArray(secondBibleCode);
            // The second name goes into the title only when the second bible has at least bookId
            // books. A second bible with 27 names and bookId 40 gives a title with only the first
            // name.
            if(bookNames==null || bookId>bookNames.length)
                titleBookName = firstBookName;
            else {
                secondBookName = AudioLink.getBookNameByBookId(secondBibleCode, bookId);
                titleBookName = (secondBookName != null && !"".equals(secondBookName)) ? firstBookName + "(" + secondBookName + ")" : firstBookName;
            }

            if(!isRTL)
                isRTL= AudioLink.getIsRTL(secondBibleCode);
        }

        // For example "Name(Other) 3" when both names are known.
        String title = titleBookName + " " + chapterId;
        verseContent.append("<h3 class='title'>" +title + "</h3>");

        // Bookmarks and notes are loaded only for the first and second bibles, so rows of a third
        // bible never get their classes.
        List<BookmarksActivity.BookmarkInfo> blist=BookmarksActivity.getBookmarkList(context, bookId, chapterId, bibleCodeList);
        List<NotesActivity.NoteInfo> notelist=NotesActivity.getNoteList(context, bookId, chapterId, bibleCodeList);

        String thirdBibleCode = preferences.getString("third_bible_code", null);

        // Each comment goes into the template's #comment# slot as a paragraph whose m attribute is
        // bibleCode_marker.
        StringBuilder formatVerseContent = new StringBuilder();//save the comments of the bibles
        try {
            firstDB = AudioLink.getDatabase(context,firstBibleCode);
            secondDB = AudioLink.getDatabase(context,secondBibleCode);
            thirdDB = AudioLink.getDatabase(context,thirdBibleCode);

            // Building goes ahead when the first database opened and, if a second bible is chosen,
            // the second one opened too. The third database may be missing.
            if (!(firstDB == null || (secondBibleCode != null && secondDB == null))) {//可以同时显示两本书
                buildBilingualVerse(context, bookId,chapterId,verseContent,firstBibleCode,secondBibleCode,thirdBibleCode,firstDB,secondDB,thirdDB,blist,notelist);

                List<CommentInfo> comment_list = AudioLink.getCommentList(context, firstDB, firstBibleCode, bookId, chapterId);
                for(int i=0;comment_list!=null && i<comment_list.size();i++) {
                    CommentInfo commentInfo = comment_list.get(i);
                    formatVerseContent.append("<p m='" + firstBibleCode + "_" + commentInfo.marker + "'>" + commentInfo.content + "</p>");
                }
                if(secondBibleCode!=null) {
                    comment_list = AudioLink.getCommentList(context, secondDB, secondBibleCode, bookId, chapterId);  //fetch the notes for the second bible version
                    for(int i=0;comment_list!=null && i<comment_list.size();i++) {
                        CommentInfo commentInfo = comment_list.get(i);
                        formatVerseContent.append("<p m='" + secondBibleCode + "_" + commentInfo.marker + "'>" + commentInfo.content + "</p>");
                    }
                }
            } else {
                // A missing database is reported as an "onAudioError" local broadcast carrying the
                // choose-a-bible tip. Returning null leaves the current page as it is.
                Intent intent = new Intent();
                intent.setAction("com.jalbeza.audio");
                intent.putExtra("status", "onAudioError");
                String errorMessage = context.getResources().getString(R.string.select_bible_tips);
                intent.putExtra("errorMessage", errorMessage);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                return null;
            }
        } catch (Exception e) {
            // Any other failure is only logged. The page is then built from whatever rows were
            // appended before the error.
            Log.e("jalbeza", "bc1:" + firstBibleCode + " bc2:" + secondBibleCode+" bc3:" + thirdBibleCode + " book:" + bookId + " chapter:" + chapterId, e);
        }finally{
            DBUtil.closeDatabase(firstDB,secondDB,thirdDB);
        }

        int theme = ColorMap.getInstance(context).getAppThemeResource();
        boolean isLightTheme = theme == R.style.AppTheme_Light;
        // The light theme gets dark text on its background image, and the other themes get light
        // text on a transparent background.
        String title_color = isLightTheme ? "red" : "white";
        String first_color = isLightTheme ? "black" : "white";
        String second_color = isLightTheme ? "#0E628C" : "#ccffff";
        String story_color = isLightTheme ? "black" : "white";
        String verse_number_color = isLightTheme ? "blue" : "#ffcccc";

        // The verse font size is fixed here, while the WebView default font size is set separately
        // in updateUISetting.
        String page= content.replace("#title_color#", title_color)
                .replace("#first_color#", first_color)
                .replace("#second_color#", second_color)
                .replace("#story_color#", story_color)
                .replace("#verse_number_color#", verse_number_color)
                .replace("#content#", verseContent.toString())
                .replace("#contentfontsize#","1.2em")
                .replace("#comment#", formatVerseContent.toString());
        // The dir placeholder is always replaced, with an empty string when the page is not
        // right-to-left.
        if(isRTL)
            page=page.replace("#dir#","lang=\"ar\" xml:lang=\"ar\" dir=\"rtl\"");
        else
            page=page.replace("#dir#","");
        return page;
    }

    /**
     * For each shown bible it caches the audio info in audioUrlMap, loads verse timings and opens
     * a cursor. It then interleaves the rows so that each round emits one verse from each bible in
     * turn. For example, first rows heading, 1, 2 and second rows 1, 2 produce heading, F1, S1,
     * F2, S2. Rows are appended to verseContent and, through buildVerse, to verseList.
     */
    static void buildBilingualVerse(Context context, Integer bookId,Integer chapterId,StringBuilder verseContent,
                                    String firstBibleCode,String secondBibleCode,String thirdBibleCode,
                                    SQLiteDatabase firstDB,SQLiteDatabase secondDB, SQLiteDatabase thirdDB,
                                    List<BookmarksActivity.BookmarkInfo> blist,List<NotesActivity.NoteInfo> notelist){
        SharedPreferences preferences=context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        Cursor firstCursor=null,secondCursor=null,thirdCursor=null;
        Map<Integer,Float[]> firstTimeMap=null,secondTimeMap = null,thirdTimeMap = null;
        String firstAudioUrlKey=String.join("_",firstBibleCode,String.valueOf(bookId),String.valueOf(chapterId));
        AudioInfo firstAudioInfo= getAudioUrl(context,bookId,chapterId,firstBibleCode);//fetch audio info for 1st bible
        audioUrlMap.put(firstAudioUrlKey,firstAudioInfo);
        boolean firstBibleNotHasAudio= firstAudioInfo ==null;

        // The saved audio source code for this bible chooses which timing data is loaded.
        String audioType = preferences.getString("audio_type_"+firstBibleCode,null);
        BookItem bookItem=AudioLink.bibleMap.get(firstBibleCode);
        boolean isShowDict=bookItem.isHasDict();
        firstTimeMap=AudioLink.getAudioTimeMap(context, firstBibleCode,audioType,bookId,chapterId);

        String orderby = bookItem.getOrderBy();
        if(orderby==null || orderby.equalsIgnoreCase("")) orderby="rowid";
        String tablename=bookItem.getTableName(context);
        Object colresult=Util.invokeStaticMethod("getContentColumnName",AudioUtil.class,new Class[]{Context.class, String.class}, new Object[]{context, tablename});
        String colname=colresult!=null ? colresult.toString() : "content";
        String col=bookItem.getColumn();
        if(col==null || col.length()==0) col=colname;
        String sql_first = "select verse_id,"+col+" from "+tablename+" where "+(BibleConfig.useBookNumber ? "book_number" : "book_id" )+"= "+bookId+" and chapter_id = "
                + chapterId + " order by " + orderby;
        firstCursor=firstDB.rawQuery(sql_first, null);

        boolean secondBibleNotHasAudio=false,isShowSecondDict=false;

        if(secondBibleCode!=null){//second bible
            String secondAudioUrlKey=String.join("_",secondBibleCode,String.valueOf(bookId),String.valueOf(chapterId));
            AudioInfo secondAudioInfo= getAudioUrl(context,bookId,chapterId,secondBibleCode);//fetch audio info for 2nd bible
            audioUrlMap.put(secondAudioUrlKey,secondAudioInfo);
            secondBibleNotHasAudio= secondAudioInfo ==null;

            BookItem secondBookItem=AudioLink.bibleMap.get(secondBibleCode);
            isShowSecondDict=secondBookItem.isHasDict();
            String secondCol=secondBookItem.getColumn();
            // The second bible's column falls back directly to "content", without the reflective
            // column lookup used for the first.
            if(secondCol==null || secondCol.length()==0) secondCol="content";
            String secondOrderBy = secondBookItem.getOrderBy();
            if(secondOrderBy==null || secondOrderBy.equalsIgnoreCase("")) secondOrderBy="rowid";
            String secondTableName=secondBookItem.getTableName(context);
            String second_audio_type = preferences.getString("audio_type_"+secondBibleCode,null);
            secondTimeMap=AudioLink.getAudioTimeMap(context, secondBibleCode, second_audio_type,bookId,chapterId);
            String sql_second = "select verse_id,"+secondCol+" from "+secondTableName+" where "+(BibleConfig.useBookNumber ? "book_number" : "book_id" )+"= "+bookId+" and chapter_id = " + chapterId + " order by " + secondOrderBy;
            if(secondDB==null){
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("second_bible_code");
                editor.commit();
            }else
                secondCursor=secondDB.rawQuery(sql_second, null);
        }
        boolean thirdBibleNotHasAudio=false,isShowThirdDict=false;
        // A third bible whose database cannot be opened is taken out of the preferences, so later
        // builds show only two.
        if(thirdBibleCode!=null && thirdDB==null)
            preferences.edit().remove("third_bible_code").commit();
        else if(thirdBibleCode!=null){//third bible
            String thirdAudioUrlKey=String.join("_",thirdBibleCode,String.valueOf(bookId),String.valueOf(chapterId));
            AudioInfo thirdAudioInfo= getAudioUrl(context,bookId,chapterId,thirdBibleCode);//fetch audio info for 3rd bible
            audioUrlMap.put(thirdAudioUrlKey,thirdAudioInfo);
            thirdBibleNotHasAudio= thirdAudioInfo ==null;

            BookItem thirdBookItem=AudioLink.bibleMap.get(thirdBibleCode);
            isShowThirdDict=thirdBookItem.isHasDict();
            String thirdTableName=thirdBookItem.getTableName(context);
            // The third bible always reads the content column in verse_id order.
            String sql_third = "select verse_id,content from "+thirdTableName+" where "+(BibleConfig.useBookNumber ? "book_number" : "book_id" )+"= "+bookId+" and chapter_id = " + chapterId + " order by verse_id";
            thirdCursor=thirdDB.rawQuery(sql_third, null);
        }

        // one verse of each bible per round, until no cursor yields a row
        boolean hasNext;
        do {
            hasNext=false;
            StringBuilder firstVerseContent = new StringBuilder();
            // Heading rows make buildVerse return false and are collected in this verse's buffer.
            // The loop stops after the first real verse, so headings are written together with the
            // verse after them. A heading with no later verse in its cursor never reaches the
            // page.
            while (firstCursor!=null && firstCursor.moveToNext()) {
                hasNext=true;
                if(buildVerse(context,firstCursor,bookId,chapterId,"First",firstTimeMap,audioTimeList,firstBibleCode,
                        blist,notelist,verseContent,firstVerseContent,firstBibleNotHasAudio,isShowDict)){
                    break;
                }
            }

            StringBuilder secondVerseContent = new StringBuilder();
            while (secondCursor!=null && secondCursor.moveToNext()) {
                hasNext=true;
                if(buildVerse(context,secondCursor,bookId,chapterId,"Second",secondTimeMap,audioTimeSecondList,secondBibleCode,
                        blist,notelist,verseContent,secondVerseContent,secondBibleNotHasAudio,isShowSecondDict)){
                    break;
                }
            }

            StringBuilder thirdVerseContent = new StringBuilder();
            while (thirdCursor!=null && thirdCursor.moveToNext()) {
                hasNext=true;
                if(buildVerse(context,thirdCursor,bookId,chapterId,"Third",thirdTimeMap,audioTimeThirdList,thirdBibleCode,
                        blist,notelist,verseContent,thirdVerseContent,thirdBibleNotHasAudio,isShowThirdDict)){
                    break;
                }
            }
        } while (hasNext);

        // Closed only after all cursors are exhausted. The databases themselves are closed by the
        // caller.
        DBUtil.closeCursor(firstCursor,secondCursor,thirdCursor);
    }

    // returns true when a verse was appended, false for a heading row
    static boolean buildVerse(Context context,Cursor cursor,int bookId,int chapterId,String style,Map<Integer,Float[]> timeMap,
                              List<TimingInfo> audioTimeList,String bibleCode,List<BookmarksActivity.BookmarkInfo> blist,List<NotesActivity.NoteInfo> notelist,
                              StringBuilder verseContent,StringBuilder oneVerseContent,boolean bibleNotHasAudio,boolean isShowDict){
        int verseId = cursor.getInt(0);
        String content = cursor.getString(1);

        Object cresult=Util.invokeStaticMethod("convertVerse",AudioUtil.class,new Class[]{Context.class, String.class, String.class}, new Object[]{context, bibleCode, content});
        if(cresult!=null) content=(String)cresult;

        if(verseId>0){
            // maxVerseId is later passed to the audio settings panel as the chapter's verse count.
            if(verseId>maxVerseId)
                maxVerseId =verseId;

            if(timeMap!=null) {
                Float[] times = timeMap.get(verseId);
                float start = 0f, end = 0f;
                if (times != null) {
                    start = times[0];
                    end = times[1];
                }
                audioTimeList.add(new TimingInfo(verseId, start, end));
            }
            VerseInfo verseInfo = new VerseInfo(bookId, chapterId, verseId, bibleCode);
            String verseContentClass="";
            List<String> verseContentClassList=new ArrayList<>();
            // Only the first matching bookmark counts, giving a class such as bookmark_2 for
            // colour 2.
            for(int k = 0; k < blist.size(); k++) {
                BookmarksActivity.BookmarkInfo binfo=blist.get(k);
                if (binfo.verseId ==verseId && binfo.bibleCode.equals(bibleCode)){
                    verseContentClassList.add("bookmark_"+binfo.color);
                    break;
                }
            }
            for(int k = 0; k < notelist.size(); k++) {
                NotesActivity.NoteInfo ninfo=notelist.get(k);
                // A note underlines the verse, and its text is kept on the VerseInfo so the editor
                // can show it again.
                if (ninfo.verseId ==verseId && ninfo.bibleCode.equals(bibleCode)) {
                    verseContentClassList.add("underline");
                    verseInfo.noteContent = ninfo.content;
                    break;
                }
            }
            if(timeMap!=null || bibleNotHasAudio)
                verseContentClassList.add("sync");
            if(isShowDict)
                verseContentClassList.add("dict");
            // Example: a bookmarked second-bible verse with timing gets class='bookmark_2 sync
            // second'. A first-bible verse gets no style class.
            if(!style.equalsIgnoreCase("first")){
                verseContentClassList.add(style.toLowerCase());
            }
            if(verseContentClassList.size()>0)
                verseContentClass=" class='"+ TextUtils.join(" ",verseContentClassList)+"'";
            oneVerseContent.append("<p" + verseContentClass + " bc='" + bibleCode + "'><span>" + verseId + "</span>&nbsp;");
            oneVerseContent.append(content);
            oneVerseContent.append("</p>");
            verseContent.append(oneVerseContent.toString());
            verseInfo.content = content;
            verseList.add(verseInfo);
            return true;
        }else{
            oneVerseContent.append("<h4>" + content + "</h4>");
        }
        return false;
    }

    /**
     * Sets the title from the first bible's abbreviations, or its full names when there are none.
     * In book-number mode the position of bid in the number array picks the name; otherwise the
     * name at index bid-1 is used. The subtitle shows the second bible's book, or nothing.
     */
    void updateToolbarTitle(Integer bid,Integer cid){
        Toolbar toolbar=mainActivity.findViewById(R.id.toolBar);
        String[] bookNames=AudioLink.getBookNameAbbrArray(firstBibleCode);
        if(bookNames==null)
            bookNames=AudioLink.getBookNameArray(firstBibleCode);
        if(BibleConfig.useBookNumber){
            int[] bookIdArray=AudioLink.getBookNumberArray(firstBibleCode);
            for(int i=0;i<bookIdArray.length;i++){
                if(bookIdArray[i]==bid){
                    toolbar.setTitle(bookNames[i]+" "+cid);
                    break;
                }
            }
        }else
            toolbar.setTitle(bookNames[bid-1]+" "+cid);

        if(secondBibleCode==null)
            toolbar.setSubtitle(null);
        else{
            String[] secondBookNames=AudioLink.getBookNameArray(secondBibleCode);
            if(BibleConfig.useBookNumber){
                Map bookMap=AudioLink.getBibleBookMap(secondBibleCode,bid);
                if(bookMap!=null)
                    toolbar.setSubtitle((String)bookMap.get("abbr")+" "+cid);
            }else if(bid<=secondBookNames.length)
                toolbar.setSubtitle(secondBookNames[bid-1]);
            else
                toolbar.setSubtitle(null);
        }
    }

    /**
     * With two bibles it returns the 1-based position of the row in the interleaved verseList, for
     * example 4 for the second bible's verse 2 in F1, S1, F2, S2, and 0 when absent. With one
     * bible the verse id itself is returned.
     */
    public int getIndexByVerse(String bibleCode,int verseId){
        if (secondBibleCode != null) {
            for (int i = 0; i < verseList.size(); i++) {
                VerseInfo verseInfo = verseList.get(i);
                if (bibleCode.equals(verseInfo.bibleCode) && verseId == verseInfo.verseId) {
                    return i + 1;
                }
            }
            return 0;
        }
        return verseId;
    }

    /**
     * Rebuilds the current chapter. A failure is reported with the bible codes and chapter, and
     * the page stays as it was.
     */
    public void reloadVerse(Context context) {
        try {
            selectChapter(context,bookId,chapterId);
        } catch (Exception e) {
            String msg="first:"+firstBibleCode+" second:"+secondBibleCode+" bid:"+bookId+" cid:"+chapterId;
            HttpUtil.reportException(mainActivity, msg,e);
            Log.e("jalbeza", msg,e);
        }
    }

    /**
     * msec is the playback position. The first bible uses audioTimeList and any other code uses
     * the second list. The entry whose [start, end) range in milliseconds holds msec picks the
     * verse, and an end before start is treated as start plus 999 seconds. For example, start
     * 12.5, end 20 and msec 15000 give that entry's verse.
     */
    public void processAudioProgress(int msec,String bibleCode){
        List<TimingInfo> infoList=bibleCode.equalsIgnoreCase(firstBibleCode) ? audioTimeList:audioTimeSecondList;
        int lastVerseId=bibleCode.equalsIgnoreCase(firstBibleCode) ? lastAudioVerseId:lastAudioSecondVerseId;
        if(infoList.size()==0) return;
        int startVerseId=-1;
        for (int i = 0; i < infoList.size(); i++) {
            TimingInfo timingInfo = infoList.get(i);
            float start = timingInfo.start;
            float end = timingInfo.end;
            if(end<start) end=start+999;
            if (msec >= (start*1000) && msec < (end*1000) ) {
                startVerseId = timingInfo.verseId;
                break;
            }
        }
        // Nothing happens when no entry matches, or when the verse is the one already highlighted,
        // so repeated progress ticks inside one verse do not scroll again.
        if (startVerseId < 0 || startVerseId == lastVerseId) return;
        int find = -1;
        for(int k = 0; k< verseList.size(); k++) {
            VerseInfo verseInfo=verseList.get(k);
            if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode) && verseInfo.verseId == startVerseId) {
                find = k + 1;
                break;
            }
        }
        // find is 1-based, hence the scroll to find - 1.
        if (find >= 0 && find <= verseList.size()) {
            scrollToRow(find - 1);
            if(bibleCode.equalsIgnoreCase(firstBibleCode))
                lastAudioVerseId=startVerseId;
            else
                lastAudioSecondVerseId=startVerseId;
        }
    }

    public void scrollToRow(int start){
      WebView webView=mainActivity.findViewById(R.id.verse_web_view);
      Util.executeJavascript(webView, "javascript:scrollToRow("+ start +")");
    }

    /**
     * Sets selectedIndex to the row for this bible and verse, then posts the scroll through the
     * handler. With no match, selectedIndex keeps its old value and that row is scrolled to
     * instead.
     */
    public static void scrollToVerse(Context context,String bibleCode, int verseId){
        for(int i=0;i<verseList.size();i++) {
            VerseInfo verseInfo=verseList.get(i);
            if(verseInfo.verseId==verseId && verseInfo.bibleCode.equalsIgnoreCase(bibleCode)) {
                selectedIndex=i;
                break;
            }
        }
        Message m = myHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("action", "makeScrollToRow");
        b.putInt("rowIndex", selectedIndex);
        m.setData(b);
        m.sendToTarget();
    }

    /**
     * Reflective target of the "makeScrollToRow" message. It must keep the (Context, Bundle)
     * signature.
     */
    void makeScrollToRow(Context context,Bundle bundle) {
        int find=bundle.getInt("rowIndex");
        scrollToRow(find);
    }

    /**
     * Marks the row that openEdit last opened and stores the saved note text, so reopening the
     * editor shows it.
     */
    public void afterSaveNote(Intent data){
        //update view:
        WebView webView=mainActivity.findViewById(R.id.verse_web_view);
        String javaScript="javascript:setNoteImage("+lastNoteIndex+")";
        Util.executeJavascript(webView, javaScript);

        verseList.get(lastNoteIndex).noteContent=data.getStringExtra("content");
    }

    @JavascriptInterface
    public void onSwipeLeft() {
        // JavaScript interface calls arrive off the UI thread, so chapter changes are moved onto
        // it.
        mainActivity.runOnUiThread(() -> goPrevious(mainActivity));
    }

    @JavascriptInterface
    public void onSwipeRight() {
        mainActivity.runOnUiThread(() -> goNext(mainActivity));
    }

    /**
     * Shows a message at the first chapter; otherwise loads the previous chapter, taking both
     * shown bibles into account.
     */
    public static void goPrevious(Activity activity) {
        int[] bc=getPreviousBookIdAndChapterId(activity,BibleConfig.useBookNumber,firstBibleCode,secondBibleCode,
                bookId,chapterId);
        if(bc==null)
            Snackbar.make(Util.getActivityRootView(activity), R.string.no_previous_chapter, Snackbar.LENGTH_SHORT).show();
        else
            selectChapter(activity,bc[0],bc[1]);
    }

    /**
     * Returns whether another chapter was loaded. getCurrentSpeakVerse uses this to decide whether
     * to keep speaking.
     */
    public static boolean goNext(Activity activity) {
        int[] bc=getNextBookIdAndChapterId(activity,BibleConfig.useBookNumber,firstBibleCode,secondBibleCode,
                bookId,chapterId);
        if (bc != null)
            selectChapter(activity,bc[0],bc[1]);
        else
            Snackbar.make(Util.getActivityRootView(activity), R.string.no_next_chapter,Snackbar.LENGTH_SHORT).show();
        return bc!=null;
    }

    /**
     * rowIndex is a verseList position. The colour is taken between the first "_" and the first
     * "." of the value, so bookmark_3.png gives "3". The book name uses the current static bookId.
     */
    @JavascriptInterface
    public void clickBookmark(String rowIndex,String selected,String color){
        int vindex=Integer.parseInt(rowIndex);
        boolean add_bookmark="true".equalsIgnoreCase(selected);
        VerseInfo verseInfo=verseList.get(vindex);
        String bookname=AudioLink.getBookNameByBookId(verseInfo.bibleCode,bookId);
        String text=verseInfo.content;
        String colorvalue=color.substring(color.indexOf("_")+1,color.indexOf("."));
        BookmarksActivity.bookmark(mainActivity,bookname,text,bookId,chapterId,verseInfo.verseId,verseInfo.bibleCode,add_bookmark,colorvalue);
    }

    /**
     * Without a saved user name the login screen opens first and the row index is kept for the
     * result callback. Otherwise the editor opens at once.
     */
    @JavascriptInterface
    public void clickEdit(String rowIndex){
        SharedPreferences preferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String username = preferences.getString("User", null);//there is no username defined
        if (username == null) {
            Intent intent=new Intent(mainActivity, LoginActivity.class);
            this.lastRowIndexString=rowIndex;
            loginLauncher.launch(intent);
        } else {
            openEdit(rowIndex);
        }
    }

    /**
     * The editor starts with the existing note, or with a reference such as "Name 3:16" when the
     * verse has none.
     */
    void openEdit(String rowIndex){
        int vindex=Integer.parseInt(rowIndex);
        lastNoteIndex =vindex;
        VerseInfo verseInfo=verseList.get(vindex);

        String bookName = AudioLink.getBookNameByBookId(verseInfo.bibleCode, bookId);
        String message = verseInfo.noteContent == null ? bookName + " " + chapterId + ":" + verseInfo.verseId : verseInfo.noteContent;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotesActivity.showEditNoteDialog(mainActivity, bookId, chapterId, verseInfo.verseId,
                        verseInfo.bibleCode, bookName, message);
            }
        });

    }

    /**
     * Shares plain text, "Name 3:16" then a line break and the verse with HTML tags stripped,
     * through the system chooser.
     */
    @JavascriptInterface
    public void clickShare(String rowIndex){
        int vindex=Integer.parseInt(rowIndex);
        VerseInfo verseInfo=verseList.get(vindex);
        String bookName=AudioLink.getBookNameByBookId(verseInfo.bibleCode, bookId);

        String purecontent=verseInfo.content.replaceAll("<[^>]+>","");
        String shortContent = bookName + " " + chapterId + ":" + verseInfo.verseId + " \n" + purecontent;
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shortContent);
        sharingIntent.setType("text/plain");
        String title = mainActivity.getResources().getString(R.string.share_verse) + ":" + bookName
                + " " + chapterId + ":" + verseInfo.verseId;
        mainActivity.startActivity(Intent.createChooser(sharingIntent, title));
    }

    @JavascriptInterface
    public void clickStrong(String strongcode,String bibleCode) {
        // The Strong's lookup is done entirely by the reflective openStrongItem method.
        Util.invokeStaticMethod("openStrongItem",AudioUtil.class,new Class[]{Activity.class, String.class, String.class}, new Object[]{mainActivity,strongcode,bibleCode});
    }

    /**
     * Parses a reference such as "B:43 3:16" into book 43, chapter 3, verse 16. Outside
     * book-number mode the book number is converted to a book id. A non-positive id is ignored.
     * The verse becomes the pending scroll before the chapter loads, and a failed load shows an
     * error message.
     */
    @JavascriptInterface
    public void clickReference(String bibleVerseId,String bibleCode) {
        String regex = "B:(\\d+)\\s(\\d+):(\\d+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(bibleVerseId);
        if (matcher.find()) {
            int bid=Integer.parseInt(matcher.group(1)),cid=Integer.parseInt(matcher.group(2)),vid=Integer.parseInt(matcher.group(3));
            if(!BibleConfig.useBookNumber)
                bid=AudioLink.bookNumberToBookId(bid);
            if(bid>0) {
                needScrollBibleCode = bibleCode;
                needScrollVerseId=vid;
                if(!selectChapter(mainActivity,bid,cid)){
                    Snackbar.make(Util.getActivityRootView(mainActivity), R.string.go_chapter_error, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Walks the view history from newest to oldest, dropping entries for the chapter of the tapped
     * row, and opens the first entry for another chapter. The entries it popped are removed from
     * history before selectChapter appends the new one. For example, A#1#1#0$A#1#2#0 viewed from
     * chapter 2 becomes A#1#1#0. A malformed entry, as produced by empty history, shows the
     * no-previous-chapter message.
     */
    @JavascriptInterface
    public void clickChapterBack(String rowIndex){
        int vindex=Integer.parseInt(rowIndex);
        VerseInfo currentInfo=verseList.get(vindex);
        SharedPreferences preferences=mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String view_history=preferences.getString("view_history","");
        String[] his=view_history.split("\\$");
        Stack<String> stack=new Stack<>();
        for(int i=0;i<his.length;i++){
            stack.push(his[i]);
        }
        do{
            String s=stack.pop();
            if(s==null) return;
            if(!s.matches("\\S+#\\d+#\\d+#\\d+")) {
                Snackbar.make(Util.getActivityRootView(mainActivity), R.string.no_previous_chapter, Snackbar.LENGTH_SHORT).show();
                return;
            }
            String[] vinfolist=s.split("#");
            String bibleCode=vinfolist[0];
            int bid=Integer.parseInt(vinfolist[1]);
            int cid=Integer.parseInt(vinfolist[2]);
            int vid=Integer.parseInt(vinfolist[3]);
            // Only book and chapter are compared, so entries for another bible in the same chapter
            // are skipped too.
            if(currentInfo.bookId!=bid || currentInfo.chapterId!=cid) {
                needScrollBibleCode = bibleCode;
                needScrollVerseId=vid;
                SharedPreferences.Editor editor=preferences.edit();
                his=Arrays.copyOfRange(his,0,his.length-2);
                view_history= TextUtils.join("$",stack);
                editor.putString("view_history",view_history);
                editor.commit();
                Log.e("jalbeza", "view_history:"+view_history);

                selectChapter(mainActivity,bid,cid);
                return;
            }
        }while(stack.size()!=0);
        // Reached when every entry points at the current chapter.
        Snackbar.make(mainActivity.findViewById(R.id.main_layout), R.string.no_previous_chapter, Snackbar.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void clickPlayRepeat(String rowIndex){
        playFromVerse(rowIndex, AudioPlayer.REPEAT_MODE_VERSE);
    }

    @JavascriptInterface
    public void clickPlay(String rowIndex){
        playFromVerse(rowIndex, AudioPlayer.REPEAT_MODE_DEFAULT);
    }

    /**
     * rowIndex is a verseList position. repeatMode is handed to the bible's audio panel as it is.
     */
    void playFromVerse(String rowIndex,int repeatMode){
        int vindex=Integer.parseInt(rowIndex);
        VerseInfo verseInfo=verseList.get(vindex);
        BookItem bookItem=AudioLink.bibleMap.get(verseInfo.bibleCode);

        // A bible without an audio array is spoken with text-to-speech. Otherwise the bible's
        // audio panel plays, with the default repeat mode for play and verse repeat for repeat.
        if(bookItem != null && bookItem.getAudioArray()==null) {//use tts
            String content = SpeakPlayService.convertVerseContent(verseInfo.content);
            speakFromVerse(verseInfo.bibleCode, verseInfo.bookId, verseInfo.chapterId, verseInfo.verseId, content);
        }else {
            AudioPlayer audioPlayer = AudioPlayer.getInstance();
            // paramMap holds the chapter the player last played. Playback stops when that differs
            // from the chapter on screen, so old audio does not continue under the new page.
            int bid=(Integer) AudioPlayer.paramMap.get("bookId");
            int cid=(Integer) AudioPlayer.paramMap.get("chapterId");
            if(bid!=bookId || cid!=chapterId)
                audioPlayer.stop();//chapter change will stop the play audio
            if (audioPlayer.playerStatus==AudioPlayer.STATUS_PLAYING) audioPlayer.pause();//如果在播放就先暂停播放
            // The panel is found by the audio_view_<bibleCode> tag set in updateAudioPanel.
            AudioView audioView = mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + verseInfo.bibleCode);
            audioView.startPlayAudio(repeatMode);
        }
    }

    /**
     * Called before text-to-speech starts, so real audio and speech never play at the same time.
     */
    void stopAudioPlay(){
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        // Pauses when audio is playing or preparing, then returns the playing bible's panel to its
        // play icon.
        if (audioPlayer.isPlaying() || audioPlayer.playerStatus==AudioPlayer.STATUS_PREPARE) {
            audioPlayer.pause();
            String bibleCode=(String)AudioPlayer.paramMap.get("bibleCode");
            AudioView audioView=mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + bibleCode);
            if(audioView!=null) {
                AudioButton audioPlay = audioView.findViewById(R.id.audioPlay);
                audioPlay.showPlay();
            }
        }
    }

    /**
     * Asks SpeakPlayService to speak the given text. The bible, book, chapter and verse go along
     * so the service can continue from there, and the package name serves as the utterance id.
     */
    void speakFromVerse(String bibleCode, int bookId,int chapterId, int verseId, String content){
        Intent i = new Intent(mainActivity, SpeakPlayService.class);
        i.setAction("speak");
        i.putExtra("verse", content);
        i.putExtra("bibleCode",bibleCode);
        i.putExtra("bookId",bookId);
        i.putExtra("chapterId",chapterId);
        i.putExtra("verseId", verseId);
        i.putExtra("utteranceId",mainActivity.getPackageName());
        mainActivity.startService(i);
    }

    /**
     * Out-of-range rows are ignored. selectedIndex is set one before the row because
     * getCurrentSpeakVerse searches from selectedIndex + 1, so the next spoken verse is this one.
     * Recording the verse as last highlighted keeps audio progress from scrolling back to it.
     */
    @JavascriptInterface
    public void selectRow(int rowIndex,String text) {
        if (rowIndex < 0 || rowIndex > verseList.size()-1) return;
        selectedIndex=rowIndex-1;
        VerseInfo verseInfo=verseList.get(rowIndex);
        if(text!=null && text.length()>0){
            // A selected word is passed to the reflective onClickWord hook along with its verse.
            Util.invokeStaticMethod("onClickWord",AudioUtil.class,new Class[]{Context.class, String.class,Integer.class, Integer.class,Integer.class, String.class}, new Object[]{mainActivity,verseInfo.bibleCode,verseInfo.bookId,verseInfo.chapterId,verseInfo.verseId,text});
        }
        List<TimingInfo> infoList=verseInfo.bibleCode.equalsIgnoreCase(firstBibleCode) ? audioTimeList:audioTimeSecondList;
        if(verseInfo.bibleCode.equalsIgnoreCase(firstBibleCode))
            lastAudioVerseId=verseInfo.verseId;
        else
            lastAudioSecondVerseId=verseInfo.verseId;
        // Verse ids above the number of timing entries, including any verse when the list is
        // empty, have no play window to set.
        if(verseInfo.verseId > infoList.size()) return;

        if(infoList.size()>0){
            for(int i=0;i<infoList.size();i++) {
                TimingInfo timingInfo=infoList.get(i);
                if(timingInfo.verseId==verseInfo.verseId){
                    float start=timingInfo.start;
                    AudioView audioView=mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + verseInfo.bibleCode);
                    // Seconds become milliseconds, so a start of 12.5 gives 12500. This limits the
                    // panel's next playback to this verse.
                    audioView.verseStartPlayTime=(int)(start*1000.0);
                    audioView.verseEndPlayTime=(int)(timingInfo.end*1000.0);
                    break;
                }
            }
        }
    }

    public void updateUISetting(){
        SharedPreferences preferences = mainActivity.getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // Font sizes outside 10 to 50 are ignored and the WebView keeps its current default.
        int fontsize = preferences.getInt("font_size", 18);
        NestedScrollWebView webView = mainActivity.findViewById(R.id.verse_web_view);
        if (fontsize >= 10 && fontsize <= 50)
            webView.getSettings().setDefaultFontSize(fontsize);

        webView.toolbarScroll = preferences.getBoolean("toolbar_scroll",true);
        updateVerseBackground(webView);
    }

    /**
     * The saved background index is 0-based, so index 0 selects drawable background1. The light
     * theme tiles it in both directions; other themes get a transparent background.
     */
    void updateVerseBackground(NestedScrollWebView webView) {
        SharedPreferences preferences = mainActivity.getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int resId = preferences.getInt("background", 0);
        int bgid = mainActivity.getResources().getIdentifier("background"+(resId+1), "drawable", mainActivity.getPackageName());
        int theme = ColorMap.getInstance(mainActivity).getAppThemeResource();
        Bitmap bmp=null;
        boolean isLightTheme = theme == R.style.AppTheme_Light;
        BitmapDrawable bm=null;
        if (isLightTheme) {
            bmp = BitmapFactory.decodeResource(mainActivity.getResources(), bgid);
            bm = new BitmapDrawable(mainActivity.getResources(), bmp);
            bm.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            webView.setBackground(bm);
        } else{
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Keeps the audio layout in step with the page: a panel at index 0 for the first bible, and
     * panels at 1 and 2 for the second and third when shown. It also creates the single
     * AudioSettingView on first use and gives it this chapter's verse count.
     */
    public void updateDownloadButton(){
        updateAudioPanel(mainActivity,bookId,chapterId,firstBibleCode,0);

        ViewGroup audioLayout = mainActivity.findViewById(R.id.audioLayout);
        if(secondBibleCode!=null) {
            updateAudioPanel(mainActivity, bookId, chapterId, secondBibleCode, 1);

            SharedPreferences preferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
            String third_bible_code=preferences.getString("third_bible_code",null);
            if(third_bible_code==null){
                if(audioLayout.getChildCount()>2) {
                    View child=audioLayout.getChildAt(2);
                    // A third panel left from earlier is removed when no third bible is chosen.
                    if(child.getTag().toString().startsWith("audio_view_"))
                        audioLayout.removeView(child);
                }
            }else{
                updateAudioPanel(mainActivity, bookId, chapterId, third_bible_code, 2);
            }
        }else{//remove secondbible audio view
            // With only one bible, every audio panel after the first is removed, scanning from the
            // end so a removal does not shift children not yet checked.
            for(int k=audioLayout.getChildCount()-1;k>=1;k--) {
                View child=audioLayout.getChildAt(k);
                if(child.getTag().toString().startsWith("audio_view_"))
                    audioLayout.removeView(child);
            }
        }
        AudioSettingView audioSettingView=audioLayout.findViewWithTag("AudioSettingView");
        if(audioSettingView==null) {
            audioSettingView = new AudioSettingView(mainActivity, audioLayout, null);
            audioSettingView.setTag("AudioSettingView");
            audioLayout.addView(audioSettingView);
        }
        audioSettingView.maxVerseId=maxVerseId;
    }

    /**
     * Picks real audio when audioUrlMap has info for this bible and chapter, and text-to-speech
     * otherwise. The existing panel at index is reused only if it is an AudioView of the same type
     * and the layout has more than index + 1 children. Otherwise a new one is built. Real panels
     * get their URL and file, while speech panels get the bible name and set up text-to-speech.
     */
    void updateAudioPanel(Activity activity, int bid, int cid, String bibleCode, int index){
        AudioView audioView=null;
        int audioType;
        String audioUrlKey=String.join("_",bibleCode,String.valueOf(bid),String.valueOf(cid));
        AudioInfo audioInfo= audioUrlMap.get(audioUrlKey);
        if(audioInfo==null)
            audioType=BibleConfig.AUDIO_TYPE_TTS;
        else
            audioType=BibleConfig.AUDIO_TYPE_REAL;
        ViewGroup audioLayout=activity.findViewById(R.id.audioLayout);
        if(audioLayout.getChildCount()>index+1){
            View child=audioLayout.getChildAt(index);
            if(child instanceof AudioView) {
                audioView=(AudioView)child;
                int type=audioView.getAudioType();
                if(type != audioType) {
                    audioLayout.removeView(child);
                    audioView=null;
                }
            }
        }
        if(audioView==null)
            audioView=buildAudioView(bibleCode,audioType,index);
        audioView.setTag("audio_view_"+bibleCode);
        audioView.bibleCode=bibleCode;
        if(audioType== BibleConfig.AUDIO_TYPE_REAL) {
            updateRealAudioView(audioView,audioInfo.getAudioUrl(),audioInfo.getFileName(),audioInfo.getAudioLabel(),bibleCode);
        }else{
            String name= AudioLink.bibleMap.get(bibleCode).getName();
            TextView multimedia_label = audioView.findViewById(R.id.music_label);
            multimedia_label.setText(name);
            // SpeakPlayService keeps a single static bible code, so with several speech panels the
            // last one updated wins.
            SpeakPlayService.bibleCode=bibleCode;
            SpeakPlayService.initTTS(activity);
        }
    }

    AudioView buildAudioView(String bibleCode,int audioType,int index){
        AudioView audioView=new AudioView(mainActivity,null);
        audioView.buildView(audioType);
        ViewGroup audioLayout=mainActivity.findViewById(R.id.audioLayout);
        // Appends when index is past the end, since addView with a larger index would fail.
        if(index>audioLayout.getChildCount())
            audioLayout.addView(audioView);
        else
            audioLayout.addView(audioView,index);
        // Only speech panels are wired here; real audio panels take care of their own buttons.
        if(audioType==BibleConfig.AUDIO_TYPE_TTS){
            AudioButton audioPlay=audioView.findViewById(R.id.audioPlay);
            audioPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickSpeakPlay(audioView);
                }
            });
            AudioButton audioStop = audioView.findViewById(R.id.audioStop);
            audioStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickSpeakStop(audioView);
                }
            });
        }
        return audioView;
    }

    /**
     * Toggles speech. Stopping steps selectedIndex back by one so the next play starts again at
     * the verse that was interrupted. Starting speaks the next readable verse from
     * getCurrentSpeakVerse, which also scrolls to it.
     */
    void clickSpeakPlay(AudioView audioView){
        stopAudioPlay();//stop playing
        AudioButton audioPlay = audioView.findViewById(R.id.audioPlay);
        if(SpeakPlayService.isSpeaking) {
            Intent i = new Intent(mainActivity, SpeakPlayService.class);
            i.setAction("stop");
            mainActivity.startService(i);
            if(selectedIndex>=0)
                selectedIndex--;
            audioPlay.showPlay();
        } else {
            audioPlay.showPause();
            String bibleCode=audioView.bibleCode;
            VerseInfo verseInfo=getCurrentSpeakVerse(mainActivity,bibleCode);
            if(verseInfo!=null){
                String content=SpeakPlayService.convertVerseContent(verseInfo.content);
                speakFromVerse(bibleCode,verseInfo.bookId,verseInfo.chapterId,verseInfo.verseId,content);
            }
        }
    }

    /**
     * Stops speech without moving selectedIndex back, so the next play goes on to the following
     * verse.
     */
    void clickSpeakStop(AudioView audioView){
        Intent i = new Intent(mainActivity, SpeakPlayService.class);
        i.setAction("stop");
        mainActivity.startService(i);
        AudioButton audioPlay= audioView.findViewById(R.id.audioPlay);
        audioPlay.showPlay();
    }

    /**
     * A URL of "NONE" hides the panel. The play window is reset to the whole chapter, and a file
     * at the old per-bible location is renamed into the new path. The download button then shows
     * whether the file exists and spins if a download for this bible is running.
     */
    void updateRealAudioView(AudioView audioView, String audioUrl, String fileName,String audioLabel,String bibleCode){
        if("NONE".equalsIgnoreCase(audioUrl))
            audioView.setVisibility(View.GONE);
        else
            audioView.setVisibility(View.VISIBLE);
        String audioLink = AudioLink.getLocalFilePath(mainActivity);
        audioView.bibleCode=bibleCode;
        audioView.bookId = bookId;
        audioView.chapterId = chapterId;
        audioView.filePath = audioLink;
        audioView.downloadUrl = audioUrl;
        audioView.fileName = fileName;
        audioView.verseStartPlayTime = 0;
        audioView.verseEndPlayTime = 0;

        TextView multimedia_label = audioView.findViewById(R.id.music_label);
        if(audioLabel!=null)multimedia_label.setText(audioLabel);
        File file = new File(audioLink, audioView.fileName);
        try {// move the file from the old location
            File oldFile=new File(AudioLink.getLocalFilePathOld(mainActivity,bibleCode));
            // The rename result is not checked; when it fails, the file check below simply finds
            // no file.
            if(oldFile.exists())
                oldFile.renameTo(file);
        }catch(Exception e){
            Log.e("jalbeza","move file:" +fileName+" error");
        }

        DownloadButton downloadButton = audioView.findViewById(R.id.audioDownload);
        if (!file.exists())
            downloadButton.reset();
        else
            downloadButton.setDownloadSuccess();
        TaskRunner taskRunner=TaskRunner.getInstance();
        if(taskRunner.isDownloading.get()){
            String currentBibleCode=(String) taskRunner.paramMap.get("bibleCode");
            if(audioView.bibleCode.equalsIgnoreCase(currentBibleCode))
                downloadButton.startSpin();
        }
    }

    /**
     * Returns null when the app-wide audio type is text-to-speech, when the bible is unknown or
     * has no audio source, or when no URL can be made. From an audio array it takes the entry
     * matching the saved code, or the first one when no code is saved or there is only one entry.
     * The URL comes from a reflective get<host>Audio method, tried on AudioLink for English bibles
     * and then on AudioUtil. The file is named bible_<book>_<chapter>_<code>.mp3.
     */
    public static AudioInfo getAudioUrl(Context context,int bookId,int chapterId,String bibleCode){
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int audioType = preferences.getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL);
        BookItem bookItem=AudioLink.bibleMap.get(bibleCode);
        if(bookItem==null || (bookItem.getAudioArray()==null && bookItem.getAudioUrl()==null) || audioType == BibleConfig.AUDIO_TYPE_TTS)
            return null;

        try {
            String code=preferences.getString("audio_type_"+bibleCode,null);
            String bibleName=null;
            String audioHost=null;
            JSONArray audioArray=bookItem.getAudioArray();
            JSONObject jsonObject=null;
            if(audioArray!=null){
                if(code==null || audioArray.length()==1)
                    jsonObject=audioArray.getJSONObject(0);
                else
                    for(int i=0;i<audioArray.length();i++) {
                        JSONObject json = audioArray.getJSONObject(i);
                        if (code.equalsIgnoreCase(json.optString("code"))) {
                            jsonObject=json;
                            break;
                        }
                    }
                // A saved code that matches no entry gives no audio at all, not the first entry.
                if(jsonObject==null)
                    return null;
                audioHost=jsonObject.optString("url");
                code=jsonObject.optString("code");
                bibleName = jsonObject.optString("name");
            }
            // optString never returns null, so this fallback is only reached when the bible has no
            // audio array.
            if(audioHost==null && bookItem.getAudioUrl()!=null){
                audioHost=bookItem.getAudioUrl();
                bibleName = bookItem.getName();
                code=bibleCode;
            }

            String methodName;
            String audioUrl=null;
            Object result;
            if(AudioLink.getLanguage(bibleCode).contains("English")){
                // For a host value of Foo the method called is getFooAudio(Context, Integer,
                // Integer).
                methodName="get"+audioHost+"Audio";
                result=Util.invokeStaticMethod(methodName,AudioLink.class,new Class[]{Context.class, Integer.class, Integer.class}, new Object[]{context, bookId, chapterId});
                if(result!=null)
                    audioUrl=(String)result;
            }
            if(audioUrl==null) {
                methodName = "get" + audioHost + "Audio";
                result = Util.invokeStaticMethod(methodName, AudioUtil.class, new Class[]{Context.class, Integer.class, Integer.class}, new Object[]{context, bookId, chapterId});
                if (result != null)
                    audioUrl = (String) result;
            }
            if(audioUrl==null)
                return null;

            String fileName="bible_"+bookId+"_"+chapterId+"_"+code+".mp3";
            AudioInfo audioInfo = new AudioInfo();
            audioInfo.setAudioUrl(audioUrl);
            audioInfo.setFileName(fileName);
            audioInfo.setAudioLabel(bibleName);
            return audioInfo;
        } catch (Throwable e) {
            Log.e("jalbeza","getAudioUrl:"+bibleCode+" error",e);
        }
        return null;
    }

    /**
     * Returns {book, chapter} for the chapter before, or null. Within a book it is chapter minus
     * one. At chapter 1, sequential ids move to the previous book's last chapter, taking the
     * larger count of the two bibles, so book 2 with 50 chapters in book 1 gives (1, 50). That
     * move is refused for book 1, and for book 40 in a testament-2 bible. Book numbers step to the
     * previous number in the array, so [10, 20, 30] at 20 gives 10 with the chapter count at index
     * 0.
     */
    public static int[] getPreviousBookIdAndChapterId(Context context,boolean useBookNumber,String bibleCode,String bibleCode2,int bid,int cid){
        boolean hasPrevious=false;
        if (cid > 1) {
            cid--;
            hasPrevious=true;
        } else {
            int testament=AudioLink.bibleMap.get(bibleCode).getTestament();
            int[] bookIdArray = AudioLink.getBookNumberArray(bibleCode);
            if (useBookNumber || !(bid == 1 || (testament==2 && bid == 40))) {//Genesis or Matthew
                if(!useBookNumber || bid>bookIdArray[0]) {
                    if (!useBookNumber) {
                        hasPrevious = true;
                        bid -= 1;
                        int[] chapterCountArray = AudioLink.getChapterCountArray(bibleCode);
                        cid = chapterCountArray[bid - 1];

                        if (bibleCode2 != null) {
                            int maxCount=0;
                            chapterCountArray = AudioLink.getChapterCountArray(bibleCode2);
                            if(bid<=chapterCountArray.length) maxCount=chapterCountArray[bid - 1];
                            if (maxCount> cid)
                                cid = maxCount;
                        }
                    } else {
                        for(int i=0;i<bookIdArray.length-1;i++) {//这里假定都比上一卷的最后一章大
                            if (bookIdArray[i+1] == bid) {
                                bid = bookIdArray[i];
                                int[] chapterCountArray = AudioLink.getChapterCountArray(bibleCode);
                                cid = chapterCountArray[i];
                                hasPrevious = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (hasPrevious)
            return new int[]{bid,cid};
        else
            return null;
    }

    /**
     * Returns {book, chapter} for the chapter after, or null. The last chapter is the larger
     * chapter count of the two bibles. Past it, book-number mode moves to the next number in the
     * array, and sequential ids move to bid + 1 while books remain, so cid 50 of 50 in book 1
     * gives (2, 1). Null means the last chapter of the last book.
     */
    public static int[] getNextBookIdAndChapterId(Context context,boolean useBookNumber,String bibleCode,String bibleCode2,int bid,int cid) {
        boolean hasNext=false;
        if(useBookNumber) {//如果是使用bookNumber模式
            int maxCount=AudioLink.getChapterCount(bibleCode,bid,true);
            if (bibleCode2 != null) {
                int maxCount2=AudioLink.getChapterCount(bibleCode2,bid,true);
                if(maxCount2>maxCount) maxCount=maxCount2;
            }
            if (cid >= maxCount) {
                int[] bookIdArray = AudioLink.getBookNumberArray(bibleCode);
                if(bid != bookIdArray[bookIdArray.length - 1]) {//没有到结尾
                    for(int i=0;i<bookIdArray.length-1;i++) {//这里假定都比上一卷的最后一章大
                        if (bid==bookIdArray[i]) {
                            bid=bookIdArray[i+1];
                            cid=1;
                            break;
                        }
                    }
                    hasNext=true;
                }
            } else {
                hasNext = true;
                cid += 1;
            }
        }else {
            int[] chapterCountArray = AudioLink.getChapterCountArray(bibleCode);
            int maxCount = chapterCountArray[bid - 1];
            if (bibleCode2 != null) {
                int maxCount2=0;
                int[] chapterCountArray2 = AudioLink.getChapterCountArray(bibleCode2);
                if (bid <= chapterCountArray2.length) maxCount2 = chapterCountArray2[bid - 1];
                if (maxCount2 > maxCount) maxCount = maxCount2;
            }

            if (cid >= maxCount) {
                if (bid < chapterCountArray.length) {
                    hasNext = true;
                    bid += 1;
                    cid = 1;
                }
            } else {
                hasNext = true;
                cid += 1;
            }
        }
        if (hasNext)
            return new int[]{bid,cid};
        else
            return null;
    }

    /**
     * Looks only at this bible's chapter counts. It returns {book, chapter, url, file name, label}
     * for the next chapter, or null when there is none or it has no audio.
     */
    public static Object[] getNextAudioUrl(Context context,int bookId,int chapterId,String bibleCode){
        int[] bc=getNextBookIdAndChapterId(context,BibleConfig.useBookNumber,bibleCode,null,bookId,chapterId);
        if(bc==null) return null;
        int bid=bc[0],cid=bc[1];
        AudioInfo audioInfo = getAudioUrl(context,bid,cid,bibleCode);
        if(audioInfo==null) return null;
        return new Object[]{bid,cid,audioInfo.getAudioUrl(),audioInfo.getFileName(),audioInfo.getAudioLabel()};
    }

    /**
     * Holds the activity and manager weakly, so queued messages do not keep them in memory. Each
     * message names a VerseManager method taking (Context, Bundle) in its "action" key, and that
     * method is invoked reflectively. Actions posted in this class are "updateChapter" and
     * "makeScrollToRow".
     */
    private static class MyHandler extends Handler {
        private final WeakReference<Activity> mActivity;
        private final WeakReference<VerseManager> mVerseManager;

        private MyHandler(Activity activity,VerseManager verseManager) {
            mActivity = new WeakReference<Activity>(activity);
            mVerseManager=new WeakReference<VerseManager>(verseManager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Activity activity = mActivity.get();
            VerseManager verseManager=mVerseManager.get();
            // Messages arriving after the activity or manager has been collected are dropped.
            if (activity != null && verseManager != null){
                Bundle b=msg.getData();
                if(b==null)return;
                String action=b.getString("action");
                Class[] innerParamCls=new Class[]{Context.class, Bundle.class};
                try {
                    Util.invokeDeclaredMethod(verseManager,action, innerParamCls, new Object[]{activity,b});
                }catch(Exception e){
                    Log.e("jalbeza", action+":"+e.getMessage(),e);
                    // A failed action is logged and shown to the user as a short message with the
                    // action and exception names.
                    String msg_text=activity.getResources().getString(R.string.error)+":" +action+" "+e.getClass().getName()+":"+e.getMessage();
                    Snackbar.make(Util.getActivityRootView(activity), msg_text, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }
}
