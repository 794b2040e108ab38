/*
 * Binds the item_wide_tile layout, whose root is a FrameLayout, to an object holding its image and
 * two text children. Either inflate overload inflates the layout and passes the root to bind. bind
 * finds tileImage, tileName and tileSub in that order and builds the binding only when all three
 * exist, so no field is ever null.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

public final class ItemWideTileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView tileImage;

  @NonNull
  public final TextView tileName;

  @NonNull
  public final TextView tileSub;

  private ItemWideTileBinding(@NonNull FrameLayout rootView, @NonNull ImageView tileImage,
      @NonNull TextView tileName, @NonNull TextView tileSub) {
    this.rootView = rootView;
    this.tileImage = tileImage;
    this.tileName = tileName;
    this.tileSub = tileSub;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWideTileBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated root gets no layout params from a parent and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWideTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_wide_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWideTileBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; on the first missing one, breaks out with its id.
    int id;
    missingId: {
      id = R.id.tileImage;
      ImageView tileImage = ViewBindings.findChildViewById(rootView, id);
      if (tileImage == null) {
        break missingId;
      }

      id = R.id.tileName;
      TextView tileName = ViewBindings.findChildViewById(rootView, id);
      if (tileName == null) {
        break missingId;
      }

      id = R.id.tileSub;
      TextView tileSub = ViewBindings.findChildViewById(rootView, id);
      if (tileSub == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout. A root of another type passed to bind
      // fails here with ClassCastException, even after all three children are found.
      return new ItemWideTileBinding((FrameLayout) rootView, tileImage, tileName, tileSub);
    }
    // Only a break reaches this line, with id set to the first child that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
