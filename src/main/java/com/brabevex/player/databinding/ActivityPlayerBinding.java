/*
 * Wraps the player screen layout in a typed holder so callers reach its views through fields
 * instead of repeated id lookups. Both inflate overloads load R.layout.activity_player and hand
 * the resulting root to bind, so every path ends in bind. bind looks up thirty-nine required views
 * one at a time in a fixed order. It either builds the holder through the private constructor or
 * throws on the first id it cannot find, so no partly filled holder can exist. The root must be a
 * FrameLayout, and the layout must contain both a media3 PlayerView and a VLCVideoLayout.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

import org.videolan.libvlc.util.VLCVideoLayout;

public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Top-level view returned by getRoot; it is the very view bind received, cast to FrameLayout, so
   * it may be any FrameLayout subclass.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every view field is public final and set once by the constructor; because bind throws rather
   * than pass a null, each field is non-null for the whole life of the holder.
   */
  @NonNull
  public final TextView cancelNext;

  @NonNull
  public final TextView compatibility;

  @NonNull
  public final TextView error;

  @NonNull
  public final LinearLayout errorActions;

  @NonNull
  public final LinearLayout exitHint;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TextView loadingText;

  /**
   * Only located here; the binding sets no adapter or layout manager on this RecyclerView, so the
   * caller must supply both before any rows can appear.
   */
  @NonNull
  public final RecyclerView miniGuideList;

  @NonNull
  public final LinearLayout miniGuideOverlay;

  @NonNull
  public final TextView miniGuideTitle;

  @NonNull
  public final TextView nextEpisodeCountdown;

  @NonNull
  public final TextView nextEpisodeName;

  @NonNull
  public final LinearLayout nextEpisodeOverlay;

  @NonNull
  public final TextView pauseMeta;

  @NonNull
  public final TextView pausePlot;

  @NonNull
  public final LinearLayout pauseScreen;

  @NonNull
  public final TextView pauseTitle;

  @NonNull
  public final TextView playNext;

  @NonNull
  public final TextView playerAspectRatio;

  @NonNull
  public final TextView playerCurrentTime;

  @NonNull
  public final TextView playerDuration;

  @NonNull
  public final TextView playerForward;

  @NonNull
  public final LinearLayout playerInfoOverlay;

  @NonNull
  public final LinearLayout playerNextEpisode;

  @NonNull
  public final TextView playerNotice;

  @NonNull
  public final TextView playerPlayPause;

  @NonNull
  public final LinearLayout playerPrevEpisode;

  /**
   * Held as a plain SeekBar; the binding attaches no listener and sets no max or progress, so all
   * of that is left to the caller.
   */
  @NonNull
  public final SeekBar playerProgress;

  @NonNull
  public final LinearLayout playerQuickControls;

  @NonNull
  public final TextView playerRewind;

  @NonNull
  public final TextView playerSeekHelp;

  @NonNull
  public final LinearLayout playerTimelineRow;

  @NonNull
  public final TextView playerTracks;

  /**
   * The media3 surface; the binding assigns no player to it, so it renders nothing until a caller
   * attaches one.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView retry;

  @NonNull
  public final TextView seekFeedback;

  @NonNull
  public final TextView skipIntro;

  @NonNull
  public final TextView title;

  /**
   * LibVLC's video surface, bound alongside playerView; bind requires both, so removing either one
   * from the layout makes every bind call fail.
   */
  @NonNull
  public final VLCVideoLayout vlcVideoLayout;

  /**
   * Private, so bind is the only way to create a holder. Arguments are positional and many share
   * the TextView type, so this order must match bind's call exactly; a swap would still compile
   * but would wire fields to the wrong views.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull TextView cancelNext,
      @NonNull TextView compatibility, @NonNull TextView error,
      @NonNull LinearLayout errorActions, @NonNull LinearLayout exitHint,
      @NonNull LinearLayout loading, @NonNull TextView loadingText,
      @NonNull RecyclerView miniGuideList, @NonNull LinearLayout miniGuideOverlay,
      @NonNull TextView miniGuideTitle, @NonNull TextView nextEpisodeCountdown,
      @NonNull TextView nextEpisodeName, @NonNull LinearLayout nextEpisodeOverlay,
      @NonNull TextView pauseMeta, @NonNull TextView pausePlot, @NonNull LinearLayout pauseScreen,
      @NonNull TextView pauseTitle, @NonNull TextView playNext, @NonNull TextView playerAspectRatio,
      @NonNull TextView playerCurrentTime, @NonNull TextView playerDuration,
      @NonNull TextView playerForward, @NonNull LinearLayout playerInfoOverlay,
      @NonNull LinearLayout playerNextEpisode,
      @NonNull TextView playerNotice, @NonNull TextView playerPlayPause,
      @NonNull LinearLayout playerPrevEpisode, @NonNull SeekBar playerProgress,
      @NonNull LinearLayout playerQuickControls,
      @NonNull TextView playerRewind, @NonNull TextView playerSeekHelp,
      @NonNull LinearLayout playerTimelineRow, @NonNull TextView playerTracks,
      @NonNull PlayerView playerView, @NonNull TextView retry, @NonNull TextView seekFeedback,
      @NonNull TextView skipIntro, @NonNull TextView title,
      @NonNull VLCVideoLayout vlcVideoLayout) {
    this.rootView = rootView;
    this.cancelNext = cancelNext;
    this.compatibility = compatibility;
    this.error = error;
    this.errorActions = errorActions;
    this.exitHint = exitHint;
    this.loading = loading;
    this.loadingText = loadingText;
    this.miniGuideList = miniGuideList;
    this.miniGuideOverlay = miniGuideOverlay;
    this.miniGuideTitle = miniGuideTitle;
    this.nextEpisodeCountdown = nextEpisodeCountdown;
    this.nextEpisodeName = nextEpisodeName;
    this.nextEpisodeOverlay = nextEpisodeOverlay;
    this.pauseMeta = pauseMeta;
    this.pausePlot = pausePlot;
    this.pauseScreen = pauseScreen;
    this.pauseTitle = pauseTitle;
    this.playNext = playNext;
    this.playerAspectRatio = playerAspectRatio;
    this.playerCurrentTime = playerCurrentTime;
    this.playerDuration = playerDuration;
    this.playerForward = playerForward;
    this.playerInfoOverlay = playerInfoOverlay;
    this.playerNextEpisode = playerNextEpisode;
    this.playerNotice = playerNotice;
    this.playerPlayPause = playerPlayPause;
    this.playerPrevEpisode = playerPrevEpisode;
    this.playerProgress = playerProgress;
    this.playerQuickControls = playerQuickControls;
    this.playerRewind = playerRewind;
    this.playerSeekHelp = playerSeekHelp;
    this.playerTimelineRow = playerTimelineRow;
    this.playerTracks = playerTracks;
    this.playerView = playerView;
    this.retry = retry;
    this.seekFeedback = seekFeedback;
    this.skipIntro = skipIntro;
    this.title = title;
    this.vlcVideoLayout = vlcVideoLayout;
  }

  /**
   * Satisfies ViewBinding by returning the same root instance that bind received, on every call.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's layout_* attributes are not turned
   * into LayoutParams and the caller decides where the view goes.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is non-null and attachToParent is false, parent only supplies LayoutParams for the
   * root. When attachToParent is true, parent must be non-null, or addView throws
   * NullPointerException.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here so that the inflater returns the layout's own top view rather than
    // parent, which is the view bind must cast and search.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      // Attaching after inflation has the same effect as letting the inflater attach, but root
      // still points at the inflated view and not at parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a view that was inflated elsewhere. All id lookups run before the cast, so a
   * root that is not a FrameLayout passes every lookup and then fails with ClassCastException.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in `id`.
    int id;
    // Labeled block used as a single exit: each step writes its resource id to id before
    // searching, so on break id still names the view that was not found. For example, if
    // cancelNext and compatibility are found but error is absent, id holds R.id.error and none of
    // the later lookups run.
    missingId: {
      // Lookups follow the constructor's parameter order, not the layout tree; reordering them
      // only changes which missing id is reported first.
      id = R.id.cancelNext;
      // findChildViewById returns null when no view under rootView has this id. Its generic result
      // takes the local's type, so a view of the wrong class under this id fails with
      // ClassCastException rather than returning null.
      TextView cancelNext = ViewBindings.findChildViewById(rootView, id);
      if (cancelNext == null) {
        break missingId;
      }

      id = R.id.compatibility;
      TextView compatibility = ViewBindings.findChildViewById(rootView, id);
      if (compatibility == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.errorActions;
      LinearLayout errorActions = ViewBindings.findChildViewById(rootView, id);
      if (errorActions == null) {
        break missingId;
      }

      id = R.id.exitHint;
      LinearLayout exitHint = ViewBindings.findChildViewById(rootView, id);
      if (exitHint == null) {
        break missingId;
      }

      id = R.id.loading;
      LinearLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.loadingText;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.miniGuideList;
      RecyclerView miniGuideList = ViewBindings.findChildViewById(rootView, id);
      if (miniGuideList == null) {
        break missingId;
      }

      id = R.id.miniGuideOverlay;
      LinearLayout miniGuideOverlay = ViewBindings.findChildViewById(rootView, id);
      if (miniGuideOverlay == null) {
        break missingId;
      }

      id = R.id.miniGuideTitle;
      TextView miniGuideTitle = ViewBindings.findChildViewById(rootView, id);
      if (miniGuideTitle == null) {
        break missingId;
      }

      id = R.id.nextEpisodeCountdown;
      TextView nextEpisodeCountdown = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeCountdown == null) {
        break missingId;
      }

      id = R.id.nextEpisodeName;
      TextView nextEpisodeName = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeName == null) {
        break missingId;
      }

      id = R.id.nextEpisodeOverlay;
      LinearLayout nextEpisodeOverlay = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeOverlay == null) {
        break missingId;
      }

      id = R.id.pauseMeta;
      TextView pauseMeta = ViewBindings.findChildViewById(rootView, id);
      if (pauseMeta == null) {
        break missingId;
      }

      id = R.id.pausePlot;
      TextView pausePlot = ViewBindings.findChildViewById(rootView, id);
      if (pausePlot == null) {
        break missingId;
      }

      id = R.id.pauseScreen;
      LinearLayout pauseScreen = ViewBindings.findChildViewById(rootView, id);
      if (pauseScreen == null) {
        break missingId;
      }

      id = R.id.pauseTitle;
      TextView pauseTitle = ViewBindings.findChildViewById(rootView, id);
      if (pauseTitle == null) {
        break missingId;
      }

      id = R.id.playNext;
      TextView playNext = ViewBindings.findChildViewById(rootView, id);
      if (playNext == null) {
        break missingId;
      }

      id = R.id.playerAspectRatio;
      TextView playerAspectRatio = ViewBindings.findChildViewById(rootView, id);
      if (playerAspectRatio == null) {
        break missingId;
      }

      id = R.id.playerCurrentTime;
      TextView playerCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (playerCurrentTime == null) {
        break missingId;
      }

      id = R.id.playerDuration;
      TextView playerDuration = ViewBindings.findChildViewById(rootView, id);
      if (playerDuration == null) {
        break missingId;
      }

      id = R.id.playerForward;
      TextView playerForward = ViewBindings.findChildViewById(rootView, id);
      if (playerForward == null) {
        break missingId;
      }

      id = R.id.playerInfoOverlay;
      LinearLayout playerInfoOverlay = ViewBindings.findChildViewById(rootView, id);
      if (playerInfoOverlay == null) {
        break missingId;
      }

      id = R.id.playerNextEpisode;
      LinearLayout playerNextEpisode = ViewBindings.findChildViewById(rootView, id);
      if (playerNextEpisode == null) {
        break missingId;
      }

      id = R.id.playerNotice;
      TextView playerNotice = ViewBindings.findChildViewById(rootView, id);
      if (playerNotice == null) {
        break missingId;
      }

      id = R.id.playerPlayPause;
      TextView playerPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (playerPlayPause == null) {
        break missingId;
      }

      id = R.id.playerPrevEpisode;
      LinearLayout playerPrevEpisode = ViewBindings.findChildViewById(rootView, id);
      if (playerPrevEpisode == null) {
        break missingId;
      }

      id = R.id.playerProgress;
      SeekBar playerProgress = ViewBindings.findChildViewById(rootView, id);
      if (playerProgress == null) {
        break missingId;
      }

      id = R.id.playerQuickControls;
      LinearLayout playerQuickControls = ViewBindings.findChildViewById(rootView, id);
      if (playerQuickControls == null) {
        break missingId;
      }

      id = R.id.playerRewind;
      TextView playerRewind = ViewBindings.findChildViewById(rootView, id);
      if (playerRewind == null) {
        break missingId;
      }

      id = R.id.playerSeekHelp;
      TextView playerSeekHelp = ViewBindings.findChildViewById(rootView, id);
      if (playerSeekHelp == null) {
        break missingId;
      }

      id = R.id.playerTimelineRow;
      LinearLayout playerTimelineRow = ViewBindings.findChildViewById(rootView, id);
      if (playerTimelineRow == null) {
        break missingId;
      }

      id = R.id.playerTracks;
      TextView playerTracks = ViewBindings.findChildViewById(rootView, id);
      if (playerTracks == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.retry;
      TextView retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      id = R.id.seekFeedback;
      TextView seekFeedback = ViewBindings.findChildViewById(rootView, id);
      if (seekFeedback == null) {
        break missingId;
      }

      id = R.id.skipIntro;
      TextView skipIntro = ViewBindings.findChildViewById(rootView, id);
      if (skipIntro == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.vlcVideoLayout;
      VLCVideoLayout vlcVideoLayout = ViewBindings.findChildViewById(rootView, id);
      if (vlcVideoLayout == null) {
        break missingId;
      }

      // Reached only when all thirty-nine lookups succeeded, so the constructor never receives a
      // null view.
      return new ActivityPlayerBinding((FrameLayout) rootView, cancelNext, compatibility, error,
          errorActions, exitHint, loading, loadingText, miniGuideList, miniGuideOverlay,
          miniGuideTitle, nextEpisodeCountdown, nextEpisodeName, nextEpisodeOverlay, pauseMeta,
          pausePlot, pauseScreen, pauseTitle, playNext, playerAspectRatio, playerCurrentTime,
          playerDuration, playerForward, playerInfoOverlay, playerNextEpisode, playerNotice,
          playerPlayPause, playerPrevEpisode, playerProgress, playerQuickControls, playerRewind,
          playerSeekHelp, playerTimelineRow, playerTracks, playerView, retry, seekFeedback,
          skipIntro, title, vlcVideoLayout);
    }
    // Turns the numeric id into its full resource name for the error message; getResourceName
    // itself throws if the id has no resource entry.
    String missingId = rootView.getResources().getResourceName(id);
    // Surfaces a missing view at bind time, with the offending id named in the message, instead of
    // as a later null dereference somewhere in the caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
