/*
 * Holds typed references to the views of the main activity layout, built by inflating that layout
 * and then looking up each required child by resource ID. Both inflate overloads inflate without
 * attaching, add the root to the parent themselves when asked, and end in bind. bind is the only
 * place the references are resolved. bind checks every required view in a fixed order and fails on
 * the first one that is absent, so a constructed instance never carries a null view field.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalbeza.bible.R;
import com.jalbeza.util.NestedScrollWebView;

public final class ActivityMainNewBinding implements ViewBinding {
  /**
   * This is the same object as mainLayout, because bind casts the given root into both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout adsLayout;

  @NonNull
  public final LinearLayout audioLayout;

  @NonNull
  public final DrawerLayout drawer;

  @NonNull
  public final FloatingActionButton fabAudioView;

  @NonNull
  public final LinearLayout mainFrame;

  /**
   * This view is not looked up by ID: bind uses the root view itself, so it is never a separate
   * child.
   */
  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final LinearLayout menuFrame;

  @NonNull
  public final ExpandableListView menuList;

  @NonNull
  public final Toolbar toolBar;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final NestedScrollWebView verseWebView;

  private ActivityMainNewBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout adsLayout,
      @NonNull LinearLayout audioLayout, @NonNull DrawerLayout drawer,
      @NonNull FloatingActionButton fabAudioView, @NonNull LinearLayout mainFrame,
      @NonNull LinearLayout mainLayout, @NonNull LinearLayout menuFrame,
      @NonNull ExpandableListView menuList, @NonNull Toolbar toolBar, @NonNull TextView tvVersion,
      @NonNull NestedScrollWebView verseWebView) {
    this.rootView = rootView;
    this.adsLayout = adsLayout;
    this.audioLayout = audioLayout;
    this.drawer = drawer;
    this.fabAudioView = fabAudioView;
    this.mainFrame = mainFrame;
    this.mainLayout = mainLayout;
    this.menuFrame = menuFrame;
    this.menuList = menuList;
    this.toolBar = toolBar;
    this.tvVersion = tvVersion;
    this.verseWebView = verseWebView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root of the layout gets no layout params derived from a
   * parent.
   */
  @NonNull
  public static ActivityMainNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout attributes become matching layout params, but
    // attaching is done below by hand. parent must be non-null whenever attachToParent is true,
    // since addView is called on it.
    View root = inflater.inflate(R.layout.activity_main_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainNewBinding bind(@NonNull View rootView) {
    // id is set before each lookup so that, when the labelled block is left early, it still holds
    // the ID of the view that was not found, and the error message can name it.
    int id;
    missingId: {
      id = R.id.ads_layout;
      // findChildViewById searches the root's descendants; a null result means no view with this
      // ID exists under the root.
      LinearLayout adsLayout = ViewBindings.findChildViewById(rootView, id);
      if (adsLayout == null) {
        break missingId;
      }

      id = R.id.audioLayout;
      LinearLayout audioLayout = ViewBindings.findChildViewById(rootView, id);
      if (audioLayout == null) {
        break missingId;
      }

      id = R.id.drawer;
      DrawerLayout drawer = ViewBindings.findChildViewById(rootView, id);
      if (drawer == null) {
        break missingId;
      }

      id = R.id.fab_audio_view;
      FloatingActionButton fabAudioView = ViewBindings.findChildViewById(rootView, id);
      if (fabAudioView == null) {
        break missingId;
      }

      id = R.id.main_frame;
      LinearLayout mainFrame = ViewBindings.findChildViewById(rootView, id);
      if (mainFrame == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout; any other root type fails here with a
      // ClassCastException rather than with the missing-view error.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.menu_frame;
      LinearLayout menuFrame = ViewBindings.findChildViewById(rootView, id);
      if (menuFrame == null) {
        break missingId;
      }

      id = R.id.menu_list;
      ExpandableListView menuList = ViewBindings.findChildViewById(rootView, id);
      if (menuList == null) {
        break missingId;
      }

      id = R.id.toolBar;
      Toolbar toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.verse_web_view;
      NestedScrollWebView verseWebView = ViewBindings.findChildViewById(rootView, id);
      if (verseWebView == null) {
        break missingId;
      }

      return new ActivityMainNewBinding((LinearLayout) rootView, adsLayout, audioLayout, drawer,
          fabAudioView, mainFrame, mainLayout, menuFrame, menuList, toolBar, tvVersion, verseWebView);
    }
    // Reached only through a break; getResourceName turns the numeric ID into its full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
