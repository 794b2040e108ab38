/*
 * Resolves the guide_header layout into fifteen typed children: thirteen TextViews, one
 * FrameLayout and a media3 PlayerView. inflate creates the tree and passes its root to bind. bind
 * checks each child in field order and throws on the first one that is missing, so a constructed
 * binding always has every field set. The root must be a LinearLayout, and getRoot returns that
 * same root for the lifetime of the object.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

/**
 * Immutable: all views are captured once in the constructor and never reassigned.
 */
public final class GuideHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView channelLabel;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView detail;

  @NonNull
  public final TextView first;

  @NonNull
  public final FrameLayout g431Preview;

  @NonNull
  public final TextView g431Schedule;

  @NonNull
  public final TextView last;

  @NonNull
  public final TextView liveLabel;

  @NonNull
  public final TextView manual;

  @NonNull
  public final TextView middle;

  @NonNull
  public final TextView next;

  @NonNull
  public final TextView now;

  @NonNull
  public final TextView prev;

  @NonNull
  public final TextView previewStatus;

  /**
   * The binding only stores this PlayerView reference; nothing here attaches a player to it.
   */
  @NonNull
  public final PlayerView video;

  /**
   * Private, so the only route to an instance is bind, after all fifteen lookups have returned
   * non-null views.
   */
  private GuideHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView channelLabel,
      @NonNull TextView description, @NonNull TextView detail, @NonNull TextView first,
      @NonNull FrameLayout g431Preview, @NonNull TextView g431Schedule, @NonNull TextView last,
      @NonNull TextView liveLabel, @NonNull TextView manual, @NonNull TextView middle,
      @NonNull TextView next, @NonNull TextView now, @NonNull TextView prev,
      @NonNull TextView previewStatus, @NonNull PlayerView video) {
    this.rootView = rootView;
    this.channelLabel = channelLabel;
    this.description = description;
    this.detail = detail;
    this.first = first;
    this.g431Preview = g431Preview;
    this.g431Schedule = g431Schedule;
    this.last = last;
    this.liveLabel = liveLabel;
    this.manual = manual;
    this.middle = middle;
    this.next = next;
    this.now = now;
    this.prev = prev;
    this.previewStatus = previewStatus;
    this.video = video;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GuideHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless form: the header root is returned detached, with no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuideHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the header root itself; a given parent is used
    // only to build layout params until the addView below.
    View root = inflater.inflate(R.layout.guide_header, parent, false);
    // A true attachToParent requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose tree contains all fifteen ids. Because lookup stops at the first gap,
   * a root missing both detail and video reports only detail.
   */
  @NonNull
  public static GuideHeaderBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id so the error can name it.
    int id;
    // Breaking out of this labeled block skips the constructor and falls through to the error
    // below, with id still set to the child that was not found.
    missingId: {
      id = R.id.channelLabel;
      TextView channelLabel = ViewBindings.findChildViewById(rootView, id);
      if (channelLabel == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.first;
      TextView first = ViewBindings.findChildViewById(rootView, id);
      if (first == null) {
        break missingId;
      }

      // The underscore ids g431_preview and g431_schedule map to the camel-case fields g431Preview
      // and g431Schedule; a missing one is reported under its underscore resource name.
      id = R.id.g431_preview;
      FrameLayout g431Preview = ViewBindings.findChildViewById(rootView, id);
      if (g431Preview == null) {
        break missingId;
      }

      id = R.id.g431_schedule;
      TextView g431Schedule = ViewBindings.findChildViewById(rootView, id);
      if (g431Schedule == null) {
        break missingId;
      }

      id = R.id.last;
      TextView last = ViewBindings.findChildViewById(rootView, id);
      if (last == null) {
        break missingId;
      }

      id = R.id.liveLabel;
      TextView liveLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveLabel == null) {
        break missingId;
      }

      id = R.id.manual;
      TextView manual = ViewBindings.findChildViewById(rootView, id);
      if (manual == null) {
        break missingId;
      }

      id = R.id.middle;
      TextView middle = ViewBindings.findChildViewById(rootView, id);
      if (middle == null) {
        break missingId;
      }

      id = R.id.next;
      TextView next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.now;
      TextView now = ViewBindings.findChildViewById(rootView, id);
      if (now == null) {
        break missingId;
      }

      id = R.id.prev;
      TextView prev = ViewBindings.findChildViewById(rootView, id);
      if (prev == null) {
        break missingId;
      }

      id = R.id.previewStatus;
      TextView previewStatus = ViewBindings.findChildViewById(rootView, id);
      if (previewStatus == null) {
        break missingId;
      }

      id = R.id.video;
      PlayerView video = ViewBindings.findChildViewById(rootView, id);
      if (video == null) {
        break missingId;
      }

      // Reached only when every child was found; throws ClassCastException if the root is not a
      // LinearLayout.
      return new GuideHeaderBinding((LinearLayout) rootView, channelLabel, description, detail,
          first, g431Preview, g431Schedule, last, liveLabel, manual, middle, next, now, prev,
          previewStatus, video);
    }
    // Turns the failing numeric id into a package:type/entry name, so the exception reads, for
    // example, with id/previewStatus at the end instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
