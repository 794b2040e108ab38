/*
 * Binds the item_poster layout, exposing eleven children found by id plus the root itself under a
 * second name. inflate builds the tree and passes its root to bind. bind resolves the children in
 * field order and throws, naming the first missing one. After that it takes posterRoot straight
 * from the root rather than searching for it. The root must be a LinearLayout, and getRoot and
 * posterRoot return the same object.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

public final class ItemPosterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView posterDual;

  /**
   * Typed as a plain View, so callers get only View methods from this field.
   */
  @NonNull
  public final View posterFade;

  @NonNull
  public final TextView posterFavorite;

  @NonNull
  public final ImageView posterImage;

  @NonNull
  public final TextView posterLabel;

  @NonNull
  public final TextView posterNew;

  @NonNull
  public final ProgressBar posterProgress;

  /**
   * A LinearLayout child that is separate from the posterProgress bar; both must be present for
   * bind to succeed.
   */
  @NonNull
  public final LinearLayout posterProgressBox;

  @NonNull
  public final TextView posterRank;

  @NonNull
  public final TextView posterRating;

  @NonNull
  public final TextView posterRemaining;

  /**
   * The same object as rootView: bind assigns it from the root cast, not from a lookup, so it can
   * never be the missing view.
   */
  @NonNull
  public final LinearLayout posterRoot;

  /**
   * Private: every instance comes from bind, after all eleven child lookups have succeeded.
   */
  private ItemPosterBinding(@NonNull LinearLayout rootView, @NonNull TextView posterDual,
      @NonNull View posterFade, @NonNull TextView posterFavorite, @NonNull ImageView posterImage,
      @NonNull TextView posterLabel, @NonNull TextView posterNew, @NonNull ProgressBar posterProgress,
      @NonNull LinearLayout posterProgressBox, @NonNull TextView posterRank,
      @NonNull TextView posterRating, @NonNull TextView posterRemaining,
      @NonNull LinearLayout posterRoot) {
    this.rootView = rootView;
    this.posterDual = posterDual;
    this.posterFade = posterFade;
    this.posterFavorite = posterFavorite;
    this.posterImage = posterImage;
    this.posterLabel = posterLabel;
    this.posterNew = posterNew;
    this.posterProgress = posterProgress;
    this.posterProgressBox = posterProgressBox;
    this.posterRank = posterRank;
    this.posterRating = posterRating;
    this.posterRemaining = posterRemaining;
    this.posterRoot = posterRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPosterBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless form: the poster comes back detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the poster root rather than the parent; a given parent only
    // supplies layout params until the addView below.
    View root = inflater.inflate(R.layout.item_poster, parent, false);
    // A true attachToParent requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks children from posterDual through posterRemaining in field order. If a poster lacks both
   * posterNew and posterRank, only posterNew is reported, because the first gap ends the search.
   */
  @NonNull
  public static ItemPosterBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id so the error can name it.
    int id;
    missingId: {
      // id is set before each lookup so the labeled break leaves the failing id in place for the
      // message.
      id = R.id.posterDual;
      TextView posterDual = ViewBindings.findChildViewById(rootView, id);
      if (posterDual == null) {
        break missingId;
      }

      id = R.id.posterFade;
      View posterFade = ViewBindings.findChildViewById(rootView, id);
      if (posterFade == null) {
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

      id = R.id.posterProgress;
      ProgressBar posterProgress = ViewBindings.findChildViewById(rootView, id);
      if (posterProgress == null) {
        break missingId;
      }

      id = R.id.posterProgressBox;
      LinearLayout posterProgressBox = ViewBindings.findChildViewById(rootView, id);
      if (posterProgressBox == null) {
        break missingId;
      }

      id = R.id.posterRank;
      TextView posterRank = ViewBindings.findChildViewById(rootView, id);
      if (posterRank == null) {
        break missingId;
      }

      id = R.id.posterRating;
      TextView posterRating = ViewBindings.findChildViewById(rootView, id);
      if (posterRating == null) {
        break missingId;
      }

      id = R.id.posterRemaining;
      TextView posterRemaining = ViewBindings.findChildViewById(rootView, id);
      if (posterRemaining == null) {
        break missingId;
      }

      // posterRoot gets no findChildViewById call and no null check; it is taken from the root, so
      // the binding exposes the root twice, as getRoot and as posterRoot.
      LinearLayout posterRoot = (LinearLayout) rootView;

      // Both this cast and the one above throw ClassCastException if the root is not a
      // LinearLayout.
      return new ItemPosterBinding((LinearLayout) rootView, posterDual, posterFade, posterFavorite,
          posterImage, posterLabel, posterNew, posterProgress, posterProgressBox, posterRank,
          posterRating, posterRemaining, posterRoot);
    }
    // getResourceName gives the package:type/entry form, so a missing posterRating produces a
    // message ending in id/posterRating rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
