/*
 * Wraps the avatar_cell layout, whose whole content is one ImageView, giving it the same inflate
 * and bind entry points as the other bindings.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.brabevex.player.R;

public final class AvatarCellBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  private AvatarCellBinding(@NonNull ImageView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static AvatarCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AvatarCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the other bindings, inflation never attaches. Attaching is a separate addView call, so
    // a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.avatar_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AvatarCellBinding bind(@NonNull View rootView) {
    // Explicit null check, because no id lookup runs that would otherwise fail first. A root of
    // any class other than ImageView fails at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new AvatarCellBinding((ImageView) rootView);
  }
}
