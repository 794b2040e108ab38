/*
 * Binds the c431_poster layout, a LinearLayout holding an image and several text views, so callers
 * can fill one poster through typed fields. The inflate methods build the tree and pass it to
 * bind, which checks the six child ids in order and throws, naming the first one absent. The
 * layout's root is exposed twice, through getRoot and through posterRoot, and both refer to the
 * same object.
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

public final class C431PosterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView c431Meta;

  @NonNull
  public final TextView posterDual;

  @NonNull
  public final TextView posterFavorite;

  @NonNull
  public final ImageView posterImage;

  @NonNull
  public final TextView posterLabel;

  @NonNull
  public final TextView posterNew;

  /**
   * This is the layout root itself, not a child; it holds the same reference as rootView, so
   * changes made through either field act on one view.
   */
  @NonNull
  public final LinearLayout posterRoot;

  private C431PosterBinding(@NonNull LinearLayout rootView, @NonNull TextView c431Meta,
      @NonNull TextView posterDual, @NonNull TextView posterFavorite,
      @NonNull ImageView posterImage, @NonNull TextView posterLabel, @NonNull TextView posterNew,
      @NonNull LinearLayout posterRoot) {
    this.rootView = rootView;
    this.c431Meta = c431Meta;
    this.posterDual = posterDual;
    this.posterFavorite = posterFavorite;
    this.posterImage = posterImage;
    this.posterLabel = posterLabel;
    this.posterNew = posterNew;
    this.posterRoot = posterRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static C431PosterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static C431PosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.c431_poster, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static C431PosterBinding bind(@NonNull View rootView) {
    int id;
    // The same single-exit pattern as the other multi-view bindings: each failed lookup breaks out
    // with id still set to the view that was missing.
    missingId: {
      // The only id here written with an underscore; the field name c431Meta is separate from the
      // resource name that the error message would show.
      id = R.id.c431_meta;
      TextView c431Meta = ViewBindings.findChildViewById(rootView, id);
      if (c431Meta == null) {
        break missingId;
      }

      id = R.id.posterDual;
      TextView posterDual = ViewBindings.findChildViewById(rootView, id);
      if (posterDual == null) {
        break missingId;
      }

      id = R.id.posterFavorite;
      TextView posterFavorite = ViewBindings.findChildViewById(rootView, id);
      if (posterFavorite == null) {
        break missingId;
      }

      id = R.id.posterImage;
      ImageView posterImage = ViewBindings.findChildViewById(rootView, id);
      if (posterImage == null) {
        break missingId;
      }

      id = R.id.posterLabel;
      TextView posterLabel = ViewBindings.findChildViewById(rootView, id);
      if (posterLabel == null) {
        break missingId;
      }

      id = R.id.posterNew;
      TextView posterNew = ViewBindings.findChildViewById(rootView, id);
      if (posterNew == null) {
        break missingId;
      }

      // Taken from the root by a cast rather than by lookup, because findChildViewById searches
      // only below the root and would not find the root's own id.
      LinearLayout posterRoot = (LinearLayout) rootView;

      // The root is cast twice, once for rootView and once above for posterRoot, and both casts
      // act on the same object.
      return new C431PosterBinding((LinearLayout) rootView, c431Meta, posterDual, posterFavorite,
          posterImage, posterLabel, posterNew, posterRoot);
    }
    // Reached only through a break, so id always holds one of the six child ids and never the
    // root's.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
