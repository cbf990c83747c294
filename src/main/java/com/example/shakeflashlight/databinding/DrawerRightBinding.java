/*
 * Gives typed access to the five required child views of the drawer_right layout, including a
 * WebView and its FrameLayout container. inflate builds the tree from R.layout.drawer_right and
 * hands the root to bind. bind resolves each id in order and throws on the first one that is
 * absent, so no instance holds a missing view.
 */
package com.example.shakeflashlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shakeflashlight.R;

public final class DrawerRightBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnAiBack;

  @NonNull
  public final TextView tabOverseaAi;

  @NonNull
  public final TextView tabQwenAi;

  @NonNull
  public final FrameLayout webAiContainer;

  @NonNull
  public final WebView webAiView;

  /**
   * Private, so instances are built only by bind once all five lookups succeed.
   */
  private DrawerRightBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnAiBack,
      @NonNull TextView tabOverseaAi, @NonNull TextView tabQwenAi,
      @NonNull FrameLayout webAiContainer, @NonNull WebView webAiView) {
    this.rootView = rootView;
    this.btnAiBack = btnAiBack;
    this.tabOverseaAi = tabOverseaAi;
    this.tabQwenAi = tabQwenAi;
    this.webAiContainer = webAiContainer;
    this.webAiView = webAiView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerRightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced off here and done by the addView below, so bind gets the inflated root.
    // parent is still passed so the root's layout parameters can be built from it.
    View root = inflater.inflate(R.layout.drawer_right, parent, false);
    if (attachToParent) {
      // attachToParent set to true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerRightBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The order of the steps below decides which id is reported when several views are missing:
    // btnAiBack is checked first and webAiView last.
    missingId: {
      id = R.id.btnAiBack;
      ImageView btnAiBack = ViewBindings.findChildViewById(rootView, id);
      if (btnAiBack == null) {
        break missingId;
      }

      id = R.id.tabOverseaAi;
      TextView tabOverseaAi = ViewBindings.findChildViewById(rootView, id);
      if (tabOverseaAi == null) {
        break missingId;
      }

      id = R.id.tabQwenAi;
      TextView tabQwenAi = ViewBindings.findChildViewById(rootView, id);
      if (tabQwenAi == null) {
        break missingId;
      }

      id = R.id.webAiContainer;
      FrameLayout webAiContainer = ViewBindings.findChildViewById(rootView, id);
      if (webAiContainer == null) {
        break missingId;
      }

      id = R.id.webAiView;
      WebView webAiView = ViewBindings.findChildViewById(rootView, id);
      if (webAiView == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a LinearLayout.
      return new DrawerRightBinding((LinearLayout) rootView, btnAiBack, tabOverseaAi, tabQwenAi,
          webAiContainer, webAiView);
    }
    // Turns the failing numeric id into its resource name so the exception names the view. For
    // example, it names the entry for webAiView if only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
