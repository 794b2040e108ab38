/*
 * Binds the six views of the dialog_speed_test layout, five TextViews and one ProgressBar, to
 * final fields. inflate builds the tree from that layout and hands the root to bind. bind resolves
 * each child by id and either returns a complete binding or throws, naming the first child it
 * could not find. The root has to be a LinearLayout because bind casts it.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

public final class DialogSpeedTestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView speedCancel;

  @NonNull
  public final TextView speedLatency;

  @NonNull
  public final ProgressBar speedProgress;

  @NonNull
  public final TextView speedQuality;

  @NonNull
  public final TextView speedResult;

  @NonNull
  public final TextView speedStatus;

  /**
   * Private: only bind calls this, after confirming that all six children exist.
   */
  private DialogSpeedTestBinding(@NonNull LinearLayout rootView, @NonNull TextView speedCancel,
      @NonNull TextView speedLatency, @NonNull ProgressBar speedProgress,
      @NonNull TextView speedQuality, @NonNull TextView speedResult, @NonNull TextView speedStatus) {
    this.rootView = rootView;
    this.speedCancel = speedCancel;
    this.speedLatency = speedLatency;
    this.speedProgress = speedProgress;
    this.speedQuality = speedQuality;
    this.speedResult = speedResult;
    this.speedStatus = speedStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSpeedTestBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root comes back detached and without layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSpeedTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false only supplies layout params; the manual addView below
    // attaches the view, so bind still receives the layout root and not the parent.
    View root = inflater.inflate(R.layout.dialog_speed_test, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order and speedCancel is checked first, so a root with none of these
   * children produces an error naming speedCancel.
   */
  @NonNull
  public static DialogSpeedTestBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id so the error can name it.
    int id;
    missingId: {
      // Each assignment to id comes before its lookup, so the labeled break leaves the failing id
      // behind for the message.
      id = R.id.speedCancel;
      TextView speedCancel = ViewBindings.findChildViewById(rootView, id);
      if (speedCancel == null) {
        break missingId;
      }

      id = R.id.speedLatency;
      TextView speedLatency = ViewBindings.findChildViewById(rootView, id);
      if (speedLatency == null) {
        break missingId;
      }

      id = R.id.speedProgress;
      ProgressBar speedProgress = ViewBindings.findChildViewById(rootView, id);
      if (speedProgress == null) {
        break missingId;
      }

      id = R.id.speedQuality;
      TextView speedQuality = ViewBindings.findChildViewById(rootView, id);
      if (speedQuality == null) {
        break missingId;
      }

      id = R.id.speedResult;
      TextView speedResult = ViewBindings.findChildViewById(rootView, id);
      if (speedResult == null) {
        break missingId;
      }

      id = R.id.speedStatus;
      TextView speedStatus = ViewBindings.findChildViewById(rootView, id);
      if (speedStatus == null) {
        break missingId;
      }

      // Reached only with all six views found; any root that is not a LinearLayout fails this
      // cast.
      return new DialogSpeedTestBinding((LinearLayout) rootView, speedCancel, speedLatency,
          speedProgress, speedQuality, speedResult, speedStatus);
    }
    // Converts the id to its resource name for a readable message; a missing speedStatus, for
    // example, gives a name ending in id/speedStatus.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
