/*
 * Holds typed references to the views of the page_main layout: switches, seek bars, status texts
 * and a notification banner. Both inflate overloads inflate page_main and pass the root to bind,
 * which looks up each required id in turn and only then calls the private constructor. If any id
 * is absent, bind throws a NullPointerException naming it. Adding, removing or renaming a view in
 * the layout therefore needs the matching change here.
 */
package com.example.shakeflashlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shakeflashlight.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Every field is final and non-null once built, and instances exist only through bind.
 */
public final class PageMainBinding implements ViewBinding {
  /**
   * Root view returned by getRoot; bind's cast requires the layout root to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bannerNotificationBlocked;

  @NonNull
  public final TextView buttonNotificationSettings;

  @NonNull
  public final TextView buttonRightMenu;

  @NonNull
  public final ImageButton buttonSettings;

  @NonNull
  public final ImageView imageFlashlight;

  @NonNull
  public final SeekBar seekBarBrightness;

  @NonNull
  public final SeekBar seekBarSensitivity;

  /**
   * This and the two fields below are SwitchMaterial from Material Components. The layout must
   * declare that class or a subclass for these ids, or the assignment in bind throws
   * ClassCastException.
   */
  @NonNull
  public final SwitchMaterial switchAutoStart;

  @NonNull
  public final SwitchMaterial switchFlashlight;

  @NonNull
  public final SwitchMaterial switchService;

  @NonNull
  public final TextView textBrightnessSupport;

  @NonNull
  public final TextView textBrightnessValue;

  @NonNull
  public final TextView textFlashlightStatus;

  @NonNull
  public final TextView textNotificationBlocked;

  @NonNull
  public final TextView textSensitivityValue;

  @NonNull
  public final TextView textServiceStatus;

  /**
   * Several parameters share TextView or SwitchMaterial types, so the order must match the call at
   * the end of bind exactly; a swap would compile and bind the wrong views.
   */
  private PageMainBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bannerNotificationBlocked,
      @NonNull TextView buttonNotificationSettings, @NonNull TextView buttonRightMenu,
      @NonNull ImageButton buttonSettings, @NonNull ImageView imageFlashlight,
      @NonNull SeekBar seekBarBrightness, @NonNull SeekBar seekBarSensitivity,
      @NonNull SwitchMaterial switchAutoStart, @NonNull SwitchMaterial switchFlashlight,
      @NonNull SwitchMaterial switchService, @NonNull TextView textBrightnessSupport,
      @NonNull TextView textBrightnessValue, @NonNull TextView textFlashlightStatus,
      @NonNull TextView textNotificationBlocked, @NonNull TextView textSensitivityValue,
      @NonNull TextView textServiceStatus) {
    this.rootView = rootView;
    this.bannerNotificationBlocked = bannerNotificationBlocked;
    this.buttonNotificationSettings = buttonNotificationSettings;
    this.buttonRightMenu = buttonRightMenu;
    this.buttonSettings = buttonSettings;
    this.imageFlashlight = imageFlashlight;
    this.seekBarBrightness = seekBarBrightness;
    this.seekBarSensitivity = seekBarSensitivity;
    this.switchAutoStart = switchAutoStart;
    this.switchFlashlight = switchFlashlight;
    this.switchService = switchService;
    this.textBrightnessSupport = textBrightnessSupport;
    this.textBrightnessValue = textBrightnessValue;
    this.textFlashlightStatus = textFlashlightStatus;
    this.textNotificationBlocked = textNotificationBlocked;
    this.textSensitivityValue = textSensitivityValue;
    this.textServiceStatus = textServiceStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root's own layout params are not
   * generated from a parent.
   */
  @NonNull
  public static PageMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, and the root is added manually afterwards. A true
   * attachToParent with a null parent throws a NullPointerException at addView.
   */
  @NonNull
  public static PageMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.page_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup stores its id first, so a null result breaks out with id naming the missing view.
   * Checks run in the order below, and only the first failure is reported.
   */
  @NonNull
  public static PageMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every break from this block leads to the error path, because its last statement returns.
    missingId: {
      id = R.id.bannerNotificationBlocked;
      LinearLayout bannerNotificationBlocked = ViewBindings.findChildViewById(rootView, id);
      if (bannerNotificationBlocked == null) {
        break missingId;
      }

      id = R.id.buttonNotificationSettings;
      TextView buttonNotificationSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonNotificationSettings == null) {
        break missingId;
      }

      id = R.id.buttonRightMenu;
      TextView buttonRightMenu = ViewBindings.findChildViewById(rootView, id);
      if (buttonRightMenu == null) {
        break missingId;
      }

      id = R.id.buttonSettings;
      ImageButton buttonSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettings == null) {
        break missingId;
      }

      id = R.id.imageFlashlight;
      ImageView imageFlashlight = ViewBindings.findChildViewById(rootView, id);
      if (imageFlashlight == null) {
        break missingId;
      }

      id = R.id.seekBarBrightness;
      SeekBar seekBarBrightness = ViewBindings.findChildViewById(rootView, id);
      if (seekBarBrightness == null) {
        break missingId;
      }

      id = R.id.seekBarSensitivity;
      SeekBar seekBarSensitivity = ViewBindings.findChildViewById(rootView, id);
      if (seekBarSensitivity == null) {
        break missingId;
      }

      id = R.id.switchAutoStart;
      SwitchMaterial switchAutoStart = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoStart == null) {
        break missingId;
      }

      id = R.id.switchFlashlight;
      SwitchMaterial switchFlashlight = ViewBindings.findChildViewById(rootView, id);
      if (switchFlashlight == null) {
        break missingId;
      }

      id = R.id.switchService;
      SwitchMaterial switchService = ViewBindings.findChildViewById(rootView, id);
      if (switchService == null) {
        break missingId;
      }

      id = R.id.textBrightnessSupport;
      TextView textBrightnessSupport = ViewBindings.findChildViewById(rootView, id);
      if (textBrightnessSupport == null) {
        break missingId;
      }

      id = R.id.textBrightnessValue;
      TextView textBrightnessValue = ViewBindings.findChildViewById(rootView, id);
      if (textBrightnessValue == null) {
        break missingId;
      }

      id = R.id.textFlashlightStatus;
      TextView textFlashlightStatus = ViewBindings.findChildViewById(rootView, id);
      if (textFlashlightStatus == null) {
        break missingId;
      }

      id = R.id.textNotificationBlocked;
      TextView textNotificationBlocked = ViewBindings.findChildViewById(rootView, id);
      if (textNotificationBlocked == null) {
        break missingId;
      }

      id = R.id.textSensitivityValue;
      TextView textSensitivityValue = ViewBindings.findChildViewById(rootView, id);
      if (textSensitivityValue == null) {
        break missingId;
      }

      id = R.id.textServiceStatus;
      TextView textServiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (textServiceStatus == null) {
        break missingId;
      }

      // Runs only when all sixteen lookups succeeded; the cast fails with ClassCastException if
      // the root is not a LinearLayout.
      return new PageMainBinding((LinearLayout) rootView, bannerNotificationBlocked,
          buttonNotificationSettings, buttonRightMenu, buttonSettings, imageFlashlight,
          seekBarBrightness, seekBarSensitivity, switchAutoStart, switchFlashlight, switchService,
          textBrightnessSupport, textBrightnessValue, textFlashlightStatus,
          textNotificationBlocked, textSensitivityValue, textServiceStatus);
    }
    // The numeric id is turned into its resource name so that the message identifies which view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is thrown before any instance is created, so no partially filled binding
    // escapes.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
