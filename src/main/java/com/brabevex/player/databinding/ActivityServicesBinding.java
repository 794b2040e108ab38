/*
 * Binds the services screen: inflate loads R.layout.activity_services and passes the root to bind.
 * bind resolves four required views, among them an ImageButton and a RecyclerView. It returns a
 * holder only when all four are present and the root is a FrameLayout, and otherwise throws.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

public final class ActivityServicesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView activeService;

  @NonNull
  public final TextView addService;

  @NonNull
  public final ImageButton back;

  @NonNull
  public final RecyclerView services;

  private ActivityServicesBinding(@NonNull FrameLayout rootView, @NonNull TextView activeService,
      @NonNull TextView addService, @NonNull ImageButton back, @NonNull RecyclerView services) {
    this.rootView = rootView;
    this.activeService = activeService;
    this.addService = addService;
    this.back = back;
    this.services = services;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that root stays the layout's own view; passing true for
    // attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_services, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServicesBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in `id`.
    int id;
    // A missing view breaks out with its id still in id. For example, if back is absent, id holds
    // R.id.back and services is never looked up.
    missingId: {
      id = R.id.activeService;
      TextView activeService = ViewBindings.findChildViewById(rootView, id);
      if (activeService == null) {
        break missingId;
      }

      id = R.id.addService;
      TextView addService = ViewBindings.findChildViewById(rootView, id);
      if (addService == null) {
        break missingId;
      }

      id = R.id.back;
      ImageButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.services;
      RecyclerView services = ViewBindings.findChildViewById(rootView, id);
      if (services == null) {
        break missingId;
      }

      // The RecyclerView is returned as found, with no adapter or layout manager set, so the
      // caller must supply both.
      return new ActivityServicesBinding((FrameLayout) rootView, activeService, addService, back,
          services);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
