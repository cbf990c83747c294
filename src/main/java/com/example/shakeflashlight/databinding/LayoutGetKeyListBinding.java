/*
 * Gives typed access to the three LinearLayout rows in the layout_get_key_list layout. inflate
 * builds the tree and passes its root to bind. bind finds rowGetKeyDomestic, rowGetKeyGlobal and
 * rowGetKeyGroup in that order, and throws, naming the first absent id, rather than return an
 * instance with a missing row.
 */
package com.example.shakeflashlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shakeflashlight.R;

public final class LayoutGetKeyListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rowGetKeyDomestic;

  @NonNull
  public final LinearLayout rowGetKeyGlobal;

  @NonNull
  public final LinearLayout rowGetKeyGroup;

  /**
   * Private, so only bind creates instances, once all three rows are found.
   */
  private LayoutGetKeyListBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout rowGetKeyDomestic, @NonNull LinearLayout rowGetKeyGlobal,
      @NonNull LinearLayout rowGetKeyGroup) {
    this.rootView = rootView;
    this.rowGetKeyDomestic = rowGetKeyDomestic;
    this.rowGetKeyGlobal = rowGetKeyGlobal;
    this.rowGetKeyGroup = rowGetKeyGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutGetKeyListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutGetKeyListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is kept false so bind receives the layout root. The addView below attaches it by hand
    // and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_get_key_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutGetKeyListBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Example: if rowGetKeyDomestic exists but rowGetKeyGlobal does not, the block breaks with id
    // set to R.id.rowGetKeyGlobal, and rowGetKeyGroup is never looked up.
    missingId: {
      id = R.id.rowGetKeyDomestic;
      LinearLayout rowGetKeyDomestic = ViewBindings.findChildViewById(rootView, id);
      if (rowGetKeyDomestic == null) {
        break missingId;
      }

      id = R.id.rowGetKeyGlobal;
      LinearLayout rowGetKeyGlobal = ViewBindings.findChildViewById(rootView, id);
      if (rowGetKeyGlobal == null) {
        break missingId;
      }

      id = R.id.rowGetKeyGroup;
      LinearLayout rowGetKeyGroup = ViewBindings.findChildViewById(rootView, id);
      if (rowGetKeyGroup == null) {
        break missingId;
      }

      // The cast expects a LinearLayout root, the same type that getRoot returns.
      return new LayoutGetKeyListBinding((LinearLayout) rootView, rowGetKeyDomestic, rowGetKeyGlobal,
          rowGetKeyGroup);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
