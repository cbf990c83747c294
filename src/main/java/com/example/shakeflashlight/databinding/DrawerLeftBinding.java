/*
 * Gives typed access to the nine required child views of the drawer_left layout. Both inflate
 * overloads build the tree from R.layout.drawer_left and pass its root to bind. Callers that
 * already hold an inflated tree can call bind directly. bind looks each id up in a fixed order and
 * throws on the first one that is absent, so an instance is only created with every field set to a
 * found view.
 */
package com.example.shakeflashlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.example.shakeflashlight.R;

public final class DrawerLeftBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttonAddImage;

  @NonNull
  public final ImageView buttonEdit;

  @NonNull
  public final LinearLayout layoutEmptyCarousel;

  @NonNull
  public final LinearLayout layoutIndicator;

  @NonNull
  public final LinearLayout menuCheckUpdate;

  @NonNull
  public final LinearLayout menuFeedback;

  @NonNull
  public final LinearLayout menuRunLog;

  @NonNull
  public final LinearLayout menuSettings;

  @NonNull
  public final ViewPager2 viewPagerCarousel;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private DrawerLeftBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonAddImage, @NonNull ImageView buttonEdit,
      @NonNull LinearLayout layoutEmptyCarousel, @NonNull LinearLayout layoutIndicator,
      @NonNull LinearLayout menuCheckUpdate, @NonNull LinearLayout menuFeedback,
      @NonNull LinearLayout menuRunLog, @NonNull LinearLayout menuSettings,
      @NonNull ViewPager2 viewPagerCarousel) {
    this.rootView = rootView;
    this.buttonAddImage = buttonAddImage;
    this.buttonEdit = buttonEdit;
    this.layoutEmptyCarousel = layoutEmptyCarousel;
    this.layoutIndicator = layoutIndicator;
    this.menuCheckUpdate = menuCheckUpdate;
    this.menuFeedback = menuFeedback;
    this.menuRunLog = menuRunLog;
    this.menuSettings = menuSettings;
    this.viewPagerCarousel = viewPagerCarousel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerLeftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerLeftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent so the inflater can build the root's LayoutParams from it, but always with
    // attach false. Attaching is done by hand on the next lines, so bind receives the layout root
    // itself rather than the parent that inflate returns when it attaches.
    View root = inflater.inflate(R.layout.drawer_left, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerLeftBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each step sets id before its lookup, so a break leaves id naming the view that was not
    // found. A later view is never looked up once an earlier one is missing.
    missingId: {
      id = R.id.buttonAddImage;
      LinearLayout buttonAddImage = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddImage == null) {
        break missingId;
      }

      id = R.id.buttonEdit;
      ImageView buttonEdit = ViewBindings.findChildViewById(rootView, id);
      if (buttonEdit == null) {
        break missingId;
      }

      id = R.id.layoutEmptyCarousel;
      LinearLayout layoutEmptyCarousel = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmptyCarousel == null) {
        break missingId;
      }

      id = R.id.layoutIndicator;
      LinearLayout layoutIndicator = ViewBindings.findChildViewById(rootView, id);
      if (layoutIndicator == null) {
        break missingId;
      }

      id = R.id.menuCheckUpdate;
      LinearLayout menuCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (menuCheckUpdate == null) {
        break missingId;
      }

      id = R.id.menuFeedback;
      LinearLayout menuFeedback = ViewBindings.findChildViewById(rootView, id);
      if (menuFeedback == null) {
        break missingId;
      }

      id = R.id.menuRunLog;
      LinearLayout menuRunLog = ViewBindings.findChildViewById(rootView, id);
      if (menuRunLog == null) {
        break missingId;
      }

      id = R.id.menuSettings;
      LinearLayout menuSettings = ViewBindings.findChildViewById(rootView, id);
      if (menuSettings == null) {
        break missingId;
      }

      id = R.id.viewPagerCarousel;
      ViewPager2 viewPagerCarousel = ViewBindings.findChildViewById(rootView, id);
      if (viewPagerCarousel == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned non-null.
      return new DrawerLeftBinding((LinearLayout) rootView, buttonAddImage, buttonEdit,
          layoutEmptyCarousel, layoutIndicator, menuCheckUpdate, menuFeedback, menuRunLog,
          menuSettings, viewPagerCarousel);
    }
    // Example: if buttonAddImage and buttonEdit are found but layoutEmptyCarousel is not, id holds
    // R.id.layoutEmptyCarousel and the message ends with its resource name in package:id/name
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
