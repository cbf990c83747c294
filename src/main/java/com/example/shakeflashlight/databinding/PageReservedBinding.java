/*
 * Holds typed references to the views of the page_reserved layout: a recordings list with its
 * empty-state panel, title texts, and a banner with a URL text and a copy button. inflate produces
 * the root, and bind resolves the seven required ids in order before constructing the holder. A
 * missing id ends in a NullPointerException naming it.
 */
package com.example.shakeflashlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shakeflashlight.R;

/**
 * Every field is final and set once; instances come only from bind, after every lookup has
 * succeeded.
 */
public final class PageReservedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCopyLanUrl;

  @NonNull
  public final LinearLayout emptyRecordings;

  @NonNull
  public final LinearLayout lanBanner;

  /**
   * Only stored here; nothing in this class sets an adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView recyclerRecordings;

  @NonNull
  public final TextView textLanUrl;

  @NonNull
  public final TextView textRecordingSubtitle;

  @NonNull
  public final TextView textRecordingTitle;

  /**
   * Private, and the argument order in bind must match these parameters, since several share
   * TextView or LinearLayout types.
   */
  private PageReservedBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCopyLanUrl,
      @NonNull LinearLayout emptyRecordings, @NonNull LinearLayout lanBanner,
      @NonNull RecyclerView recyclerRecordings, @NonNull TextView textLanUrl,
      @NonNull TextView textRecordingSubtitle, @NonNull TextView textRecordingTitle) {
    this.rootView = rootView;
    this.btnCopyLanUrl = btnCopyLanUrl;
    this.emptyRecordings = emptyRecordings;
    this.lanBanner = lanBanner;
    this.recyclerRecordings = recyclerRecordings;
    this.textLanUrl = textLanUrl;
    this.textRecordingSubtitle = textRecordingSubtitle;
    this.textRecordingTitle = textRecordingTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageReservedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches by itself; the root is added to parent only when attachToParent is
   * true, and parent must then be non-null.
   */
  @NonNull
  public static PageReservedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.page_reserved, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * id is set before each lookup, so the first null result leaves it naming the missing view for
   * the message below.
   */
  @NonNull
  public static PageReservedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btnCopyLanUrl;
      TextView btnCopyLanUrl = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLanUrl == null) {
        break missingId;
      }

      id = R.id.emptyRecordings;
      LinearLayout emptyRecordings = ViewBindings.findChildViewById(rootView, id);
      if (emptyRecordings == null) {
        break missingId;
      }

      id = R.id.lanBanner;
      LinearLayout lanBanner = ViewBindings.findChildViewById(rootView, id);
      if (lanBanner == null) {
        break missingId;
      }

      id = R.id.recyclerRecordings;
      RecyclerView recyclerRecordings = ViewBindings.findChildViewById(rootView, id);
      if (recyclerRecordings == null) {
        break missingId;
      }

      id = R.id.textLanUrl;
      TextView textLanUrl = ViewBindings.findChildViewById(rootView, id);
      if (textLanUrl == null) {
        break missingId;
      }

      id = R.id.textRecordingSubtitle;
      TextView textRecordingSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textRecordingSubtitle == null) {
        break missingId;
      }

      id = R.id.textRecordingTitle;
      TextView textRecordingTitle = ViewBindings.findChildViewById(rootView, id);
      if (textRecordingTitle == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new PageReservedBinding((LinearLayout) rootView, btnCopyLanUrl, emptyRecordings,
          lanBanner, recyclerRecordings, textLanUrl, textRecordingSubtitle, textRecordingTitle);
    }
    // Converts the failing id to its resource name so the NullPointerException message names the
    // view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
