/*
 * Gives typed access to the views of the catalog screen layout, built from R.layout.activity_catalog.
 * The inflate methods create the view tree and pass it to bind. bind checks each required id under
 * the root and either returns a fully populated binding or throws an exception naming the first
 * missing view. Fields are final, non-null and fixed for the life of the binding.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

/**
 * Every field is public, final and set once by the private constructor, so activities read views
 * directly, as in b.count or b.search, with no lookup or null check. The field types must match
 * the view classes in the layout: bind assigns each lookup to a typed local, and a mismatch fails
 * there with a ClassCastException rather than the missing-view exception.
 */
public final class ActivityCatalogBinding implements ViewBinding {
  /**
   * Kept private and typed as FrameLayout; getRoot is its only reader, as the ViewBinding
   * interface asks.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView backdrop;

  /**
   * Both RecyclerViews, categories and list, are handed over as found; this class sets neither
   * adapters nor layout managers on them.
   */
  @NonNull
  public final RecyclerView categories;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView empty;

  @NonNull
  public final TextView focusTitle;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView navCatalog;

  @NonNull
  public final TextView navFav;

  @NonNull
  public final TextView navGuide;

  @NonNull
  public final TextView navLive;

  @NonNull
  public final TextView navMovies;

  @NonNull
  public final ImageView navMultiview;

  @NonNull
  public final ImageView navSearch;

  @NonNull
  public final TextView navSeries;

  @NonNull
  public final ImageView navSettings;

  @NonNull
  public final EditText search;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout topNavigation;

  /**
   * Private, so a binding can only come from bind, after every view has been found non-null; the
   * argument order must match the call at the end of bind.
   */
  private ActivityCatalogBinding(@NonNull FrameLayout rootView, @NonNull ImageView backdrop,
      @NonNull RecyclerView categories, @NonNull TextView count, @NonNull TextView empty,
      @NonNull TextView focusTitle, @NonNull RecyclerView list, @NonNull TextView navCatalog,
      @NonNull TextView navFav, @NonNull TextView navGuide, @NonNull TextView navLive,
      @NonNull TextView navMovies, @NonNull ImageView navMultiview, @NonNull ImageView navSearch,
      @NonNull TextView navSeries, @NonNull ImageView navSettings, @NonNull EditText search,
      @NonNull TextView title, @NonNull LinearLayout topNavigation) {
    this.rootView = rootView;
    this.backdrop = backdrop;
    this.categories = categories;
    this.count = count;
    this.empty = empty;
    this.focusTitle = focusTitle;
    this.list = list;
    this.navCatalog = navCatalog;
    this.navFav = navFav;
    this.navGuide = navGuide;
    this.navLive = navLive;
    this.navMovies = navMovies;
    this.navMultiview = navMultiview;
    this.navSearch = navSearch;
    this.navSeries = navSeries;
    this.navSettings = navSettings;
    this.search = search;
    this.title = title;
    this.topNavigation = topNavigation;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root is inflated without layout params from any parent;
    // setContentView supplies its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCatalogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and adds the view itself afterwards, so parent only
    // serves to build the root's layout params. Asking to attach with a null parent fails on
    // addView with a NullPointerException.
    View root = inflater.inflate(R.layout.activity_catalog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCatalogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // All eighteen lookups sit in one labelled block: a failed lookup breaks out with id still
    // holding the id it was looking for, so the single throw below serves every view.
    missingId: {
      // The order of these checks decides which id is reported when several are missing: with both
      // backdrop and search absent, the message names backdrop.
      id = R.id.backdrop;
      ImageView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.categories;
      RecyclerView categories = ViewBindings.findChildViewById(rootView, id);
      if (categories == null) {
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

      id = R.id.focusTitle;
      TextView focusTitle = ViewBindings.findChildViewById(rootView, id);
      if (focusTitle == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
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

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.topNavigation;
      // This is the last check; reaching the return means all eighteen views were found.
      LinearLayout topNavigation = ViewBindings.findChildViewById(rootView, id);
      if (topNavigation == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout; any other root makes it throw a
      // ClassCastException even though every child was found.
      return new ActivityCatalogBinding((FrameLayout) rootView, backdrop, categories, count, empty,
          focusTitle, list, navCatalog, navFav, navGuide, navLive, navMovies, navMultiview,
          navSearch, navSeries, navSettings, search, title, topNavigation);
    }
    // Turns the numeric id into its full resource name, in package:type/entry form such as
    // com.brabevex.player:id/search, so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception signals a layout that lacks a view the binding needs; it is thrown from bind,
    // so both inflate methods pass it on too.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
