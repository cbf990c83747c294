/*
 * Gives typed access to the seven required child views of the item_ai_provider layout: three
 * ImageView controls and four TextView fields. inflate builds the tree from
 * R.layout.item_ai_provider and hands its root to bind. bind looks up each id under that root and
 * either returns an instance with all fields set or throws, naming the first id it could not find.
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

public final class ItemAiProviderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnDelete;

  @NonNull
  public final ImageView btnEdit;

  @NonNull
  public final ImageView btnTest;

  @NonNull
  public final TextView textBaseUrl;

  @NonNull
  public final TextView textFormatBadge;

  @NonNull
  public final TextView textModel;

  @NonNull
  public final TextView textProviderName;

  /**
   * Private, so the only way to get an instance is through bind.
   */
  private ItemAiProviderBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnDelete,
      @NonNull ImageView btnEdit, @NonNull ImageView btnTest, @NonNull TextView textBaseUrl,
      @NonNull TextView textFormatBadge, @NonNull TextView textModel,
      @NonNull TextView textProviderName) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.btnTest = btnTest;
    this.textBaseUrl = textBaseUrl;
    this.textFormatBadge = textFormatBadge;
    this.textModel = textModel;
    this.textProviderName = textProviderName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAiProviderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater builds no LayoutParams for the root, so its layout_ attributes
    // go unused. Use the three-argument form when a parent is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAiProviderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is fixed to false so inflate returns the layout root instead of parent. The addView
    // below attaches it when asked and needs a non-null parent to do so.
    View root = inflater.inflate(R.layout.item_ai_provider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAiProviderBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run in field order, from btnDelete to textProviderName. id is updated before each
    // one, so a break carries the missing view's id out of the block.
    missingId: {
      id = R.id.btnDelete;
      ImageView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      ImageView btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.btnTest;
      ImageView btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.textBaseUrl;
      TextView textBaseUrl = ViewBindings.findChildViewById(rootView, id);
      if (textBaseUrl == null) {
        break missingId;
      }

      id = R.id.textFormatBadge;
      TextView textFormatBadge = ViewBindings.findChildViewById(rootView, id);
      if (textFormatBadge == null) {
        break missingId;
      }

      id = R.id.textModel;
      TextView textModel = ViewBindings.findChildViewById(rootView, id);
      if (textModel == null) {
        break missingId;
      }

      id = R.id.textProviderName;
      TextView textProviderName = ViewBindings.findChildViewById(rootView, id);
      if (textProviderName == null) {
        break missingId;
      }

      // All seven views were found. The root is cast to LinearLayout, the type that getRoot
      // returns.
      return new ItemAiProviderBinding((LinearLayout) rootView, btnDelete, btnEdit, btnTest,
          textBaseUrl, textFormatBadge, textModel, textProviderName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
