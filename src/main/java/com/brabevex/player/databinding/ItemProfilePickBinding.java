/*
 * Holds typed references to the four child views of the item_profile_pick layout and to its
 * LinearLayout root, so callers can reach them without repeated lookups. Instances come only from
 * bind. Callers can use bind directly on an existing view, or reach it through either inflate
 * overload, which inflates the layout first. bind checks every child before the constructor runs,
 * so each public field is non-null once an instance exists, and a missing child throws instead.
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

public final class ItemProfilePickBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView profileAvatar;

  @NonNull
  public final ImageView profileLogo;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final TextView profileUser;

  private ItemProfilePickBinding(@NonNull LinearLayout rootView, @NonNull TextView profileAvatar,
      @NonNull ImageView profileLogo, @NonNull TextView profileName,
      @NonNull TextView profileUser) {
    this.rootView = rootView;
    this.profileAvatar = profileAvatar;
    this.profileLogo = profileLogo;
    this.profileName = profileName;
    this.profileUser = profileUser;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProfilePickBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfilePickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true, so root is the layout's
    // own root rather than parent. A non-null parent still supplies layout params for it. If
    // attachToParent is true while parent is null, the addView call throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_profile_pick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfilePickBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; on the first missing one, breaks out with its id.
    int id;
    missingId: {
      id = R.id.profileAvatar;
      TextView profileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatar == null) {
        break missingId;
      }

      id = R.id.profileLogo;
      ImageView profileLogo = ViewBindings.findChildViewById(rootView, id);
      if (profileLogo == null) {
        break missingId;
      }

      id = R.id.profileName;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.profileUser;
      TextView profileUser = ViewBindings.findChildViewById(rootView, id);
      if (profileUser == null) {
        break missingId;
      }

      return new ItemProfilePickBinding((LinearLayout) rootView, profileAvatar, profileLogo,
          profileName, profileUser);
    }
    // Only a break reaches this line, so id holds the last id tried. For example, if profileAvatar
    // is found but profileLogo is not, the message names the profileLogo resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
