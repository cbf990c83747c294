/*
 * Gives typed access to the seven required child views of the item_recording layout: three
 * ImageView buttons and four TextView fields. inflate builds the tree from R.layout.item_recording
 * and passes its root to bind. Code that holds an inflated tree can call bind directly. bind
 * returns only when every id is found, so each public field of an instance refers to a view that
 * exists.
 */
package com.example.shakeflashlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shakeflashlight.R;

public final class ItemRecordingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnDelete;

  @NonNull
  public final ImageView btnPlay;

  @NonNull
  public final ImageView btnRename;

  @NonNull
  public final TextView textEmergencyBadge;

  @NonNull
  public final TextView textRecordingMeta;

  @NonNull
  public final TextView textRecordingName;

  @NonNull
  public final TextView textRecordingSummary;

  /**
   * Private, so instances come from bind alone, after all seven lookups have succeeded.
   */
  private ItemRecordingBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnDelete,
      @NonNull ImageView btnPlay, @NonNull ImageView btnRename,
      @NonNull TextView textEmergencyBadge, @NonNull TextView textRecordingMeta,
      @NonNull TextView textRecordingName, @NonNull TextView textRecordingSummary) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnPlay = btnPlay;
    this.btnRename = btnRename;
    this.textEmergencyBadge = textEmergencyBadge;
    this.textRecordingMeta = textRecordingMeta;
    this.textRecordingName = textRecordingName;
    this.textRecordingSummary = textRecordingSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecordingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes are not turned into LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecordingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater derive the root's LayoutParams while
    // still returning the layout root for bind. The addView below does the attaching and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_recording, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecordingBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups go from btnDelete to textRecordingSummary and stop at the first null, so when
    // several views are missing only the earliest in this order is reported.
    missingId: {
      id = R.id.btnDelete;
      ImageView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnPlay;
      ImageView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btnRename;
      ImageView btnRename = ViewBindings.findChildViewById(rootView, id);
      if (btnRename == null) {
        break missingId;
      }

      id = R.id.textEmergencyBadge;
      TextView textEmergencyBadge = ViewBindings.findChildViewById(rootView, id);
      if (textEmergencyBadge == null) {
        break missingId;
      }

      id = R.id.textRecordingMeta;
      TextView textRecordingMeta = ViewBindings.findChildViewById(rootView, id);
      if (textRecordingMeta == null) {
        break missingId;
      }

      id = R.id.textRecordingName;
      TextView textRecordingName = ViewBindings.findChildViewById(rootView, id);
      if (textRecordingName == null) {
        break missingId;
      }

      id = R.id.textRecordingSummary;
      TextView textRecordingSummary = ViewBindings.findChildViewById(rootView, id);
      if (textRecordingSummary == null) {
        break missingId;
      }

      // Reached only when none of the seven lookups broke out of the block.
      return new ItemRecordingBinding((LinearLayout) rootView, btnDelete, btnPlay, btnRename,
          textEmergencyBadge, textRecordingMeta, textRecordingName, textRecordingSummary);
    }
    // getResourceName turns the numeric id into a readable name, so the message identifies the
    // missing layout entry rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
