/*
 * Holds typed references to the views of the recording detail layout so callers can reach them
 * without repeated lookups. Either inflate overload inflates R.layout.activity_recording_detail
 * and passes its root to bind, or bind can be called directly on a root that is already inflated.
 * bind resolves all eighteen child IDs in a fixed order and constructs the instance only when
 * every one is found; otherwise it throws, naming the first missing ID. All references are final,
 * so a binding stays tied to the one view tree it was built from.
 */
package com.example.shakeflashlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shakeflashlight.R;

public final class ActivityRecordingDetailBinding implements ViewBinding {
  /**
   * Top of the inflated tree; bind casts the view it receives to LinearLayout, so the layout's
   * outermost element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Callers read these public final fields directly; each is non-null because bind throws rather
   * than constructing an instance with a view it could not find.
   */
  @NonNull
  public final ImageView btnDetailBack;

  @NonNull
  public final ImageView btnDetailPlay;

  @NonNull
  public final TextView btnRetryAi;

  @NonNull
  public final LinearLayout cardAnalysis;

  @NonNull
  public final LinearLayout cardPlayer;

  @NonNull
  public final LinearLayout cardSummary;

  @NonNull
  public final LinearLayout cardTranscript;

  @NonNull
  public final SeekBar seekPlayer;

  @NonNull
  public final TextView textAiError;

  @NonNull
  public final TextView textAnalysisContent;

  @NonNull
  public final TextView textAnalysisEmpty;

  @NonNull
  public final TextView textDetailMeta;

  @NonNull
  public final TextView textDetailTitle;

  @NonNull
  public final TextView textPlayerDuration;

  @NonNull
  public final TextView textPlayerPosition;

  @NonNull
  public final TextView textSummaryContent;

  @NonNull
  public final TextView textTranscriptContent;

  @NonNull
  public final TextView textTranscriptEmpty;

