/*
 * Holds typed references to the views of the page_ai_settings layout, so callers reach each
 * control without repeated id lookups. Both inflate overloads inflate the layout and hand its root
 * to bind. bind resolves every required id in a fixed order, and only when all are found does it
 * call the private constructor. Two entries, getKeyList and licenseCard, hold nested bindings of
 * included layouts rather than raw views. A missing id makes bind throw a NullPointerException
 * naming it, so this class and the layout must stay in step.
 */
package com.example.shakeflashlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shakeflashlight.R;

/**
 * Every field is final, set once by the private constructor, and non-null by construction, because
 * bind refuses to build an instance while any lookup returns null.
 */
public final class PageAiSettingsBinding implements ViewBinding {
  /**
   * Root of the inflated layout, exposed through getRoot; bind casts the view it receives to
   * LinearLayout, so a root of another type fails there.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnAddProvider;

  @NonNull
  public final ImageView btnAiSettingsBack;

  @NonNull
  public final TextView btnResetCalibration;

  @NonNull
  public final TextView btnSaveLevels;

  @NonNull
  public final TextView btnStartCalibration;

  @NonNull
  public final LinearLayout cardGetKey;

  @NonNull
  public final EditText editLevelEmergency;

  @NonNull
  public final EditText editLevelFlashlight;

  @NonNull
  public final EditText editLevelRecordStart;

  @NonNull
  public final EditText editLevelRecordStop;

  @NonNull
  public final LinearLayout emptyState;

  /**
   * Nested binding: bind finds the include's root by id and wraps it with
   * LayoutGetKeyListBinding.bind, so the included views are reached through this object.
   */
  @NonNull
  public final LayoutGetKeyListBinding getKeyList;

  /**
   * Nested binding built the same way, through LayoutLicenseCardBinding.bind.
   */
  @NonNull
  public final LayoutLicenseCardBinding licenseCard;

  @NonNull
  public final RecyclerView recyclerProviders;

  @NonNull
  public final ScrollView sectionAi;

  @NonNull
  public final ScrollView sectionLicense;

  @NonNull
  public final ScrollView sectionShake;

  @NonNull
  public final TextView tabAi;

  @NonNull
  public final TextView tabLicense;

  @NonNull
  public final TextView tabShake;

  @NonNull
  public final TextView textAiSubtitle;

  @NonNull
  public final TextView textAiTitle;

  @NonNull
  public final TextView textCalibrationStatus;

  @NonNull
  public final TextView textPostureValue;

  @NonNull
  public final TextView textThresholdPreview;

