/*
 * Wraps the inflated movie-detail layout so callers reach its 22 required child views through
 * typed final fields instead of repeated id lookups. Both inflate overloads load
 * R.layout.activity_movie_detail and pass the root to bind, which looks up every child by id. The
 * private constructor runs only after all lookups have succeeded. All fields are set once at
 * construction and never reassigned, so a binding always refers to the one view tree it was built
 * from. A layout lacking any listed id makes bind throw rather than return a partly filled
 * binding.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

/**
 * Instances exist only through inflate or bind, so holding one proves every listed view was
 * present in the tree at bind time.
 */
public final class ActivityMovieDetailBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; typed as FrameLayout because bind casts the
   * layout root to that class.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout ageBox;

  @NonNull
  public final ImageButton back;

  @NonNull
  public final ImageView backdrop;

  @NonNull
  public final LinearLayout castRow;

  @NonNull
  public final HorizontalScrollView castScroll;

  @NonNull
  public final LinearLayout favorite;

  @NonNull
  public final TextView favoriteLabel;

  @NonNull
  public final TextView genres;

  @NonNull
  public final LinearLayout infoBox;

  @NonNull
  public final TextView loading;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView meta;

  @NonNull
  public final RecyclerView moreRow;

  @NonNull
  public final TextView moreTitle;

  @NonNull
  public final TextView overview;

  @NonNull
  public final LinearLayout play;

  @NonNull
  public final TextView playLabel;

  @NonNull
  public final TextView saga;

  @NonNull
  public final View scrim;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView trailer;

  /**
   * Private so that bind is the sole caller, which guarantees no field is ever null despite the
   * constructor doing no checks of its own.
   */
  private ActivityMovieDetailBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout ageBox,
      @NonNull ImageButton back, @NonNull ImageView backdrop, @NonNull LinearLayout castRow,
      @NonNull HorizontalScrollView castScroll, @NonNull LinearLayout favorite,
      @NonNull TextView favoriteLabel, @NonNull TextView genres, @NonNull LinearLayout infoBox,
      @NonNull TextView loading, @NonNull ImageView logo, @NonNull TextView meta,
      @NonNull RecyclerView moreRow, @NonNull TextView moreTitle, @NonNull TextView overview,
      @NonNull LinearLayout play, @NonNull TextView playLabel, @NonNull TextView saga,
      @NonNull View scrim, @NonNull NestedScrollView scroll, @NonNull TextView title,
      @NonNull TextView trailer) {
    this.rootView = rootView;
    this.ageBox = ageBox;
    this.back = back;
    this.backdrop = backdrop;
    this.castRow = castRow;
    this.castScroll = castScroll;
    this.favorite = favorite;
    this.favoriteLabel = favoriteLabel;
    this.genres = genres;
    this.infoBox = infoBox;
    this.loading = loading;
    this.logo = logo;
    this.meta = meta;
    this.moreRow = moreRow;
    this.moreTitle = moreTitle;
    this.overview = overview;
    this.play = play;
    this.playLabel = playLabel;
    this.saga = saga;
    this.scrim = scrim;
    this.scroll = scroll;
    this.title = title;
    this.trailer = trailer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMovieDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters are not resolved against any container and the
    // result stays detached; the caller must attach getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMovieDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching, because LayoutInflater returns the parent rather than
    // the layout root when told to attach. Adding the view by hand keeps root pointing at the
    // inflated layout, which bind needs.
    View root = inflater.inflate(R.layout.activity_movie_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after the optional addView, so when a required view is missing the root is
    // already in the parent at the moment the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static ActivityMovieDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Any missing view breaks out of this labelled block to the error path below; falling through
    // to the return means every lookup succeeded. Lookups run in this fixed order, so with several
    // views missing only the first one, such as ageBox before trailer, is reported.
    missingId: {
      id = R.id.ageBox;
      // findChildViewById searches the whole subtree under rootView, so nesting depth does not
      // matter. Its generic result is cast to the declared variable type, so a view with this id
      // but of another class fails with ClassCastException rather than the missing-view error.
      LinearLayout ageBox = ViewBindings.findChildViewById(rootView, id);
      if (ageBox == null) {
        break missingId;
      }

      id = R.id.back;
      ImageButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.backdrop;
      ImageView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.castRow;
      LinearLayout castRow = ViewBindings.findChildViewById(rootView, id);
      if (castRow == null) {
        break missingId;
      }

      id = R.id.castScroll;
      HorizontalScrollView castScroll = ViewBindings.findChildViewById(rootView, id);
      if (castScroll == null) {
        break missingId;
      }

      id = R.id.favorite;
      LinearLayout favorite = ViewBindings.findChildViewById(rootView, id);
      if (favorite == null) {
        break missingId;
      }

      id = R.id.favoriteLabel;
      TextView favoriteLabel = ViewBindings.findChildViewById(rootView, id);
      if (favoriteLabel == null) {
        break missingId;
      }

      id = R.id.genres;
      TextView genres = ViewBindings.findChildViewById(rootView, id);
      if (genres == null) {
        break missingId;
      }

      id = R.id.infoBox;
      LinearLayout infoBox = ViewBindings.findChildViewById(rootView, id);
      if (infoBox == null) {
        break missingId;
      }

      id = R.id.loading;
      TextView loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.moreRow;
      RecyclerView moreRow = ViewBindings.findChildViewById(rootView, id);
      if (moreRow == null) {
        break missingId;
      }

      id = R.id.moreTitle;
      TextView moreTitle = ViewBindings.findChildViewById(rootView, id);
      if (moreTitle == null) {
        break missingId;
      }

      id = R.id.overview;
      TextView overview = ViewBindings.findChildViewById(rootView, id);
      if (overview == null) {
        break missingId;
      }

      id = R.id.play;
      LinearLayout play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.playLabel;
      TextView playLabel = ViewBindings.findChildViewById(rootView, id);
      if (playLabel == null) {
        break missingId;
      }

      id = R.id.saga;
      TextView saga = ViewBindings.findChildViewById(rootView, id);
      if (saga == null) {
        break missingId;
      }

      id = R.id.scrim;
      // Declared as plain View, so any view class carrying this id satisfies the lookup.
      View scrim = ViewBindings.findChildViewById(rootView, id);
      if (scrim == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.trailer;
      TextView trailer = ViewBindings.findChildViewById(rootView, id);
      if (trailer == null) {
        break missingId;
      }

      // The root cast happens only after all child lookups succeed. A root that is not a
      // FrameLayout therefore throws ClassCastException even when every child view exists.
      return new ActivityMovieDetailBinding((FrameLayout) rootView, ageBox, back, backdrop, castRow,
          castScroll, favorite, favoriteLabel, genres, infoBox, loading, logo, meta, moreRow,
          moreTitle, overview, play, playLabel, saga, scrim, scroll, title, trailer);
    }
    // id still holds the value from the lookup that broke out, and getResourceName turns it into
    // the package:type/name form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // With trailer absent, for example, the message ends in id/trailer, letting the failing view
    // be identified without reading raw integer ids.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
