/*
 * Holds typed references to the fifteen views of the provider form dialog layout, whose outermost
 * element is a ScrollView. Both inflate overloads inflate R.layout.dialog_ai_provider_form and
 * hand the root to bind. bind looks up every child ID in order and builds the instance only when
 * all are present; otherwise it throws with the name of the first ID it could not find. The fields
 * are final, so one binding always refers to the same view tree.
 */
package com.example.shakeflashlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shakeflashlight.R;

public final class DialogAiProviderFormBinding implements ViewBinding {
  /**
   * bind casts its argument to ScrollView, so the layout root must be one; getRoot returns it with
   * that type.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The buttons and chips are typed as plain TextView, so click handling must be attached to them
   * as views, not as Button instances.
   */
  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnFetchModels;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final TextView chipAnthropic;

  @NonNull
  public final TextView chipOpenAi;

  @NonNull
  public final TextView chipTranscriptChat;

  @NonNull
  public final TextView chipTranscriptStandard;

  /**
   * The four inputs, together with editName, are typed EditText, and lookups under their IDs must
   * find EditText views or bind fails with ClassCastException.
   */
  @NonNull
  public final EditText editApiKey;

  @NonNull
  public final EditText editBaseUrl;

  @NonNull
  public final EditText editModel;

  @NonNull
  public final EditText editName;

  @NonNull
  public final EditText editTranscribeModel;

  /**
   * A LinearLayout that wraps the transcription model input, so the whole group can be reached as
   * one view.
   */
  @NonNull
  public final LinearLayout groupTranscribeModel;

  @NonNull
  public final TextView textFormTitle;

  @NonNull
  public final TextView textToggleKeyVisibility;

  /**
   * Private: only bind creates instances, after confirming every view exists.
   */
  private DialogAiProviderFormBinding(@NonNull ScrollView rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnFetchModels, @NonNull TextView btnSave, @NonNull TextView chipAnthropic,
      @NonNull TextView chipOpenAi, @NonNull TextView chipTranscriptChat,
      @NonNull TextView chipTranscriptStandard, @NonNull EditText editApiKey,
      @NonNull EditText editBaseUrl, @NonNull EditText editModel, @NonNull EditText editName,
      @NonNull EditText editTranscribeModel, @NonNull LinearLayout groupTranscribeModel,
      @NonNull TextView textFormTitle, @NonNull TextView textToggleKeyVisibility) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnFetchModels = btnFetchModels;
    this.btnSave = btnSave;
    this.chipAnthropic = chipAnthropic;
    this.chipOpenAi = chipOpenAi;
    this.chipTranscriptChat = chipTranscriptChat;
    this.chipTranscriptStandard = chipTranscriptStandard;
    this.editApiKey = editApiKey;
    this.editBaseUrl = editBaseUrl;
    this.editModel = editModel;
    this.editName = editName;
    this.editTranscribeModel = editTranscribeModel;
    this.groupTranscribeModel = groupTranscribeModel;
    this.textFormTitle = textFormTitle;
    this.textToggleKeyVisibility = textToggleKeyVisibility;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAiProviderFormBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no container layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAiProviderFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached even when attachToParent is true, so that the returned view is the form
    // root and not the parent; the parent still supplies layout params.
    View root = inflater.inflate(R.layout.dialog_ai_provider_form, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true makes this call throw NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAiProviderFormBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    // Lookups follow field order, so with btnSave and editName both absent only btnSave is
    // reported.
    missingId: {
      id = R.id.btnCancel;
      // Null means no descendant of rootView has this ID.
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnFetchModels;
      TextView btnFetchModels = ViewBindings.findChildViewById(rootView, id);
      if (btnFetchModels == null) {
        break missingId;
      }

      id = R.id.btnSave;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.chipAnthropic;
      TextView chipAnthropic = ViewBindings.findChildViewById(rootView, id);
      if (chipAnthropic == null) {
        break missingId;
      }

      id = R.id.chipOpenAi;
      TextView chipOpenAi = ViewBindings.findChildViewById(rootView, id);
      if (chipOpenAi == null) {
        break missingId;
      }

      id = R.id.chipTranscriptChat;
      TextView chipTranscriptChat = ViewBindings.findChildViewById(rootView, id);
      if (chipTranscriptChat == null) {
        break missingId;
      }

      id = R.id.chipTranscriptStandard;
      TextView chipTranscriptStandard = ViewBindings.findChildViewById(rootView, id);
      if (chipTranscriptStandard == null) {
        break missingId;
      }

      id = R.id.editApiKey;
      EditText editApiKey = ViewBindings.findChildViewById(rootView, id);
      if (editApiKey == null) {
        break missingId;
      }

      id = R.id.editBaseUrl;
      EditText editBaseUrl = ViewBindings.findChildViewById(rootView, id);
      if (editBaseUrl == null) {
        break missingId;
      }

      id = R.id.editModel;
      EditText editModel = ViewBindings.findChildViewById(rootView, id);
      if (editModel == null) {
        break missingId;
      }

      id = R.id.editName;
      EditText editName = ViewBindings.findChildViewById(rootView, id);
      if (editName == null) {
        break missingId;
      }

      id = R.id.editTranscribeModel;
      EditText editTranscribeModel = ViewBindings.findChildViewById(rootView, id);
      if (editTranscribeModel == null) {
        break missingId;
      }

      id = R.id.groupTranscribeModel;
      LinearLayout groupTranscribeModel = ViewBindings.findChildViewById(rootView, id);
      if (groupTranscribeModel == null) {
        break missingId;
      }

      id = R.id.textFormTitle;
      TextView textFormTitle = ViewBindings.findChildViewById(rootView, id);
      if (textFormTitle == null) {
        break missingId;
      }

      id = R.id.textToggleKeyVisibility;
      TextView textToggleKeyVisibility = ViewBindings.findChildViewById(rootView, id);
      if (textToggleKeyVisibility == null) {
        break missingId;
      }

      // Reached only when all fifteen views were found.
      return new DialogAiProviderFormBinding((ScrollView) rootView, btnCancel, btnFetchModels,
          btnSave, chipAnthropic, chipOpenAi, chipTranscriptChat, chipTranscriptStandard,
          editApiKey, editBaseUrl, editModel, editName, editTranscribeModel,
          groupTranscribeModel, textFormTitle, textToggleKeyVisibility);
    }
    // Converts the numeric ID to a readable name such as com.example.shakeflashlight:id/btnSave
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Surfaces the absent view at bind time instead of leaving a null public field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
