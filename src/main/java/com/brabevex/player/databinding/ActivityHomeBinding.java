/*
 * Holds a typed, non-null reference to each of the 52 views with an ID in the activity_home
 * layout, so callers never look them up again. A caller gets an instance through inflate, which
 * builds the layout and then hands its root to bind, or through bind alone for a view tree that
 * already exists. bind resolves every ID against the tree and then either passes all the views to
 * the private constructor or throws, naming the first ID it could not find. A returned binding
 * therefore never holds a null field. The root must be a FrameLayout, and getRoot hands that same
 * view back to the caller.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

/**
 * Implementing ViewBinding lets code that knows only that interface still reach the root through
 * getRoot.
 */
public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Outermost view of the inflated layout; it is kept private and reached only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every public field is final and set once in the constructor, so it points at the same view for
   * the life of the binding; to change what is shown, change the view itself.
   */
  @NonNull
  public final LinearLayout clockPanel;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout heroBadges;

  @NonNull
  public final FrameLayout heroBox;

  /**
   * heroFadeH and heroFadeV are bound as plain View, so only View methods can be called on them
   * without a cast.
   */
  @NonNull
  public final View heroFadeH;

  @NonNull
  public final View heroFadeV;

  @NonNull
  public final ImageView heroImage;

  @NonNull
  public final LinearLayout heroInfo;

  @NonNull
  public final ImageView heroLogo;

  @NonNull
  public final LinearLayout heroPlay;

  @NonNull
  public final TextView heroPlot;

  @NonNull
  public final TextView heroTitle;

  /**
   * homeBackdrop and homeBackdrop2 are separate ImageView references under separate IDs, and bind
   * fails if either one is absent.
   */
  @NonNull
  public final ImageView homeBackdrop;

  @NonNull
  public final ImageView homeBackdrop2;

  @NonNull
  public final TextView homeDate;

  @NonNull
  public final View homeScrim;

  @NonNull
  public final TextView homeTime;

  @NonNull
  public final TextView homeTimeZone;

  @NonNull
  public final TextView homeWeather;

  /**
   * The three loadDot fields are plain View, while the three loadStep fields are TextView, so of
   * these only the steps can have text set through the binding.
   */
  @NonNull
  public final View loadDot1;

  @NonNull
  public final View loadDot2;

  @NonNull
  public final View loadDot3;

  @NonNull
  public final TextView loadStep1;

  @NonNull
  public final TextView loadStep2;

  @NonNull
  public final TextView loadStep3;

  /**
   * loading and syncProgress are both ProgressBar, found under different IDs, and are independent
   * views.
   */
  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final ImageView loadingGlow;

  @NonNull
  public final ImageView navAvatar;

  @NonNull
  public final TextView navCatalog;

  @NonNull
  public final TextView navClock;

  @NonNull
  public final TextView navFav;

  @NonNull
  public final TextView navGuide;

  @NonNull
  public final TextView navLabel;

  @NonNull
  public final TextView navLive;

  /**
   * The nav entries mix TextView and ImageView, so code that handles them all the same way has to
   * treat them as View.
   */
  @NonNull
  public final ImageView navLogout;

  @NonNull
  public final TextView navMovies;

  @NonNull
  public final ImageView navMultiview;

  @NonNull
  public final ImageView navProfile;

  @NonNull
  public final ImageView navRefresh;

  @NonNull
  public final LinearLayout navRight;

  @NonNull
  public final ImageView navSearch;

  @NonNull
  public final TextView navSeries;

  @NonNull
  public final ImageView navSettings;

  /**
   * rails is an androidx RecyclerView, which shows no items until an adapter and a layout manager
   * are set on it.
   */
  @NonNull
  public final RecyclerView rails;

  @NonNull
  public final FrameLayout splashLogo;

  @NonNull
  public final FrameLayout splashOverlay;

  @NonNull
  public final TextView splashWord;

  @NonNull
  public final FrameLayout syncOverlay;

  @NonNull
  public final TextView syncPercent;

  @NonNull
  public final ProgressBar syncProgress;

  @NonNull
  public final TextView syncStatus;

  @NonNull
  public final LinearLayout topNavigation;

  /**
   * Private, so bind is the only way to build an instance, and bind has already checked every
   * argument for null. Parameters follow the field order, so adding a view means changing the
   * field list, this signature and the call in bind together.
   */
  private ActivityHomeBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout clockPanel,
      @NonNull TextView empty, @NonNull LinearLayout heroBadges, @NonNull FrameLayout heroBox,
      @NonNull View heroFadeH, @NonNull View heroFadeV, @NonNull ImageView heroImage,
      @NonNull LinearLayout heroInfo, @NonNull ImageView heroLogo, @NonNull LinearLayout heroPlay,
      @NonNull TextView heroPlot, @NonNull TextView heroTitle, @NonNull ImageView homeBackdrop,
      @NonNull ImageView homeBackdrop2, @NonNull TextView homeDate, @NonNull View homeScrim,
      @NonNull TextView homeTime, @NonNull TextView homeTimeZone, @NonNull TextView homeWeather,
      @NonNull View loadDot1, @NonNull View loadDot2, @NonNull View loadDot3,
      @NonNull TextView loadStep1, @NonNull TextView loadStep2, @NonNull TextView loadStep3,
      @NonNull ProgressBar loading, @NonNull ImageView loadingGlow, @NonNull ImageView navAvatar,
      @NonNull TextView navCatalog, @NonNull TextView navClock, @NonNull TextView navFav,
      @NonNull TextView navGuide, @NonNull TextView navLabel, @NonNull TextView navLive,
      @NonNull ImageView navLogout, @NonNull TextView navMovies, @NonNull ImageView navMultiview,
      @NonNull ImageView navProfile, @NonNull ImageView navRefresh, @NonNull LinearLayout navRight,
      @NonNull ImageView navSearch, @NonNull TextView navSeries, @NonNull ImageView navSettings,
      @NonNull RecyclerView rails, @NonNull FrameLayout splashLogo,
      @NonNull FrameLayout splashOverlay, @NonNull TextView splashWord,
      @NonNull FrameLayout syncOverlay, @NonNull TextView syncPercent,
      @NonNull ProgressBar syncProgress, @NonNull TextView syncStatus,
      @NonNull LinearLayout topNavigation) {
    this.rootView = rootView;
    this.clockPanel = clockPanel;
    this.empty = empty;
    this.heroBadges = heroBadges;
    this.heroBox = heroBox;
    this.heroFadeH = heroFadeH;
    this.heroFadeV = heroFadeV;
    this.heroImage = heroImage;
    this.heroInfo = heroInfo;
    this.heroLogo = heroLogo;
    this.heroPlay = heroPlay;
    this.heroPlot = heroPlot;
    this.heroTitle = heroTitle;
    this.homeBackdrop = homeBackdrop;
    this.homeBackdrop2 = homeBackdrop2;
    this.homeDate = homeDate;
    this.homeScrim = homeScrim;
    this.homeTime = homeTime;
    this.homeTimeZone = homeTimeZone;
    this.homeWeather = homeWeather;
    this.loadDot1 = loadDot1;
    this.loadDot2 = loadDot2;
    this.loadDot3 = loadDot3;
    this.loadStep1 = loadStep1;
    this.loadStep2 = loadStep2;
    this.loadStep3 = loadStep3;
    this.loading = loading;
    this.loadingGlow = loadingGlow;
    this.navAvatar = navAvatar;
    this.navCatalog = navCatalog;
    this.navClock = navClock;
    this.navFav = navFav;
    this.navGuide = navGuide;
    this.navLabel = navLabel;
    this.navLive = navLive;
    this.navLogout = navLogout;
    this.navMovies = navMovies;
    this.navMultiview = navMultiview;
    this.navProfile = navProfile;
    this.navRefresh = navRefresh;
    this.navRight = navRight;
    this.navSearch = navSearch;
    this.navSeries = navSeries;
    this.navSettings = navSettings;
    this.rails = rails;
    this.splashLogo = splashLogo;
    this.splashOverlay = splashOverlay;
    this.splashWord = splashWord;
    this.syncOverlay = syncOverlay;
    this.syncPercent = syncPercent;
    this.syncProgress = syncProgress;
    this.syncStatus = syncStatus;
    this.topNavigation = topNavigation;
  }

  /**
   * Returns the FrameLayout that was passed to bind, narrowing the View return type that
   * ViewBinding declares.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attach, so the returned root has no parent and no layout params
   * derived from a parent; the caller must place it, for example with setContentView.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, so the inflater returns the layout's own root and not the parent, while
    // a non-null parent still supplies layout params for that root; attaching is done by hand
    // below.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      // Dereferences parent, so parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    // Both inflate paths end here, so both fail the same way when an ID is missing.
    return bind(root);
  }

  /**
   * Works on any view tree built from this layout, including one inflated elsewhere, but rootView
   * must be the layout's FrameLayout root because the constructor call casts it.
   */
  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below as soon as a required view is missing.
    int id;
    // id is written before each lookup, so after a break it still holds the ID that failed;
    // reaching the return at the end of the block means all 52 views were found.
    missingId: {
      id = R.id.clockPanel;
      // findChildViewById searches the views below rootView for the ID and returns null, rather
      // than throwing, when none matches.
      LinearLayout clockPanel = ViewBindings.findChildViewById(rootView, id);
      if (clockPanel == null) {
        break missingId;
      }

      // Checks run in field order, so only the first missing view is reported: with both empty and
      // heroBox absent, the break happens here and the message names empty.
      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.heroBadges;
      LinearLayout heroBadges = ViewBindings.findChildViewById(rootView, id);
      if (heroBadges == null) {
        break missingId;
      }

      id = R.id.heroBox;
      FrameLayout heroBox = ViewBindings.findChildViewById(rootView, id);
      if (heroBox == null) {
        break missingId;
      }

      id = R.id.heroFadeH;
      View heroFadeH = ViewBindings.findChildViewById(rootView, id);
      if (heroFadeH == null) {
        break missingId;
      }

      id = R.id.heroFadeV;
      View heroFadeV = ViewBindings.findChildViewById(rootView, id);
      if (heroFadeV == null) {
        break missingId;
      }

      id = R.id.heroImage;
      ImageView heroImage = ViewBindings.findChildViewById(rootView, id);
      if (heroImage == null) {
        break missingId;
      }

      id = R.id.heroInfo;
      LinearLayout heroInfo = ViewBindings.findChildViewById(rootView, id);
      if (heroInfo == null) {
        break missingId;
      }

      id = R.id.heroLogo;
      ImageView heroLogo = ViewBindings.findChildViewById(rootView, id);
      if (heroLogo == null) {
        break missingId;
      }

      id = R.id.heroPlay;
      LinearLayout heroPlay = ViewBindings.findChildViewById(rootView, id);
      if (heroPlay == null) {
        break missingId;
      }

      id = R.id.heroPlot;
      TextView heroPlot = ViewBindings.findChildViewById(rootView, id);
      if (heroPlot == null) {
        break missingId;
      }

      id = R.id.heroTitle;
      TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
      if (heroTitle == null) {
        break missingId;
      }

      id = R.id.homeBackdrop;
      ImageView homeBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (homeBackdrop == null) {
        break missingId;
      }

      id = R.id.homeBackdrop2;
      ImageView homeBackdrop2 = ViewBindings.findChildViewById(rootView, id);
      if (homeBackdrop2 == null) {
        break missingId;
      }

      id = R.id.homeDate;
      TextView homeDate = ViewBindings.findChildViewById(rootView, id);
      if (homeDate == null) {
        break missingId;
      }

      id = R.id.homeScrim;
      View homeScrim = ViewBindings.findChildViewById(rootView, id);
      if (homeScrim == null) {
        break missingId;
      }

      id = R.id.homeTime;
      TextView homeTime = ViewBindings.findChildViewById(rootView, id);
      if (homeTime == null) {
        break missingId;
      }

      id = R.id.homeTimeZone;
      TextView homeTimeZone = ViewBindings.findChildViewById(rootView, id);
      if (homeTimeZone == null) {
        break missingId;
      }

      id = R.id.homeWeather;
      TextView homeWeather = ViewBindings.findChildViewById(rootView, id);
      if (homeWeather == null) {
        break missingId;
      }

      id = R.id.loadDot1;
      View loadDot1 = ViewBindings.findChildViewById(rootView, id);
      if (loadDot1 == null) {
        break missingId;
      }

      id = R.id.loadDot2;
      View loadDot2 = ViewBindings.findChildViewById(rootView, id);
      if (loadDot2 == null) {
        break missingId;
      }

      id = R.id.loadDot3;
      View loadDot3 = ViewBindings.findChildViewById(rootView, id);
      if (loadDot3 == null) {
        break missingId;
      }

      id = R.id.loadStep1;
      TextView loadStep1 = ViewBindings.findChildViewById(rootView, id);
      if (loadStep1 == null) {
        break missingId;
      }

      id = R.id.loadStep2;
      TextView loadStep2 = ViewBindings.findChildViewById(rootView, id);
      if (loadStep2 == null) {
        break missingId;
      }

      id = R.id.loadStep3;
      TextView loadStep3 = ViewBindings.findChildViewById(rootView, id);
      if (loadStep3 == null) {
        break missingId;
      }

      id = R.id.loading;
      // The generic result is cast to the local's declared type on assignment, so a view of
      // another class under this ID throws ClassCastException here instead of the missing-ID
      // error.
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.loadingGlow;
      ImageView loadingGlow = ViewBindings.findChildViewById(rootView, id);
      if (loadingGlow == null) {
        break missingId;
      }

      id = R.id.navAvatar;
      ImageView navAvatar = ViewBindings.findChildViewById(rootView, id);
      if (navAvatar == null) {
        break missingId;
      }

      id = R.id.navCatalog;
      TextView navCatalog = ViewBindings.findChildViewById(rootView, id);
      if (navCatalog == null) {
        break missingId;
      }

      id = R.id.navClock;
      TextView navClock = ViewBindings.findChildViewById(rootView, id);
      if (navClock == null) {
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

      id = R.id.navLabel;
      TextView navLabel = ViewBindings.findChildViewById(rootView, id);
      if (navLabel == null) {
        break missingId;
      }

      id = R.id.navLive;
      TextView navLive = ViewBindings.findChildViewById(rootView, id);
      if (navLive == null) {
        break missingId;
      }

      id = R.id.navLogout;
      ImageView navLogout = ViewBindings.findChildViewById(rootView, id);
      if (navLogout == null) {
        break missingId;
      }

      id = R.id.navMovies;
      TextView navMovies = ViewBindings.findChildViewById(rootView, id);
      if (navMovies == null) {
        break missingId;
      }

      id = R.id.navMultiview;
      ImageView navMultiview = ViewBindings.findChildViewById(rootView, id);
      if (navMultiview == null) {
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

      id = R.id.navSeries;
      TextView navSeries = ViewBindings.findChildViewById(rootView, id);
      if (navSeries == null) {
        break missingId;
      }

      id = R.id.navSettings;
      ImageView navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.rails;
      RecyclerView rails = ViewBindings.findChildViewById(rootView, id);
      if (rails == null) {
        break missingId;
      }

      id = R.id.splashLogo;
      FrameLayout splashLogo = ViewBindings.findChildViewById(rootView, id);
      if (splashLogo == null) {
        break missingId;
      }

      id = R.id.splashOverlay;
      FrameLayout splashOverlay = ViewBindings.findChildViewById(rootView, id);
      if (splashOverlay == null) {
        break missingId;
      }

      id = R.id.splashWord;
      TextView splashWord = ViewBindings.findChildViewById(rootView, id);
      if (splashWord == null) {
        break missingId;
      }

      id = R.id.syncOverlay;
      FrameLayout syncOverlay = ViewBindings.findChildViewById(rootView, id);
      if (syncOverlay == null) {
        break missingId;
      }

      id = R.id.syncPercent;
      TextView syncPercent = ViewBindings.findChildViewById(rootView, id);
      if (syncPercent == null) {
        break missingId;
      }

      id = R.id.syncProgress;
      ProgressBar syncProgress = ViewBindings.findChildViewById(rootView, id);
      if (syncProgress == null) {
        break missingId;
      }

      id = R.id.syncStatus;
      TextView syncStatus = ViewBindings.findChildViewById(rootView, id);
      if (syncStatus == null) {
        break missingId;
      }

      id = R.id.topNavigation;
      // Last of the checks; only when this one passes are all locals known to be non-null.
      LinearLayout topNavigation = ViewBindings.findChildViewById(rootView, id);
      if (topNavigation == null) {
        break missingId;
      }

      // The cast to FrameLayout throws ClassCastException for a root of another type, even when
      // every child was found.
      return new ActivityHomeBinding((FrameLayout) rootView, clockPanel, empty, heroBadges, heroBox,
          heroFadeH, heroFadeV, heroImage, heroInfo, heroLogo, heroPlay, heroPlot, heroTitle,
          homeBackdrop, homeBackdrop2, homeDate, homeScrim, homeTime, homeTimeZone, homeWeather,
          loadDot1, loadDot2, loadDot3, loadStep1, loadStep2, loadStep3, loading, loadingGlow,
          navAvatar, navCatalog, navClock, navFav, navGuide, navLabel, navLive, navLogout,
          navMovies, navMultiview, navProfile, navRefresh, navRight, navSearch, navSeries,
          navSettings, rails, splashLogo, splashOverlay, splashWord, syncOverlay, syncPercent,
          syncProgress, syncStatus, topNavigation);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name, so the message names the view, ending in id/heroBox for example.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as NullPointerException, so a caller that wants to handle a
    // mismatched layout must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
