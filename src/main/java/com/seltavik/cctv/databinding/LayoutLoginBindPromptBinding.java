/*
 * Typed handle for the login bind prompt layout: the inflate overloads build the view tree and
 * pass its root to bind, which looks up the two buttons by ID once and keeps them in final fields
 * so callers use them directly.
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

public final class LayoutLoginBindPromptBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBindThisDevice;

  @NonNull
  public final MaterialButton btnJustView;

  private LayoutLoginBindPromptBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBindThisDevice, @NonNull MaterialButton btnJustView) {
    this.rootView = rootView;
    this.btnBindThisDevice = btnBindThisDevice;
    this.btnJustView = btnJustView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLoginBindPromptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLoginBindPromptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the root get layout params suited to it, while attaching is left to
    // the step below so bind still receives the layout's own root.
    View root = inflater.inflate(R.layout.layout_login_bind_prompt, parent, false);
    // attachToParent true needs a non-null parent, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLoginBindPromptBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before each lookup, so breaking out of this block leaves it holding the ID that
    // was not found, and the code after the block reports it.
    missingId: {
      id = R.id.btnBindThisDevice;
      MaterialButton btnBindThisDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnBindThisDevice == null) {
        break missingId;
      }

      id = R.id.btnJustView;
      MaterialButton btnJustView = ViewBindings.findChildViewById(rootView, id);
      if (btnJustView == null) {
        break missingId;
      }

      // The root must be a LinearLayout; another root type throws ClassCastException.
      return new LayoutLoginBindPromptBinding((LinearLayout) rootView, btnBindThisDevice,
          btnJustView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
