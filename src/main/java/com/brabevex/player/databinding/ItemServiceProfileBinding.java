/*
 * Binds the item_service_profile layout: its LinearLayout root and four TextViews become final
 * fields, built only by bind after each lookup succeeds. The inflate overloads inflate the layout
 * and hand its root to bind, and bind can also wrap a view that was inflated elsewhere. serviceRow
 * is not a separate child but the root itself, so serviceRow and getRoot() return the same object.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

public final class ItemServiceProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView manageService;

  @NonNull
  public final TextView serviceMeta;

  @NonNull
  public final TextView serviceName;

  @NonNull
  public final LinearLayout serviceRow;

  @NonNull
  public final TextView serviceStatus;

  private ItemServiceProfileBinding(@NonNull LinearLayout rootView,
      @NonNull TextView manageService, @NonNull TextView serviceMeta,
      @NonNull TextView serviceName, @NonNull LinearLayout serviceRow,
      @NonNull TextView serviceStatus) {
    this.rootView = rootView;
    this.manageService = manageService;
    this.serviceMeta = serviceMeta;
    this.serviceName = serviceName;
    this.serviceRow = serviceRow;
    this.serviceStatus = serviceStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServiceProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServiceProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView rather than by the inflater, so root stays the inflated layout
    // root that bind expects. A null parent with attachToParent true fails at addView with a
    // NullPointerException.
    View root = inflater.inflate(R.layout.item_service_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServiceProfileBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; on the first missing one, breaks out with its id.
    int id;
    missingId: {
      id = R.id.manageService;
      TextView manageService = ViewBindings.findChildViewById(rootView, id);
      if (manageService == null) {
        break missingId;
      }

      id = R.id.serviceMeta;
      TextView serviceMeta = ViewBindings.findChildViewById(rootView, id);
      if (serviceMeta == null) {
        break missingId;
      }

      id = R.id.serviceName;
      TextView serviceName = ViewBindings.findChildViewById(rootView, id);
      if (serviceName == null) {
        break missingId;
      }

      // serviceRow needs no lookup or null check because it is the root, which findChildViewById
      // does not search. The cast throws ClassCastException if the root is not a LinearLayout.
      LinearLayout serviceRow = (LinearLayout) rootView;

      id = R.id.serviceStatus;
      TextView serviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (serviceStatus == null) {
        break missingId;
      }

      return new ItemServiceProfileBinding((LinearLayout) rootView, manageService, serviceMeta,
          serviceName, serviceRow, serviceStatus);
    }
    // id still holds the failed lookup's id, so the message names that view. For example, it names
    // serviceMeta when manageService was found but serviceMeta was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
