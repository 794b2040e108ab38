/*
 * Gives typed access to every view of the episodes screen layout, built from
 * R.layout.activity_episodes. The inflate methods create the view tree and pass it to bind. bind
 * checks each required id under the root and either returns a fully populated binding or throws an
 * exception naming the first missing view. Fields are final, non-null and fixed for the life of
 * the binding, and nothing here sets content or listeners on them.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

public final class ActivityEpisodesBinding implements ViewBinding {
  /**
   * Must be a FrameLayout, because bind casts the root to it; any other root element makes binding
   * fail with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout ageBox;

  /**
   * The only ImageButton field here. A view carrying the back id but of another class fails the
   * typed assignment in bind.
   */
  @NonNull
  public final ImageButton back;

  @NonNull
  public final ImageView backdrop;

  @NonNull
  public final LinearLayout btnFavorite;

  @NonNull
  public final TextView btnFavoriteLabel;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView empty;

  @NonNull
  public final TextView genres;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView loading;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView overview;

  /**
   * list and seasons are separate RecyclerViews, so the caller must give each one its own adapter.
   */
  @NonNull
  public final RecyclerView seasons;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView trailer;

  /**
   * Private; only bind calls it, and only after every argument has been checked against null.
   */
  private ActivityEpisodesBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout ageBox,
      @NonNull ImageButton back, @NonNull ImageView backdrop, @NonNull LinearLayout btnFavorite,
      @NonNull TextView btnFavoriteLabel, @NonNull TextView count, @NonNull TextView empty,
      @NonNull TextView genres, @NonNull RecyclerView list, @NonNull TextView loading,
      @NonNull ImageView logo, @NonNull TextView meta, @NonNull TextView overview,
      @NonNull RecyclerView seasons, @NonNull TextView title, @NonNull TextView trailer) {
    this.rootView = rootView;
    this.ageBox = ageBox;
    this.back = back;
    this.backdrop = backdrop;
    this.btnFavorite = btnFavorite;
    this.btnFavoriteLabel = btnFavoriteLabel;
    this.count = count;
    this.empty = empty;
    this.genres = genres;
    this.list = list;
    this.loading = loading;
    this.logo = logo;
    this.meta = meta;
    this.overview = overview;
    this.seasons = seasons;
    this.title = title;
    this.trailer = trailer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEpisodesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, so the parent only supplies layout parameters, then adds the tree
   * itself when asked. In that case parent must be non-null, since addView is called on it
   * directly.
   */
  @NonNull
  public static ActivityEpisodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_episodes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attachment, so a missing view throws with the tree already added to
    // parent.
    return bind(root);
  }

  /**
   * Checks ids in alphabetical field order, and id keeps the last one tried, so a break reports
   * exactly the view that failed. For example, with ageBox, back and backdrop present but
   * btnFavorite missing, the fourth check breaks out and the message names the btnFavorite id.
   */
  @NonNull
  public static ActivityEpisodesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.ageBox;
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

      id = R.id.btnFavorite;
      LinearLayout btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btnFavoriteLabel;
      TextView btnFavoriteLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnFavoriteLabel == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.genres;
      TextView genres = ViewBindings.findChildViewById(rootView, id);
      if (genres == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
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

      id = R.id.overview;
      TextView overview = ViewBindings.findChildViewById(rootView, id);
      if (overview == null) {
        break missingId;
      }

      id = R.id.seasons;
      RecyclerView seasons = ViewBindings.findChildViewById(rootView, id);
      if (seasons == null) {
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

      // Reached only when all sixteen lookups have succeeded.
      return new ActivityEpisodesBinding((FrameLayout) rootView, ageBox, back, backdrop, btnFavorite,
          btnFavoriteLabel, count, empty, genres, list, loading, logo, meta, overview, seasons,
          title, trailer);
    }
    // The numeric id is converted to its resource name so the NullPointerException message
    // identifies the view in readable form, and no partly bound instance is ever returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
