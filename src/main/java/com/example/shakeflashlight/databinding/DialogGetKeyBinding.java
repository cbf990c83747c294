/*
 * Binds the get-key dialog layout: a close button plus a nested binding for an included list
 * layout. inflate inflates R.layout.dialog_get_key and passes the root to bind, which finds both
 * children and builds the nested binding from the second one before constructing this object.
 */
package com.example.shakeflashlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shakeflashlight.R;

public final class DialogGetKeyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnGetKeyClose;

  /**
   * A binding of its own rather than a plain view, so the included layout's children are reached
   * through it.
   */
  @NonNull
  public final LayoutGetKeyListBinding getKeyList;

  private DialogGetKeyBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnGetKeyClose, @NonNull LayoutGetKeyListBinding getKeyList) {
    this.rootView = rootView;
    this.btnGetKeyClose = btnGetKeyClose;
    this.getKeyList = getKeyList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGetKeyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGetKeyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached; attachment, when requested, happens in the next step and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.dialog_get_key, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGetKeyBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      id = R.id.btnGetKeyClose;
      TextView btnGetKeyClose = ViewBindings.findChildViewById(rootView, id);
      if (btnGetKeyClose == null) {
        break missingId;
      }

      id = R.id.getKeyList;
      // Typed as plain View because it is only handed on to the nested bind.
      View getKeyList = ViewBindings.findChildViewById(rootView, id);
      if (getKeyList == null) {
        break missingId;
      }
      // Any exception the nested bind throws propagates out of this call, since nothing here
      // catches it.
      LayoutGetKeyListBinding binding_getKeyList = LayoutGetKeyListBinding.bind(getKeyList);

      return new DialogGetKeyBinding((LinearLayout) rootView, btnGetKeyClose, binding_getKeyList);
    }
    // Yields a full name such as com.example.shakeflashlight:id/getKeyList for the error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
