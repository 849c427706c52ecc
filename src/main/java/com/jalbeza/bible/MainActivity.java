/*
 * Sets up the reading screen. It registers for the audio broadcasts, builds the drawer's
 * expandable book list from the catalogue, and creates the VerseManager for the open chapter.
 * Audio errors show as a snackbar. Progress ticks pass the player's position to the VerseManager.
 * Picking a book in the drawer opens its first chapter.
 */
package com.jalbeza.bible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SimpleExpandableListAdapter;

import androidx.core.view.GravityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.bible.databinding.ActivityMainNewBinding;
import com.jalbeza.dto.BookItem;
import com.jalbeza.user.UserActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reading screen: the chapter page, the drawer with the books, the audio panels.
 */
public class MainActivity extends BaseActivity {
    /** The open chapter's manager, for the parts that act on it. */
    public VerseManager verseManager;
    ActivityMainNewBinding binding;

    /**
     * Progress passes the player's current position in ms together with the bible that is playing,
     * so the VerseManager can follow along in the right bible.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            if ("onAudioError".equals(status)) {
                Snackbar.make(binding.mainLayout, intent.getStringExtra("errorMessage"), Snackbar.LENGTH_LONG).show();
            } else if ("onAudioProgress".equals(status) && verseManager != null) {
                AudioPlayer audioPlayer = AudioPlayer.getInstance();
                verseManager.processAudioProgress(audioPlayer.mediaPlayer.getCurrentPosition(),
                        (String) AudioPlayer.paramMap.get("bibleCode"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainNewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolBar);
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, new IntentFilter("com.jalbeza.audio"));

        AudioUtil.initConfig(this);
        List<BookItem> testaments = new ArrayList<>();
        List<List<BookItem>> books = new ArrayList<>();
        AudioUtil.initCatalog(this, testaments, books, new HashMap<>());
        List<Map<String, String>> groups = new ArrayList<>();
        List<List<Map<String, String>>> children = new ArrayList<>();
        // testaments and books are parallel lists: group i takes its title from testaments[i] and
        // its rows from books[i].
        for (int i = 0; i < books.size(); i++) {
            groups.add(Collections.singletonMap("name", testaments.get(i).getName()));
            List<Map<String, String>> names = new ArrayList<>();
            for (BookItem book : books.get(i)) names.add(Collections.singletonMap("name", book.getName()));
            children.add(names);
        }
        String[] from = {"name"};
        int[] to = {android.R.id.text1};
        binding.menuList.setAdapter(new SimpleExpandableListAdapter(this, groups, android.R.layout.simple_expandable_list_item_1,
                from, to, children, android.R.layout.simple_list_item_1, from, to));
        binding.menuList.setOnChildClickListener((parent, view, group, child, id) -> {
            // A book always opens at chapter 1, by the book's id from the catalogue.
            VerseManager.selectChapter(this, books.get(group).get(child).getId(), 1);
            binding.drawer.closeDrawer(GravityCompat.START);
            return true;
        });

        verseManager = new VerseManager(this);
        try {
            // On failure the version label is left empty rather than showing a bad value.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            binding.tvVersion.setText(getString(R.string.version, version));
        } catch (PackageManager.NameNotFoundException e) {
            binding.tvVersion.setText(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.account) {
            UserActivity.getUserFromServer(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // This undoes the registration made in onCreate, so the receiver does not outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }
}