  /**
   * Private so that bind is the only way to get an instance, which ensures every argument was
   * found in the tree.
   */
  private ActivityRecordingDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnDetailBack, @NonNull ImageView btnDetailPlay,
      @NonNull TextView btnRetryAi, @NonNull LinearLayout cardAnalysis,
      @NonNull LinearLayout cardPlayer, @NonNull LinearLayout cardSummary,
      @NonNull LinearLayout cardTranscript, @NonNull SeekBar seekPlayer,
      @NonNull TextView textAiError, @NonNull TextView textAnalysisContent,
      @NonNull TextView textAnalysisEmpty, @NonNull TextView textDetailMeta,
      @NonNull TextView textDetailTitle, @NonNull TextView textPlayerDuration,
      @NonNull TextView textPlayerPosition, @NonNull TextView textSummaryContent,
      @NonNull TextView textTranscriptContent, @NonNull TextView textTranscriptEmpty) {
    this.rootView = rootView;
    this.btnDetailBack = btnDetailBack;
    this.btnDetailPlay = btnDetailPlay;
    this.btnRetryAi = btnRetryAi;
    this.cardAnalysis = cardAnalysis;
    this.cardPlayer = cardPlayer;
    this.cardSummary = cardSummary;
    this.cardTranscript = cardTranscript;
    this.seekPlayer = seekPlayer;
    this.textAiError = textAiError;
    this.textAnalysisContent = textAnalysisContent;
    this.textAnalysisEmpty = textAnalysisEmpty;
    this.textDetailMeta = textDetailMeta;
    this.textDetailTitle = textDetailTitle;
    this.textPlayerDuration = textPlayerDuration;
    this.textPlayerPosition = textPlayerPosition;
    this.textSummaryContent = textSummaryContent;
    this.textTranscriptContent = textTranscriptContent;
    this.textTranscriptEmpty = textTranscriptEmpty;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout through a covariant override, so callers
   * get the concrete root type without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecordingDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecordingDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: passing parent still lets the inflater build layout
    // params for that container, and because the returned view is the layout's own root rather
    // than the parent, bind gets the view it expects.
    View root = inflater.inflate(R.layout.activity_recording_detail, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent; with null this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecordingDetailBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    // IDs are checked in constructor-argument order, so if both seekPlayer and textAiError were
    // absent, only seekPlayer would be reported.
    missingId: {
      id = R.id.btnDetailBack;
      // findChildViewById searches below rootView and returns null when no view has the ID; the
      // generic result is assigned straight to the declared widget type, so a view of another
      // class under this ID fails with ClassCastException.
      ImageView btnDetailBack = ViewBindings.findChildViewById(rootView, id);
      if (btnDetailBack == null) {
        break missingId;
      }

      id = R.id.btnDetailPlay;
      ImageView btnDetailPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnDetailPlay == null) {
        break missingId;
      }

      id = R.id.btnRetryAi;
      TextView btnRetryAi = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryAi == null) {
        break missingId;
      }

      id = R.id.cardAnalysis;
      LinearLayout cardAnalysis = ViewBindings.findChildViewById(rootView, id);
      if (cardAnalysis == null) {
        break missingId;
      }

      id = R.id.cardPlayer;
      LinearLayout cardPlayer = ViewBindings.findChildViewById(rootView, id);
      if (cardPlayer == null) {
        break missingId;
      }

      id = R.id.cardSummary;
      LinearLayout cardSummary = ViewBindings.findChildViewById(rootView, id);
      if (cardSummary == null) {
        break missingId;
      }

      id = R.id.cardTranscript;
      LinearLayout cardTranscript = ViewBindings.findChildViewById(rootView, id);
      if (cardTranscript == null) {
        break missingId;
      }

      id = R.id.seekPlayer;
      SeekBar seekPlayer = ViewBindings.findChildViewById(rootView, id);
      if (seekPlayer == null) {
        break missingId;
      }

      id = R.id.textAiError;
      TextView textAiError = ViewBindings.findChildViewById(rootView, id);
      if (textAiError == null) {
        break missingId;
      }

      id = R.id.textAnalysisContent;
      TextView textAnalysisContent = ViewBindings.findChildViewById(rootView, id);
      if (textAnalysisContent == null) {
        break missingId;
      }

      id = R.id.textAnalysisEmpty;
      TextView textAnalysisEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textAnalysisEmpty == null) {
        break missingId;
      }

      id = R.id.textDetailMeta;
      TextView textDetailMeta = ViewBindings.findChildViewById(rootView, id);
      if (textDetailMeta == null) {
        break missingId;
      }

      id = R.id.textDetailTitle;
      TextView textDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (textDetailTitle == null) {
        break missingId;
      }

      id = R.id.textPlayerDuration;
      TextView textPlayerDuration = ViewBindings.findChildViewById(rootView, id);
      if (textPlayerDuration == null) {
        break missingId;
      }

      id = R.id.textPlayerPosition;
      TextView textPlayerPosition = ViewBindings.findChildViewById(rootView, id);
      if (textPlayerPosition == null) {
        break missingId;
      }

      id = R.id.textSummaryContent;
      TextView textSummaryContent = ViewBindings.findChildViewById(rootView, id);
      if (textSummaryContent == null) {
        break missingId;
      }

      id = R.id.textTranscriptContent;
      TextView textTranscriptContent = ViewBindings.findChildViewById(rootView, id);
      if (textTranscriptContent == null) {
        break missingId;
      }

      id = R.id.textTranscriptEmpty;
      TextView textTranscriptEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textTranscriptEmpty == null) {
        break missingId;
      }

      // Reached only after all eighteen lookups succeed.
      return new ActivityRecordingDetailBinding((LinearLayout) rootView, btnDetailBack,
          btnDetailPlay, btnRetryAi, cardAnalysis, cardPlayer, cardSummary, cardTranscript,
          seekPlayer, textAiError, textAnalysisContent, textAnalysisEmpty, textDetailMeta,
          textDetailTitle, textPlayerDuration, textPlayerPosition, textSummaryContent,
          textTranscriptContent, textTranscriptEmpty);
    }
    // getResourceName turns the integer ID back into its full name, for example
    // com.example.shakeflashlight:id/seekPlayer, so the message names the view instead of a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view is reported here, at bind time, instead of surfacing later as a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
