/*
 * Gives typed access to the nine required child views of the layout_license_card layout: two
 * LinearLayout controls, one EditText and six TextView fields. inflate builds the tree from
 * R.layout.layout_license_card and hands its root to bind. Code with an already inflated tree can
 * call bind directly. bind looks each id up in a fixed order and returns only when all are found,
 * so every public field of an instance refers to an existing view. Otherwise it throws, naming the
 * first missing id.
 */
package com.example.shakeflashlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shakeflashlight.R;

public final class LayoutLicenseCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnActivateLicense;

  @NonNull
  public final LinearLayout btnGetKey;

  /**
   * Typed as EditText so callers can read and edit its text without a cast.
   */
  @NonNull
  public final EditText editLicenseKey;

  @NonNull
  public final TextView textActivateLabel;

  @NonNull
  public final TextView textLicenseDevice;

  @NonNull
  public final TextView textLicenseExpiry;

  @NonNull
  public final TextView textLicenseHint;

  @NonNull
  public final TextView textLicenseStatus;

  @NonNull
  public final TextView textLicenseTitle;

  /**
   * Private, so the only path to an instance is bind, after all nine lookups succeed.
   */
  private LayoutLicenseCardBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnActivateLicense, @NonNull LinearLayout btnGetKey,
      @NonNull EditText editLicenseKey, @NonNull TextView textActivateLabel,
      @NonNull TextView textLicenseDevice, @NonNull TextView textLicenseExpiry,
      @NonNull TextView textLicenseHint, @NonNull TextView textLicenseStatus,
      @NonNull TextView textLicenseTitle) {
    this.rootView = rootView;
    this.btnActivateLicense = btnActivateLicense;
    this.btnGetKey = btnGetKey;
    this.editLicenseKey = editLicenseKey;
    this.textActivateLabel = textActivateLabel;
    this.textLicenseDevice = textLicenseDevice;
    this.textLicenseExpiry = textLicenseExpiry;
    this.textLicenseHint = textLicenseHint;
    this.textLicenseStatus = textLicenseStatus;
    this.textLicenseTitle = textLicenseTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLicenseCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root gets no LayoutParams from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLicenseCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is fixed to false so inflate returns the layout root rather than parent. parent is
    // still passed so the root's LayoutParams can be built from it.
    View root = inflater.inflate(R.layout.layout_license_card, parent, false);
    if (attachToParent) {
      // This branch requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLicenseCardBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // id is set before each lookup, so a break leaves it naming the first missing view, in the
    // order from btnActivateLicense through textLicenseTitle.
    missingId: {
      id = R.id.btnActivateLicense;
      LinearLayout btnActivateLicense = ViewBindings.findChildViewById(rootView, id);
      if (btnActivateLicense == null) {
        break missingId;
      }

      id = R.id.btnGetKey;
      LinearLayout btnGetKey = ViewBindings.findChildViewById(rootView, id);
      if (btnGetKey == null) {
        break missingId;
      }

      id = R.id.editLicenseKey;
      EditText editLicenseKey = ViewBindings.findChildViewById(rootView, id);
      if (editLicenseKey == null) {
        break missingId;
      }

      id = R.id.textActivateLabel;
      TextView textActivateLabel = ViewBindings.findChildViewById(rootView, id);
      if (textActivateLabel == null) {
        break missingId;
      }

      id = R.id.textLicenseDevice;
      TextView textLicenseDevice = ViewBindings.findChildViewById(rootView, id);
      if (textLicenseDevice == null) {
        break missingId;
      }

      id = R.id.textLicenseExpiry;
      TextView textLicenseExpiry = ViewBindings.findChildViewById(rootView, id);
      if (textLicenseExpiry == null) {
        break missingId;
      }

      id = R.id.textLicenseHint;
      TextView textLicenseHint = ViewBindings.findChildViewById(rootView, id);
      if (textLicenseHint == null) {
        break missingId;
      }

      id = R.id.textLicenseStatus;
      TextView textLicenseStatus = ViewBindings.findChildViewById(rootView, id);
      if (textLicenseStatus == null) {
        break missingId;
      }

      id = R.id.textLicenseTitle;
      TextView textLicenseTitle = ViewBindings.findChildViewById(rootView, id);
      if (textLicenseTitle == null) {
        break missingId;
      }

      // Reached only if no lookup broke out of the block. The root must be a LinearLayout for this
      // cast to succeed.
      return new LayoutLicenseCardBinding((LinearLayout) rootView, btnActivateLicense, btnGetKey,
          editLicenseKey, textActivateLabel, textLicenseDevice, textLicenseExpiry, textLicenseHint,
          textLicenseStatus, textLicenseTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example: if the first six views are found but textLicenseHint is not, the message ends with
    // the resource name of textLicenseHint.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
