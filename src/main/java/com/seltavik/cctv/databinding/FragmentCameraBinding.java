package com.seltavik.cctv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pedro.library.view.OpenGlView;
import com.seltavik.cctv.R;

public final class FragmentCameraBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final OpenGlView previewView;

  @NonNull
  public final TextView previewOverlay;

  @NonNull
  public final View pulseIndicator;

  @NonNull
  public final View recIndicator;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvResolution;

  @NonNull
  public final ImageButton btnPreviewToggle;

  @NonNull
  public final MaterialButton btnSwitchCamera;

  @NonNull
  public final MaterialButton btnFlash;

  @NonNull
  public final MaterialButton btnSnapshot;

  @NonNull
  public final ImageButton btnRecord;

  @NonNull
  public final TextView tvRecordLabel;

  @NonNull
  public final FloatingActionButton fabStream;

  @NonNull
  public final TextView tvStreamLabel;

  private FragmentCameraBinding(@NonNull FrameLayout rootView, @NonNull OpenGlView previewView,
      @NonNull TextView previewOverlay, @NonNull View pulseIndicator, @NonNull View recIndicator,
      @NonNull TextView tvStatus, @NonNull TextView tvResolution,
      @NonNull ImageButton btnPreviewToggle, @NonNull MaterialButton btnSwitchCamera,
      @NonNull MaterialButton btnFlash, @NonNull MaterialButton btnSnapshot,
      @NonNull ImageButton btnRecord, @NonNull TextView tvRecordLabel,
      @NonNull FloatingActionButton fabStream, @NonNull TextView tvStreamLabel) {
    this.rootView = rootView;
    this.previewView = previewView;
    this.previewOverlay = previewOverlay;
    this.pulseIndicator = pulseIndicator;
    this.recIndicator = recIndicator;
    this.tvStatus = tvStatus;
    this.tvResolution = tvResolution;
    this.btnPreviewToggle = btnPreviewToggle;
    this.btnSwitchCamera = btnSwitchCamera;
    this.btnFlash = btnFlash;
    this.btnSnapshot = btnSnapshot;
    this.btnRecord = btnRecord;
    this.tvRecordLabel = tvRecordLabel;
    this.fabStream = fabStream;
    this.tvStreamLabel = tvStreamLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.previewView;
      OpenGlView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.previewOverlay;
      TextView previewOverlay = ViewBindings.findChildViewById(rootView, id);
      if (previewOverlay == null) {
        break missingId;
      }

      id = R.id.pulseIndicator;
      View pulseIndicator = ViewBindings.findChildViewById(rootView, id);
      if (pulseIndicator == null) {
        break missingId;
      }

      id = R.id.recIndicator;
      View recIndicator = ViewBindings.findChildViewById(rootView, id);
      if (recIndicator == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvResolution;
      TextView tvResolution = ViewBindings.findChildViewById(rootView, id);
      if (tvResolution == null) {
        break missingId;
      }

      id = R.id.btnPreviewToggle;
      ImageButton btnPreviewToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewToggle == null) {
        break missingId;
      }

      id = R.id.btnSwitchCamera;
      MaterialButton btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCamera == null) {
        break missingId;
      }

      id = R.id.btnFlash;
      MaterialButton btnFlash = ViewBindings.findChildViewById(rootView, id);
      if (btnFlash == null) {
        break missingId;
      }

      id = R.id.btnSnapshot;
      MaterialButton btnSnapshot = ViewBindings.findChildViewById(rootView, id);
      if (btnSnapshot == null) {
        break missingId;
      }

      id = R.id.btnRecord;
      ImageButton btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.tvRecordLabel;
      TextView tvRecordLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordLabel == null) {
        break missingId;
      }

      id = R.id.fabStream;
      FloatingActionButton fabStream = ViewBindings.findChildViewById(rootView, id);
      if (fabStream == null) {
        break missingId;
      }

      id = R.id.tvStreamLabel;
      TextView tvStreamLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvStreamLabel == null) {
        break missingId;
      }

      return new FragmentCameraBinding((FrameLayout) rootView, previewView, previewOverlay,
          pulseIndicator, recIndicator, tvStatus, tvResolution, btnPreviewToggle, btnSwitchCamera,
          btnFlash, btnSnapshot, btnRecord, tvRecordLabel, fabStream, tvStreamLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
