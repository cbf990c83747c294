/*
 * Holds typed references to the nine views of the shake calibration dialog, whose root is a
 * LinearLayout. The inflate overloads inflate R.layout.dialog_shake_calibration and pass its root
 * to bind. bind looks up each child ID in a fixed order and only constructs the binding when every
 * view is found; otherwise it throws with the name of the first one missing. All references are
 * final and stay bound to that one tree.
 */
package com.example.shakeflashlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shakeflashlight.R;

public final class DialogShakeCalibrationBinding implements ViewBinding {
  /**
   * bind casts the root it receives to LinearLayout, so a different outer element fails with
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancelTier;

  /**
   * The three LinearLayout fields are containers; their children are not bound here, so anything
   * added to them must be reached through the container itself.
   */
  @NonNull
  public final LinearLayout listCalibrationTiers;

  @NonNull
  public final LinearLayout listContainer;

  /**
   * Typed ProgressBar, so the view under this ID in the layout must be one or the lookup's
   * assignment fails with ClassCastException.
   */
  @NonNull
  public final ProgressBar progressCalibration;

  @NonNull
  public final LinearLayout sampleContainer;

  @NonNull
  public final TextView textCalibrationHint;

  @NonNull
  public final TextView textCalibrationPeak;

  @NonNull
  public final TextView textCalibrationProgress;

  @NonNull
  public final TextView textCalibrationStep;

  /**
   * Private: instances come only from bind, which guarantees every argument is non-null.
   */
  private DialogShakeCalibrationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCancelTier, @NonNull LinearLayout listCalibrationTiers,
      @NonNull LinearLayout listContainer, @NonNull ProgressBar progressCalibration,
      @NonNull LinearLayout sampleContainer, @NonNull TextView textCalibrationHint,
      @NonNull TextView textCalibrationPeak, @NonNull TextView textCalibrationProgress,
      @NonNull TextView textCalibrationStep) {
    this.rootView = rootView;
    this.btnCancelTier = btnCancelTier;
    this.listCalibrationTiers = listCalibrationTiers;
    this.listContainer = listContainer;
    this.progressCalibration = progressCalibration;
    this.sampleContainer = sampleContainer;
    this.textCalibrationHint = textCalibrationHint;
    this.textCalibrationPeak = textCalibrationPeak;
    this.textCalibrationProgress = textCalibrationProgress;
    this.textCalibrationStep = textCalibrationStep;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShakeCalibrationBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives a detached root with no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShakeCalibrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the returned view is the dialog root; parent, if given,
    // only supplies layout params here.
    View root = inflater.inflate(R.layout.dialog_shake_calibration, parent, false);
    if (attachToParent) {
      // Reached only with attachToParent true, which then requires a non-null parent or this
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShakeCalibrationBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    // Checks follow field order, so if listContainer and textCalibrationPeak were both missing
    // only listContainer would be named.
    missingId: {
      id = R.id.btnCancelTier;
      // Searches the descendants of rootView; a null result means no view there carries this ID.
      TextView btnCancelTier = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelTier == null) {
        break missingId;
      }

      id = R.id.listCalibrationTiers;
      LinearLayout listCalibrationTiers = ViewBindings.findChildViewById(rootView, id);
      if (listCalibrationTiers == null) {
        break missingId;
      }

      id = R.id.listContainer;
      LinearLayout listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.progressCalibration;
      ProgressBar progressCalibration = ViewBindings.findChildViewById(rootView, id);
      if (progressCalibration == null) {
        break missingId;
      }

      id = R.id.sampleContainer;
      LinearLayout sampleContainer = ViewBindings.findChildViewById(rootView, id);
      if (sampleContainer == null) {
        break missingId;
      }

      id = R.id.textCalibrationHint;
      TextView textCalibrationHint = ViewBindings.findChildViewById(rootView, id);
      if (textCalibrationHint == null) {
        break missingId;
      }

      id = R.id.textCalibrationPeak;
      TextView textCalibrationPeak = ViewBindings.findChildViewById(rootView, id);
      if (textCalibrationPeak == null) {
        break missingId;
      }

      id = R.id.textCalibrationProgress;
      TextView textCalibrationProgress = ViewBindings.findChildViewById(rootView, id);
      if (textCalibrationProgress == null) {
        break missingId;
      }

      id = R.id.textCalibrationStep;
      TextView textCalibrationStep = ViewBindings.findChildViewById(rootView, id);
      if (textCalibrationStep == null) {
        break missingId;
      }

      // Runs only once all nine lookups have returned views.
      return new DialogShakeCalibrationBinding((LinearLayout) rootView, btnCancelTier,
          listCalibrationTiers, listContainer, progressCalibration, sampleContainer,
          textCalibrationHint, textCalibrationPeak, textCalibrationProgress, textCalibrationStep);
    }
    // getResourceName maps the numeric ID to a name like
    // com.example.shakeflashlight:id/progressCalibration for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails here at bind time with that name, rather than leaving a public field null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
