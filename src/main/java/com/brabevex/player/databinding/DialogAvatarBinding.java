/*
 * Holds typed references to the views of the dialog_avatar layout, so callers reach them without
 * repeated lookups. Either inflate overload builds the view tree and passes its root to bind. bind
 * fetches each required child by id and throws, naming the first child that is absent, so only a
 * fully resolved set reaches the private constructor. The root must be a LinearLayout, because
 * bind casts it. Once built, the object never changes: every field is final and getRoot returns
 * the root that was inflated or passed in.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

public final class DialogAvatarBinding implements ViewBinding {
  /**
   * The view handed to bind, held as the layout's LinearLayout root; getRoot returns exactly this
   * object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView animated;

  @NonNull
  public final TextView cancel;

  @NonNull
  public final TextView caption;

  @NonNull
  public final LinearLayout categories;

  @NonNull
  public final TextView deleteProfile;

  @NonNull
  public final TextView editorTitle;

  @NonNull
  public final LinearLayout grid;

  @NonNull
  public final TextView live;

  @NonNull
  public final ImageView preview;

  @NonNull
  public final EditText profileName;

  @NonNull
  public final HorizontalScrollView rail;

  @NonNull
  public final TextView save;

  /**
   * Private, so every instance comes through bind, which has already checked that none of these
   * twelve views is null.
   */
  private DialogAvatarBinding(@NonNull LinearLayout rootView, @NonNull TextView animated,
      @NonNull TextView cancel, @NonNull TextView caption, @NonNull LinearLayout categories,
      @NonNull TextView deleteProfile, @NonNull TextView editorTitle, @NonNull LinearLayout grid,
      @NonNull TextView live, @NonNull ImageView preview, @NonNull EditText profileName,
      @NonNull HorizontalScrollView rail, @NonNull TextView save) {
    this.rootView = rootView;
    this.animated = animated;
    this.cancel = cancel;
    this.caption = caption;
    this.categories = categories;
    this.deleteProfile = deleteProfile;
    this.editorTitle = editorTitle;
    this.grid = grid;
    this.live = live;
    this.preview = preview;
    this.profileName = profileName;
    this.rail = rail;
    this.save = save;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAvatarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAvatarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the layout's own root rather than the parent,
    // while a given parent still supplies layout params; attaching by hand below keeps bind
    // working on that root.
    View root = inflater.inflate(R.layout.dialog_avatar, parent, false);
    // When attachToParent is true, parent must be non-null for addView to succeed.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose tree holds all twelve children. They are looked up in field order and
   * the first missing one ends the search, so if both cancel and save were absent, only cancel
   * would be named.
   */
  @NonNull
  public static DialogAvatarBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id so the error can name it.
    int id;
    missingId: {
      // id is assigned before every lookup, so after a break it still holds the id that failed.
      id = R.id.animated;
      TextView animated = ViewBindings.findChildViewById(rootView, id);
      if (animated == null) {
        break missingId;
      }

      id = R.id.cancel;
      TextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.caption;
      TextView caption = ViewBindings.findChildViewById(rootView, id);
      if (caption == null) {
        break missingId;
      }

      id = R.id.categories;
      LinearLayout categories = ViewBindings.findChildViewById(rootView, id);
      if (categories == null) {
        break missingId;
      }

      id = R.id.deleteProfile;
      TextView deleteProfile = ViewBindings.findChildViewById(rootView, id);
      if (deleteProfile == null) {
        break missingId;
      }

      id = R.id.editorTitle;
      TextView editorTitle = ViewBindings.findChildViewById(rootView, id);
      if (editorTitle == null) {
        break missingId;
      }

      id = R.id.grid;
      LinearLayout grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.live;
      TextView live = ViewBindings.findChildViewById(rootView, id);
      if (live == null) {
        break missingId;
      }

      id = R.id.preview;
      ImageView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.profileName;
      EditText profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.rail;
      HorizontalScrollView rail = ViewBindings.findChildViewById(rootView, id);
      if (rail == null) {
        break missingId;
      }

      id = R.id.save;
      TextView save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast throws ClassCastException if the root
      // is not a LinearLayout.
      return new DialogAvatarBinding((LinearLayout) rootView, animated, cancel, caption,
          categories, deleteProfile, editorTitle, grid, live, preview, profileName, rail, save);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so a missing save
    // view yields a message ending in id/save rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
