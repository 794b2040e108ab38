/*
 * Holds typed references to every view of the channels screen layout, so callers use fields
 * instead of repeated id lookups. A caller gets an instance in one of two ways: through an inflate
 * method, which builds the tree from R.layout.activity_channels and passes it to bind, or by
 * handing an already inflated tree straight to bind. bind resolves each required id under the root
 * in a fixed order. It builds the object only when every view is found, and otherwise throws
 * before any instance exists. Once built, every field is final and non-null and points at the same
 * views for the whole life of the binding.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

/**
 * Implementing ViewBinding lets generic code reach the layout root through getRoot without knowing
 * which concrete layout it holds.
 */
public final class ActivityChannelsBinding implements ViewBinding {
  /**
   * Top-level view of the layout. bind casts the passed root to FrameLayout, so the layout's root
   * element must be a FrameLayout or binding fails with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout btnFavorite;

  @NonNull
  public final TextView btnFavoriteLabel;

  @NonNull
  public final ImageView btnLogout;

  @NonNull
  public final LinearLayout btnPreview;

  @NonNull
  public final TextView btnPreviewLabel;

  @NonNull
  public final LinearLayout btnWatch;

  @NonNull
  public final TextView btnWatchLabel;

  /**
   * categories, guideList and list are three separate RecyclerViews. Nothing here sets an adapter
   * or layout manager on them, so the caller must configure each one.
   */
  @NonNull
  public final RecyclerView categories;

  @NonNull
  public final LinearLayout categoryPanel;

  @NonNull
  public final LinearLayout channelPanel;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView currentCategory;

  /**
   * Unlike the other fields, this is a nested binding built from the guideHeader sub-tree, so its
   * inner views are reached through this object rather than directly.
   */
  @NonNull
  public final GuideHeaderBinding guideHeader;

  @NonNull
  public final RecyclerView guideList;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView liveHeading;

  @NonNull
  public final TextView navCatalog;

  @NonNull
  public final TextView navFav;

  @NonNull
  public final TextView navGuide;

  @NonNull
  public final TextView navLabel;

  @NonNull
  public final TextView navLive;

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

  @NonNull
  public final LinearLayout previewEpg;

  @NonNull
  public final ProgressBar previewLoading;

  @NonNull
  public final ImageView previewLogo;

  @NonNull
  public final TextView previewName;

  @NonNull
  public final TextView previewNext;

  @NonNull
  public final TextView previewNote;

  @NonNull
  public final ProgressBar previewNowProgress;

  @NonNull
  public final TextView previewNowTime;

  @NonNull
  public final TextView previewNowTitle;

  @NonNull
  public final LinearLayout previewPanel;

  /**
   * Media3 player surface for the preview area. This class only stores the reference and never
   * attaches a player to it.
   */
  @NonNull
  public final PlayerView previewPlayer;

  /**
   * The only editable text field bound here.
   */
  @NonNull
  public final EditText search;

  @NonNull
  public final TextView status;

  @NonNull
  public final LinearLayout topNavigation;

