/*
 * Wraps the inflated multiview layout so callers reach its 26 required child views, including two
 * media3 PlayerView instances, through typed final fields. The inflate overloads load
 * R.layout.activity_multiview, optionally add the root to a parent, and hand it to bind. bind
 * resolves every id in a fixed order before calling the private constructor. The binding only
 * stores references and never configures, attaches or releases anything on the views, so player
 * setup and teardown stay with the caller. A layout missing any listed id makes bind throw instead
 * of returning an incomplete binding.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

/**
 * Every public field is final and non-null from the moment a binding is returned, so callers can
 * use them without null checks for as long as the view tree lives.
 */
public final class ActivityMultiviewBinding implements ViewBinding {
  /**
   * Reached only through getRoot. bind casts the layout root to FrameLayout, so a layout whose
   * root is another container cannot produce a binding.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnLogout;

  @NonNull
  public final TextView mainLabel;

  /**
   * Only the reference is held here; whichever player drives this view, along with its lifecycle,
   * is managed outside the binding.
   */
  @NonNull
  public final PlayerView mainVideo;

  @NonNull
  public final LinearLayout mvChoose;

  @NonNull
  public final LinearLayout mvChooseMain;

  @NonNull
  public final LinearLayout mvClose;

  @NonNull
  public final LinearLayout mvExit;

  @NonNull
  public final TextView mvHome;

  @NonNull
  public final TextView mvLive;

  @NonNull
  public final TextView mvMovies;

  @NonNull
  public final ImageView mvSelected;

  @NonNull
  public final TextView mvSeries;

  @NonNull
  public final TextView mvStatus;

  @NonNull
  public final LinearLayout mvSwap;

  @NonNull
  public final TextView navFav;

  @NonNull
  public final TextView navGuide;

  @NonNull
  public final ImageView navProfile;

  @NonNull
  public final ImageView navRefresh;

  /**
   * Its children such as navProfile and navSettings are still looked up from rootView, not from
   * this container. Moving them elsewhere in the layout therefore does not affect binding, as long
   * as the ids stay unique in the tree.
   */
  @NonNull
  public final LinearLayout navRight;

  @NonNull
  public final ImageView navSearch;

  @NonNull
  public final ImageView navSettings;

  @NonNull
  public final TextView secondEmpty;

  @NonNull
  public final LinearLayout secondFrame;

  @NonNull
  public final TextView secondLabel;

  /**
   * A second player surface held independently of mainVideo; the binding keeps no relationship
   * between the two.
   */
  @NonNull
  public final PlayerView secondVideo;

  @NonNull
  public final LinearLayout topNavigation;

