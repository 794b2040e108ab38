/*
 * Binds the p431_panel layout: a LinearLayout root holding a close ImageView, a heading TextView,
 * a more TextView, a ScrollView and a LinearLayout named p431List. bind looks these up in that
 * order by their p431_ ids. Only when all five exist does it call the private constructor, so the
 * public fields are never null. The inflate overloads inflate the layout, delegate to bind, and
 * add the root to a parent only on request.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

public final class P431PanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView p431Close;

  @NonNull
  public final TextView p431Heading;

  @NonNull
  public final LinearLayout p431List;

  @NonNull
  public final TextView p431More;

  @NonNull
  public final ScrollView p431Scroll;

  private P431PanelBinding(@NonNull LinearLayout rootView, @NonNull ImageView p431Close,
      @NonNull TextView p431Heading, @NonNull LinearLayout p431List, @NonNull TextView p431More,
      @NonNull ScrollView p431Scroll) {
    this.rootView = rootView;
    this.p431Close = p431Close;
    this.p431Heading = p431Heading;
    this.p431List = p431List;
    this.p431More = p431More;
    this.p431Scroll = p431Scroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static P431PanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static P431PanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed as attachToRoot so the inflater returns the panel root itself. Attaching
    // afterwards with addView gives the same tree while keeping bind's argument the panel root. A
    // null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.p431_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static P431PanelBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; on the first missing one, breaks out with its id.
    int id;
    missingId: {
      id = R.id.p431_close;
      ImageView p431Close = ViewBindings.findChildViewById(rootView, id);
      if (p431Close == null) {
        break missingId;
      }

      id = R.id.p431_heading;
      TextView p431Heading = ViewBindings.findChildViewById(rootView, id);
      if (p431Heading == null) {
        break missingId;
      }

      // p431List is found by id like any other child and is a LinearLayout distinct from the root
      // LinearLayout returned by getRoot.
      id = R.id.p431_list;
      LinearLayout p431List = ViewBindings.findChildViewById(rootView, id);
      if (p431List == null) {
        break missingId;
      }

      id = R.id.p431_more;
      TextView p431More = ViewBindings.findChildViewById(rootView, id);
      if (p431More == null) {
        break missingId;
      }

      id = R.id.p431_scroll;
      ScrollView p431Scroll = ViewBindings.findChildViewById(rootView, id);
      if (p431Scroll == null) {
        break missingId;
      }

      return new P431PanelBinding((LinearLayout) rootView, p431Close, p431Heading, p431List,
          p431More, p431Scroll);
    }
    // If only p431_scroll is absent, all earlier checks pass, id is R.id.p431_scroll, and the
    // message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