  private ActivityChannelsBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout btnFavorite,
      @NonNull TextView btnFavoriteLabel, @NonNull ImageView btnLogout,
      @NonNull LinearLayout btnPreview, @NonNull TextView btnPreviewLabel,
      @NonNull LinearLayout btnWatch, @NonNull TextView btnWatchLabel,
      @NonNull RecyclerView categories, @NonNull LinearLayout categoryPanel,
      @NonNull LinearLayout channelPanel, @NonNull TextView count,
      @NonNull TextView currentCategory, @NonNull GuideHeaderBinding guideHeader,
      @NonNull RecyclerView guideList, @NonNull RecyclerView list, @NonNull TextView liveHeading,
      @NonNull TextView navCatalog, @NonNull TextView navFav, @NonNull TextView navGuide,
      @NonNull TextView navLabel, @NonNull TextView navLive, @NonNull TextView navMovies,
      @NonNull ImageView navMultiview, @NonNull ImageView navProfile, @NonNull ImageView navRefresh,
      @NonNull LinearLayout navRight, @NonNull ImageView navSearch, @NonNull TextView navSeries,
      @NonNull ImageView navSettings, @NonNull LinearLayout previewEpg,
      @NonNull ProgressBar previewLoading, @NonNull ImageView previewLogo,
      @NonNull TextView previewName, @NonNull TextView previewNext, @NonNull TextView previewNote,
      @NonNull ProgressBar previewNowProgress, @NonNull TextView previewNowTime,
      @NonNull TextView previewNowTitle, @NonNull LinearLayout previewPanel,
      @NonNull PlayerView previewPlayer, @NonNull EditText search, @NonNull TextView status,
      @NonNull LinearLayout topNavigation) {
    this.rootView = rootView;
    this.btnFavorite = btnFavorite;
    this.btnFavoriteLabel = btnFavoriteLabel;
    this.btnLogout = btnLogout;
    this.btnPreview = btnPreview;
    this.btnPreviewLabel = btnPreviewLabel;
    this.btnWatch = btnWatch;
    this.btnWatchLabel = btnWatchLabel;
    this.categories = categories;
    this.categoryPanel = categoryPanel;
    this.channelPanel = channelPanel;
    this.count = count;
    this.currentCategory = currentCategory;
    this.guideHeader = guideHeader;
    this.guideList = guideList;
    this.list = list;
    this.liveHeading = liveHeading;
    this.navCatalog = navCatalog;
    this.navFav = navFav;
    this.navGuide = navGuide;
    this.navLabel = navLabel;
    this.navLive = navLive;
    this.navMovies = navMovies;
    this.navMultiview = navMultiview;
    this.navProfile = navProfile;
    this.navRefresh = navRefresh;
    this.navRight = navRight;
    this.navSearch = navSearch;
    this.navSeries = navSeries;
    this.navSettings = navSettings;
    this.previewEpg = previewEpg;
    this.previewLoading = previewLoading;
    this.previewLogo = previewLogo;
    this.previewName = previewName;
    this.previewNext = previewNext;
    this.previewNote = previewNote;
    this.previewNowProgress = previewNowProgress;
    this.previewNowTime = previewNowTime;
    this.previewNowTitle = previewNowTitle;
    this.previewPanel = previewPanel;
    this.previewPlayer = previewPlayer;
    this.search = search;
    this.status = status;
    this.topNavigation = topNavigation;
  }

  /**
   * Returns the same FrameLayout that was passed to bind, which is the view to place on screen,
   * for example via setContentView or by adding it to a parent.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attachment. Without a parent, layout parameters
   * declared on the root element are not resolved against any container.
   */
  @NonNull
  public static ActivityChannelsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false even when attachToParent is true, so the parent only supplies
   * the root's layout parameters and the tree is then added by hand. When attachToParent is true,
   * parent must not be null, because addView is called on it directly.
   */
  @NonNull
  public static ActivityChannelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_channels, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attachment, so if a required view is missing the exception is thrown
    // while the tree is already inside parent.
    return bind(root);
  }

  /**
   * Looks up each required id under rootView in alphabetical field order and stops at the first
   * one that is missing. The id variable always holds the id of the latest lookup, so a break
   * reports exactly the view that failed. For example, if every view up to count is present but
   * currentCategory is absent, the check at that step breaks out, the exception names the
   * currentCategory id, and the views already found are discarded.
   */
  @NonNull
  public static ActivityChannelsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Any break out of this labelled block skips the return, so reaching the code after the block
    // always means some lookup returned null.
    missingId: {
      id = R.id.btnFavorite;
      // findChildViewById searches the descendants of rootView, not rootView itself. Its result is
      // typed by the receiving variable, so a view that matches the id but has another class fails
      // here with a ClassCastException rather than a null.
      LinearLayout btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btnFavoriteLabel;
      TextView btnFavoriteLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnFavoriteLabel == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      ImageView btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnPreview;
      LinearLayout btnPreview = ViewBindings.findChildViewById(rootView, id);
      if (btnPreview == null) {
        break missingId;
      }

      id = R.id.btnPreviewLabel;
      TextView btnPreviewLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewLabel == null) {
        break missingId;
      }

      id = R.id.btnWatch;
      LinearLayout btnWatch = ViewBindings.findChildViewById(rootView, id);
      if (btnWatch == null) {
        break missingId;
      }

      id = R.id.btnWatchLabel;
      TextView btnWatchLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnWatchLabel == null) {
        break missingId;
      }

      id = R.id.categories;
      RecyclerView categories = ViewBindings.findChildViewById(rootView, id);
      if (categories == null) {
        break missingId;
      }

      id = R.id.categoryPanel;
      LinearLayout categoryPanel = ViewBindings.findChildViewById(rootView, id);
      if (categoryPanel == null) {
        break missingId;
      }

      id = R.id.channelPanel;
      LinearLayout channelPanel = ViewBindings.findChildViewById(rootView, id);
      if (channelPanel == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.currentCategory;
      TextView currentCategory = ViewBindings.findChildViewById(rootView, id);
      if (currentCategory == null) {
        break missingId;
      }

      // Only the presence of the sub-tree is checked here. Its inner views are resolved by
      // GuideHeaderBinding.bind, and any exception from that call propagates out of this method
      // uncaught.
      id = R.id.guideHeader;
      View guideHeader = ViewBindings.findChildViewById(rootView, id);
      if (guideHeader == null) {
        break missingId;
      }
      GuideHeaderBinding binding_guideHeader = GuideHeaderBinding.bind(guideHeader);

      id = R.id.guideList;
      RecyclerView guideList = ViewBindings.findChildViewById(rootView, id);
      if (guideList == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.liveHeading;
      TextView liveHeading = ViewBindings.findChildViewById(rootView, id);
      if (liveHeading == null) {
        break missingId;
      }

      id = R.id.navCatalog;
      TextView navCatalog = ViewBindings.findChildViewById(rootView, id);
      if (navCatalog == null) {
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

      id = R.id.previewEpg;
      LinearLayout previewEpg = ViewBindings.findChildViewById(rootView, id);
      if (previewEpg == null) {
        break missingId;
      }

      id = R.id.previewLoading;
      ProgressBar previewLoading = ViewBindings.findChildViewById(rootView, id);
      if (previewLoading == null) {
        break missingId;
      }

      id = R.id.previewLogo;
      ImageView previewLogo = ViewBindings.findChildViewById(rootView, id);
      if (previewLogo == null) {
        break missingId;
      }

      id = R.id.previewName;
      TextView previewName = ViewBindings.findChildViewById(rootView, id);
      if (previewName == null) {
        break missingId;
      }

      id = R.id.previewNext;
      TextView previewNext = ViewBindings.findChildViewById(rootView, id);
      if (previewNext == null) {
        break missingId;
      }

      id = R.id.previewNote;
      TextView previewNote = ViewBindings.findChildViewById(rootView, id);
      if (previewNote == null) {
        break missingId;
      }

      id = R.id.previewNowProgress;
      ProgressBar previewNowProgress = ViewBindings.findChildViewById(rootView, id);
      if (previewNowProgress == null) {
        break missingId;
      }

      id = R.id.previewNowTime;
      TextView previewNowTime = ViewBindings.findChildViewById(rootView, id);
      if (previewNowTime == null) {
        break missingId;
      }

      id = R.id.previewNowTitle;
      TextView previewNowTitle = ViewBindings.findChildViewById(rootView, id);
      if (previewNowTitle == null) {
        break missingId;
      }

      id = R.id.previewPanel;
      LinearLayout previewPanel = ViewBindings.findChildViewById(rootView, id);
      if (previewPanel == null) {
        break missingId;
      }

      id = R.id.previewPlayer;
      PlayerView previewPlayer = ViewBindings.findChildViewById(rootView, id);
      if (previewPlayer == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.topNavigation;
      LinearLayout topNavigation = ViewBindings.findChildViewById(rootView, id);
      if (topNavigation == null) {
        break missingId;
      }

      // Every lookup succeeded, so all arguments are non-null; the FrameLayout cast is where a
      // root of another type fails.
      return new ActivityChannelsBinding((FrameLayout) rootView, btnFavorite, btnFavoriteLabel,
          btnLogout, btnPreview, btnPreviewLabel, btnWatch, btnWatchLabel, categories,
          categoryPanel, channelPanel, count, currentCategory, binding_guideHeader, guideList,
          list, liveHeading, navCatalog, navFav, navGuide, navLabel, navLive, navMovies,
          navMultiview, navProfile, navRefresh, navRight, navSearch, navSeries, navSettings,
          previewEpg, previewLoading, previewLogo, previewName, previewNext, previewNote,
          previewNowProgress, previewNowTime, previewNowTitle, previewPanel, previewPlayer, search,
          status, topNavigation);
    }
    // getResourceName turns the numeric id into its package-qualified resource name, so the
    // message identifies the missing view in readable form rather than as a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never hold a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