  /**
   * Invoked solely from bind after all 26 lookups return non-null, which is why no argument is
   * checked here.
   */
  private ActivityMultiviewBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnLogout,
      @NonNull TextView mainLabel, @NonNull PlayerView mainVideo, @NonNull LinearLayout mvChoose,
      @NonNull LinearLayout mvChooseMain, @NonNull LinearLayout mvClose,
      @NonNull LinearLayout mvExit, @NonNull TextView mvHome, @NonNull TextView mvLive,
      @NonNull TextView mvMovies, @NonNull ImageView mvSelected, @NonNull TextView mvSeries,
      @NonNull TextView mvStatus, @NonNull LinearLayout mvSwap, @NonNull TextView navFav,
      @NonNull TextView navGuide, @NonNull ImageView navProfile, @NonNull ImageView navRefresh,
      @NonNull LinearLayout navRight, @NonNull ImageView navSearch, @NonNull ImageView navSettings,
      @NonNull TextView secondEmpty, @NonNull LinearLayout secondFrame,
      @NonNull TextView secondLabel, @NonNull PlayerView secondVideo,
      @NonNull LinearLayout topNavigation) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.mainLabel = mainLabel;
    this.mainVideo = mainVideo;
    this.mvChoose = mvChoose;
    this.mvChooseMain = mvChooseMain;
    this.mvClose = mvClose;
    this.mvExit = mvExit;
    this.mvHome = mvHome;
    this.mvLive = mvLive;
    this.mvMovies = mvMovies;
    this.mvSelected = mvSelected;
    this.mvSeries = mvSeries;
    this.mvStatus = mvStatus;
    this.mvSwap = mvSwap;
    this.navFav = navFav;
    this.navGuide = navGuide;
    this.navProfile = navProfile;
    this.navRefresh = navRefresh;
    this.navRight = navRight;
    this.navSearch = navSearch;
    this.navSettings = navSettings;
    this.secondEmpty = secondEmpty;
    this.secondFrame = secondFrame;
    this.secondLabel = secondLabel;
    this.secondVideo = secondVideo;
    this.topNavigation = topNavigation;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMultiviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the returned root is detached and carries
    // no parent-derived layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMultiviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here because LayoutInflater would otherwise return the parent instead
    // of the inflated root. The parent still supplies layout parameters for the root, and the
    // manual addView below does the attaching.
    View root = inflater.inflate(R.layout.activity_multiview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the optional addView, so a bind failure leaves the root already added to
    // the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMultiviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Breaking out of this labelled block skips the return and drops to the error path; only a
    // full pass through every lookup constructs the binding. Because the order is fixed, btnLogout
    // is reported ahead of any later missing id.
    missingId: {
      id = R.id.btnLogout;
      // The generic lookup is cast to ImageView on assignment. A view with this id of an unrelated
      // class throws ClassCastException here rather than reaching the missing-view path.
      ImageView btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.mainLabel;
      TextView mainLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainLabel == null) {
        break missingId;
      }

      id = R.id.mainVideo;
      // Binding this field requires the layout's view with this id to be a media3 PlayerView or a
      // subclass of it.
      PlayerView mainVideo = ViewBindings.findChildViewById(rootView, id);
      if (mainVideo == null) {
        break missingId;
      }

      id = R.id.mvChoose;
      LinearLayout mvChoose = ViewBindings.findChildViewById(rootView, id);
      if (mvChoose == null) {
        break missingId;
      }

      id = R.id.mvChooseMain;
      LinearLayout mvChooseMain = ViewBindings.findChildViewById(rootView, id);
      if (mvChooseMain == null) {
        break missingId;
      }

      id = R.id.mvClose;
      LinearLayout mvClose = ViewBindings.findChildViewById(rootView, id);
      if (mvClose == null) {
        break missingId;
      }

      id = R.id.mvExit;
      LinearLayout mvExit = ViewBindings.findChildViewById(rootView, id);
      if (mvExit == null) {
        break missingId;
      }

      id = R.id.mvHome;
      TextView mvHome = ViewBindings.findChildViewById(rootView, id);
      if (mvHome == null) {
        break missingId;
      }

      id = R.id.mvLive;
      TextView mvLive = ViewBindings.findChildViewById(rootView, id);
      if (mvLive == null) {
        break missingId;
      }

      id = R.id.mvMovies;
      TextView mvMovies = ViewBindings.findChildViewById(rootView, id);
      if (mvMovies == null) {
        break missingId;
      }

      id = R.id.mvSelected;
      ImageView mvSelected = ViewBindings.findChildViewById(rootView, id);
      if (mvSelected == null) {
        break missingId;
      }

      id = R.id.mvSeries;
      TextView mvSeries = ViewBindings.findChildViewById(rootView, id);
      if (mvSeries == null) {
        break missingId;
      }

      id = R.id.mvStatus;
      TextView mvStatus = ViewBindings.findChildViewById(rootView, id);
      if (mvStatus == null) {
        break missingId;
      }

      id = R.id.mvSwap;
      LinearLayout mvSwap = ViewBindings.findChildViewById(rootView, id);
      if (mvSwap == null) {
        break missingId;
      }

      id = R.id.navFav;
      TextView navFav = ViewBindings.findChildViewById(rootView, id);
      if (navFav == null) {
        break missingId;
      }

      id = R.id.navGuide;
      TextView navGuide = ViewBindings.findChildViewById(rootView, id);
      if (navGuide == null) {
        break missingId;
      }

      id = R.id.navProfile;
      ImageView navProfile = ViewBindings.findChildViewById(rootView, id);
      if (navProfile == null) {
        break missingId;
      }

      id = R.id.navRefresh;
      ImageView navRefresh = ViewBindings.findChildViewById(rootView, id);
      if (navRefresh == null) {
        break missingId;
      }

      id = R.id.navRight;
      LinearLayout navRight = ViewBindings.findChildViewById(rootView, id);
      if (navRight == null) {
        break missingId;
      }

      id = R.id.navSearch;
      ImageView navSearch = ViewBindings.findChildViewById(rootView, id);
      if (navSearch == null) {
        break missingId;
      }

      id = R.id.navSettings;
      ImageView navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.secondEmpty;
      TextView secondEmpty = ViewBindings.findChildViewById(rootView, id);
      if (secondEmpty == null) {
        break missingId;
      }

      id = R.id.secondFrame;
      LinearLayout secondFrame = ViewBindings.findChildViewById(rootView, id);
      if (secondFrame == null) {
        break missingId;
      }

      id = R.id.secondLabel;
      TextView secondLabel = ViewBindings.findChildViewById(rootView, id);
      if (secondLabel == null) {
        break missingId;
      }

      id = R.id.secondVideo;
      // Checked like every other view: a layout without a second player surface cannot bind at
      // all, since no view here is optional.
      PlayerView secondVideo = ViewBindings.findChildViewById(rootView, id);
      if (secondVideo == null) {
        break missingId;
      }

      id = R.id.topNavigation;
      LinearLayout topNavigation = ViewBindings.findChildViewById(rootView, id);
      if (topNavigation == null) {
        break missingId;
      }

      // The root cast is attempted only once every child has been found, so a non-FrameLayout root
      // surfaces as ClassCastException at this point.
      return new ActivityMultiviewBinding((FrameLayout) rootView, btnLogout, mainLabel, mainVideo,
          mvChoose, mvChooseMain, mvClose, mvExit, mvHome, mvLive, mvMovies, mvSelected, mvSeries,
          mvStatus, mvSwap, navFav, navGuide, navProfile, navRefresh, navRight, navSearch,
          navSettings, secondEmpty, secondFrame, secondLabel, secondVideo, topNavigation);
    }
    // id holds the value assigned just before the failing lookup. For a missing topNavigation, for
    // example, it resolves to a name ending in id/topNavigation.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view is signalled as NullPointerException carrying the resolved resource name,
    // so the log shows which id the layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
