/*
 * Wraps one row of the item_episode layout: a play TextView, description, name and number texts,
 * an ImageView and a ProgressBar. inflate builds the row and passes its root to bind. bind finds
 * each child by id and either returns a complete binding or throws, naming the first absent child.
 * The root must be a LinearLayout, and getRoot returns it unchanged.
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

public final class ItemEpisodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView c431Play;

  @NonNull
  public final TextView episodeDescription;

  @NonNull
  public final ImageView episodeImage;

  @NonNull
  public final TextView episodeName;

  @NonNull
  public final TextView episodeNumber;

  @NonNull
  public final ProgressBar episodeProgress;

  /**
   * Private: every instance comes from bind after all six lookups returned non-null views.
   */
  private ItemEpisodeBinding(@NonNull LinearLayout rootView, @NonNull TextView c431Play,
      @NonNull TextView episodeDescription, @NonNull ImageView episodeImage,
      @NonNull TextView episodeName, @NonNull TextView episodeNumber,
      @NonNull ProgressBar episodeProgress) {
    this.rootView = rootView;
    this.c431Play = c431Play;
    this.episodeDescription = episodeDescription;
    this.episodeImage = episodeImage;
    this.episodeName = episodeName;
    this.episodeNumber = episodeNumber;
    this.episodeProgress = episodeProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the row with no parent, so it stays detached and has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the row root; a given parent only contributes
    // layout params until it is attached explicitly below.
    View root = inflater.inflate(R.layout.item_episode, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Children are checked in field order, so a row missing both episodeImage and episodeProgress
   * reports only episodeImage.
   */
  @NonNull
  public static ItemEpisodeBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id so the error can name it.
    int id;
    missingId: {
      // The resource id c431_play is bound to the field c431Play; if it is missing, the error
      // shows the underscore name.
      id = R.id.c431_play;
      TextView c431Play = ViewBindings.findChildViewById(rootView, id);
      if (c431Play == null) {
        break missingId;
      }

      id = R.id.episodeDescription;
      TextView episodeDescription = ViewBindings.findChildViewById(rootView, id);
      if (episodeDescription == null) {
        break missingId;
      }

      id = R.id.episodeImage;
      ImageView episodeImage = ViewBindings.findChildViewById(rootView, id);
      if (episodeImage == null) {
        break missingId;
      }

      id = R.id.episodeName;
      TextView episodeName = ViewBindings.findChildViewById(rootView, id);
      if (episodeName == null) {
        break missingId;
      }

      id = R.id.episodeNumber;
      TextView episodeNumber = ViewBindings.findChildViewById(rootView, id);
      if (episodeNumber == null) {
        break missingId;
      }

      id = R.id.episodeProgress;
      ProgressBar episodeProgress = ViewBindings.findChildViewById(rootView, id);
      if (episodeProgress == null) {
        break missingId;
      }

      // All six children were found; the cast fails with ClassCastException if the root is not a
      // LinearLayout.
      return new ItemEpisodeBinding((LinearLayout) rootView, c431Play, episodeDescription,
          episodeImage, episodeName, episodeNumber, episodeProgress);
    }
    // getResourceName gives the package:type/entry form, so a missing episodeNumber produces a
    // message ending in id/episodeNumber.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