  /**
   * Private, so instances come only from bind, which has already checked every argument. Many
   * parameters share a type, so a reordering here or at the call in bind would still compile but
   * wire the wrong views.
   */
  private PageAiSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnAddProvider, @NonNull ImageView btnAiSettingsBack,
      @NonNull TextView btnResetCalibration, @NonNull TextView btnSaveLevels,
      @NonNull TextView btnStartCalibration, @NonNull LinearLayout cardGetKey,
      @NonNull EditText editLevelEmergency, @NonNull EditText editLevelFlashlight,
      @NonNull EditText editLevelRecordStart, @NonNull EditText editLevelRecordStop,
      @NonNull LinearLayout emptyState, @NonNull LayoutGetKeyListBinding getKeyList,
      @NonNull LayoutLicenseCardBinding licenseCard, @NonNull RecyclerView recyclerProviders,
      @NonNull ScrollView sectionAi, @NonNull ScrollView sectionLicense,
      @NonNull ScrollView sectionShake, @NonNull TextView tabAi, @NonNull TextView tabLicense,
      @NonNull TextView tabShake, @NonNull TextView textAiSubtitle, @NonNull TextView textAiTitle,
      @NonNull TextView textCalibrationStatus, @NonNull TextView textPostureValue,
      @NonNull TextView textThresholdPreview) {
    this.rootView = rootView;
    this.btnAddProvider = btnAddProvider;
    this.btnAiSettingsBack = btnAiSettingsBack;
    this.btnResetCalibration = btnResetCalibration;
    this.btnSaveLevels = btnSaveLevels;
    this.btnStartCalibration = btnStartCalibration;
    this.cardGetKey = cardGetKey;
    this.editLevelEmergency = editLevelEmergency;
    this.editLevelFlashlight = editLevelFlashlight;
    this.editLevelRecordStart = editLevelRecordStart;
    this.editLevelRecordStop = editLevelRecordStop;
    this.emptyState = emptyState;
    this.getKeyList = getKeyList;
    this.licenseCard = licenseCard;
    this.recyclerProviders = recyclerProviders;
    this.sectionAi = sectionAi;
    this.sectionLicense = sectionLicense;
    this.sectionShake = sectionShake;
    this.tabAi = tabAi;
    this.tabLicense = tabLicense;
    this.tabShake = tabShake;
    this.textAiSubtitle = textAiSubtitle;
    this.textAiTitle = textAiTitle;
    this.textCalibrationStatus = textCalibrationStatus;
    this.textPostureValue = textPostureValue;
    this.textThresholdPreview = textThresholdPreview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): with no parent, the root gets no layout params
   * generated from one.
   */
  @NonNull
  public static PageAiSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToParent false, so parent only supplies layout params, then adds
   * the root by hand when asked. parent must be non-null whenever attachToParent is true, or
   * addView throws a NullPointerException.
   */
  @NonNull
  public static PageAiSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.page_ai_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * id always holds the id being looked up, so when a lookup returns null the break leaves it set
   * to that view for the error message. Only the first missing id, in the order below, is
   * reported.
   */
  @NonNull
  public static PageAiSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block used as the single failure exit: its last statement returns, so control leaves
    // it normally only through a break.
    missingId: {
      id = R.id.btnAddProvider;
      LinearLayout btnAddProvider = ViewBindings.findChildViewById(rootView, id);
      if (btnAddProvider == null) {
        break missingId;
      }

      id = R.id.btnAiSettingsBack;
      ImageView btnAiSettingsBack = ViewBindings.findChildViewById(rootView, id);
      if (btnAiSettingsBack == null) {
        break missingId;
      }

      id = R.id.btnResetCalibration;
      TextView btnResetCalibration = ViewBindings.findChildViewById(rootView, id);
      if (btnResetCalibration == null) {
        break missingId;
      }

      id = R.id.btnSaveLevels;
      TextView btnSaveLevels = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveLevels == null) {
        break missingId;
      }

      id = R.id.btnStartCalibration;
      TextView btnStartCalibration = ViewBindings.findChildViewById(rootView, id);
      if (btnStartCalibration == null) {
        break missingId;
      }

      id = R.id.cardGetKey;
      LinearLayout cardGetKey = ViewBindings.findChildViewById(rootView, id);
      if (cardGetKey == null) {
        break missingId;
      }

      id = R.id.editLevelEmergency;
      EditText editLevelEmergency = ViewBindings.findChildViewById(rootView, id);
      if (editLevelEmergency == null) {
        break missingId;
      }

      id = R.id.editLevelFlashlight;
      EditText editLevelFlashlight = ViewBindings.findChildViewById(rootView, id);
      if (editLevelFlashlight == null) {
        break missingId;
      }

      id = R.id.editLevelRecordStart;
      EditText editLevelRecordStart = ViewBindings.findChildViewById(rootView, id);
      if (editLevelRecordStart == null) {
        break missingId;
      }

      id = R.id.editLevelRecordStop;
      EditText editLevelRecordStop = ViewBindings.findChildViewById(rootView, id);
      if (editLevelRecordStop == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.getKeyList;
      // Fetched as a plain View because the include's root type belongs to the included layout; it
      // must be non-null before the nested bind below.
      View getKeyList = ViewBindings.findChildViewById(rootView, id);
      if (getKeyList == null) {
        break missingId;
      }
      // Any exception thrown by the nested bind propagates out of this method unchanged.
      LayoutGetKeyListBinding binding_getKeyList = LayoutGetKeyListBinding.bind(getKeyList);

      id = R.id.licenseCard;
      View licenseCard = ViewBindings.findChildViewById(rootView, id);
      if (licenseCard == null) {
        break missingId;
      }
      // Same nested pattern as getKeyList above.
      LayoutLicenseCardBinding binding_licenseCard = LayoutLicenseCardBinding.bind(licenseCard);

      id = R.id.recyclerProviders;
      RecyclerView recyclerProviders = ViewBindings.findChildViewById(rootView, id);
      if (recyclerProviders == null) {
        break missingId;
      }

      id = R.id.sectionAi;
      ScrollView sectionAi = ViewBindings.findChildViewById(rootView, id);
      if (sectionAi == null) {
        break missingId;
      }

      id = R.id.sectionLicense;
      ScrollView sectionLicense = ViewBindings.findChildViewById(rootView, id);
      if (sectionLicense == null) {
        break missingId;
      }

      id = R.id.sectionShake;
      ScrollView sectionShake = ViewBindings.findChildViewById(rootView, id);
      if (sectionShake == null) {
        break missingId;
      }

      id = R.id.tabAi;
      TextView tabAi = ViewBindings.findChildViewById(rootView, id);
      if (tabAi == null) {
        break missingId;
      }

      id = R.id.tabLicense;
      TextView tabLicense = ViewBindings.findChildViewById(rootView, id);
      if (tabLicense == null) {
        break missingId;
      }

      id = R.id.tabShake;
      TextView tabShake = ViewBindings.findChildViewById(rootView, id);
      if (tabShake == null) {
        break missingId;
      }

      id = R.id.textAiSubtitle;
      TextView textAiSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textAiSubtitle == null) {
        break missingId;
      }

      id = R.id.textAiTitle;
      TextView textAiTitle = ViewBindings.findChildViewById(rootView, id);
      if (textAiTitle == null) {
        break missingId;
      }

      id = R.id.textCalibrationStatus;
      TextView textCalibrationStatus = ViewBindings.findChildViewById(rootView, id);
      if (textCalibrationStatus == null) {
        break missingId;
      }

      id = R.id.textPostureValue;
      TextView textPostureValue = ViewBindings.findChildViewById(rootView, id);
      if (textPostureValue == null) {
        break missingId;
      }

      id = R.id.textThresholdPreview;
      TextView textThresholdPreview = ViewBindings.findChildViewById(rootView, id);
      if (textThresholdPreview == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded. The cast throws ClassCastException if the
      // layout's root is not a LinearLayout.
      return new PageAiSettingsBinding((LinearLayout) rootView, btnAddProvider, btnAiSettingsBack,
          btnResetCalibration, btnSaveLevels, btnStartCalibration, cardGetKey, editLevelEmergency,
          editLevelFlashlight, editLevelRecordStart, editLevelRecordStop, emptyState,
          binding_getKeyList, binding_licenseCard, recyclerProviders, sectionAi, sectionLicense,
          sectionShake, tabAi, tabLicense, tabShake, textAiSubtitle, textAiTitle,
          textCalibrationStatus, textPostureValue, textThresholdPreview);
    }
    // Converts the failing numeric id into its resource name, in the package:type/entry form, so
    // the message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // No instance exists at this point, because the constructor never ran; callers see either a
    // complete binding or this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
