/*
 * Binds the Bible settings fragment layout, whose root is a LinearLayout holding one required
 * cross-reference check box. Both inflate overloads end in bind, which resolves the check box by
 * ID and throws a NullPointerException naming that ID when it is absent.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class FragmentBibleSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox cbCrossReference;

  private FragmentBibleSettingBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox cbCrossReference) {
    this.rootView = rootView;
    this.cbCrossReference = cbCrossReference;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBibleSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBibleSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that attaching is explicit; a null parent with attachToParent true
    // fails at addView.
    View root = inflater.inflate(R.layout.fragment_bible_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBibleSettingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cb_cross_reference;
      CheckBox cbCrossReference = ViewBindings.findChildViewById(rootView, id);
      if (cbCrossReference == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; a different root type throws a
      // ClassCastException here.
      return new FragmentBibleSettingBinding((LinearLayout) rootView, cbCrossReference);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
