/*
 * Binds the p431_row layout: its LinearLayout root plus two ImageViews and two TextViews, reached
 * through public final fields. An instance is created only by bind, after each of p431_arrow,
 * p431_icon, p431_label and p431_value is found under the root. The inflate overloads inflate the
 * layout and pass its root to bind.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

public final class P431RowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView p431Arrow;

  @NonNull
  public final ImageView p431Icon;

  @NonNull
  public final TextView p431Label;

  @NonNull
  public final TextView p431Value;

  private P431RowBinding(@NonNull LinearLayout rootView, @NonNull ImageView p431Arrow,
      @NonNull ImageView p431Icon, @NonNull TextView p431Label, @NonNull TextView p431Value) {
    this.rootView = rootView;
    this.p431Arrow = p431Arrow;
    this.p431Icon = p431Icon;
    this.p431Label = p431Label;
    this.p431Value = p431Value;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static P431RowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static P431RowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent while attachToRoot is false lets the inflater give the row the parent's
    // layout params without attaching it. addView then attaches it only when asked, and throws a
    // NullPointerException when parent is null.
    View root = inflater.inflate(R.layout.p431_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static P431RowBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; on the first missing one, breaks out with its id.
    int id;
    missingId: {
      id = R.id.p431_arrow;
      ImageView p431Arrow = ViewBindings.findChildViewById(rootView, id);
      if (p431Arrow == null) {
        break missingId;
      }

      id = R.id.p431_icon;
      ImageView p431Icon = ViewBindings.findChildViewById(rootView, id);
      if (p431Icon == null) {
        break missingId;
      }

      id = R.id.p431_label;
      TextView p431Label = ViewBindings.findChildViewById(rootView, id);
      if (p431Label == null) {
        break missingId;
      }

      id = R.id.p431_value;
      TextView p431Value = ViewBindings.findChildViewById(rootView, id);
      if (p431Value == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the view passed to bind is not a LinearLayout.
      return new P431RowBinding((LinearLayout) rootView, p431Arrow, p431Icon, p431Label, p431Value);
    }
    // getResourceName turns the numeric id into its resource name for the message. If the id has
    // no resource name, it throws Resources.NotFoundException instead of the NullPointerException
    // below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
