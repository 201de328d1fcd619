/*
 * Binds the login mode selection layout to a class with one final field per button, so callers
 * reach the camera and viewer buttons without searching the tree again; inflate creates the views
 * and delegates to bind, which does the lookups.
 */
package com.seltavik.cctv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.seltavik.cctv.R;

public final class LayoutLoginModeSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCameraMode;

  @NonNull
  public final MaterialButton btnViewerMode;

  private LayoutLoginModeSelectBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCameraMode, @NonNull MaterialButton btnViewerMode) {
    this.rootView = rootView;
    this.btnCameraMode = btnCameraMode;
    this.btnViewerMode = btnViewerMode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLoginModeSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLoginModeSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added by hand only when asked, which keeps bind working
    // on the layout root rather than on the parent.
    View root = inflater.inflate(R.layout.layout_login_mode_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLoginModeSelectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A failed lookup breaks out with id still holding that lookup's ID, so the first missing
    // button is the one reported.
    missingId: {
      id = R.id.btnCameraMode;
      MaterialButton btnCameraMode = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraMode == null) {
        break missingId;
      }

      id = R.id.btnViewerMode;
      MaterialButton btnViewerMode = ViewBindings.findChildViewById(rootView, id);
      if (btnViewerMode == null) {
        break missingId;
      }

      return new LayoutLoginModeSelectBinding((LinearLayout) rootView, btnCameraMode, btnViewerMode);
    }
    // The ID is turned into its resource name so the exception message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
