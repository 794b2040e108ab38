/*
 * Binds one row of the item_guide_timeline layout: a cells LinearLayout, a channel TextView and a
 * logo ImageView under a LinearLayout root. inflate creates the row and passes its root to bind.
 * bind looks up the three children in order and throws, naming the first one it cannot find, so a
 * returned binding never has a null field.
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

public final class ItemGuideTimelineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout cells;

  @NonNull
  public final TextView channel;

  @NonNull
  public final ImageView g431Logo;

  /**
   * Private: reached only from bind once all three children exist.
   */
  private ItemGuideTimelineBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout cells,
      @NonNull TextView channel, @NonNull ImageView g431Logo) {
    this.rootView = rootView;
    this.cells = cells;
    this.channel = channel;
    this.g431Logo = g431Logo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGuideTimelineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGuideTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the row itself; any parent supplies only layout
    // params until the optional addView below.
    View root = inflater.inflate(R.layout.item_guide_timeline, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookup order is cells, channel, g431_logo; if a row lacks both channel and the logo, only
   * channel is reported.
   */
  @NonNull
  public static ItemGuideTimelineBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id so the error can name it.
    int id;
    missingId: {
      id = R.id.cells;
      LinearLayout cells = ViewBindings.findChildViewById(rootView, id);
      if (cells == null) {
        break missingId;
      }

      id = R.id.channel;
      TextView channel = ViewBindings.findChildViewById(rootView, id);
      if (channel == null) {
        break missingId;
      }

      // The resource id g431_logo is exposed as the field g431Logo.
      id = R.id.g431_logo;
      ImageView g431Logo = ViewBindings.findChildViewById(rootView, id);
      if (g431Logo == null) {
        break missingId;
      }

      // All three children were found; the cast throws ClassCastException if the root is not a
      // LinearLayout.
      return new ItemGuideTimelineBinding((LinearLayout) rootView, cells, channel, g431Logo);
    }
    // Converts the failing id to its package:type/entry name, so a missing cells view gives a
    // message ending in id/cells.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
