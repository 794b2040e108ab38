/*
 * Binds the profile picker layout: inflate loads R.layout.activity_profile_picker and passes the
 * root to bind, which finds eight required views by id and stores them in public final fields.
 * bind either returns a complete holder or throws, naming the first id it could not find, so
 * callers never see a partly filled object. The root must be a FrameLayout because bind casts it.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

public final class ActivityProfilePickerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnAccounts;

  @NonNull
  public final TextView btnEditProfiles;

  @NonNull
  public final TextView pickHint;

  @NonNull
  public final TextView pickTitle;

  /**
   * The binding adds no children to this LinearLayout; whatever entries it holds come from the
   * layout itself or from the caller.
   */
  @NonNull
  public final LinearLayout profiles;

  @NonNull
  public final TextView welcomeEnglish;

  @NonNull
  public final LinearLayout welcomeLanguages;

  @NonNull
  public final TextView welcomeSpanish;

  /**
   * Reachable only from bind. The arguments are positional and mostly TextViews, so their order
   * must match bind's call, or fields would silently point at the wrong views.
   */
  private ActivityProfilePickerBinding(@NonNull FrameLayout rootView, @NonNull TextView btnAccounts,
      @NonNull TextView btnEditProfiles, @NonNull TextView pickHint, @NonNull TextView pickTitle,
      @NonNull LinearLayout profiles, @NonNull TextView welcomeEnglish,
      @NonNull LinearLayout welcomeLanguages, @NonNull TextView welcomeSpanish) {
    this.rootView = rootView;
    this.btnAccounts = btnAccounts;
    this.btnEditProfiles = btnEditProfiles;
    this.pickHint = pickHint;
    this.pickTitle = pickTitle;
    this.profiles = profiles;
    this.welcomeEnglish = welcomeEnglish;
    this.welcomeLanguages = welcomeLanguages;
    this.welcomeSpanish = welcomeSpanish;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfilePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfilePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached so that root is the layout's own top view; when attachToParent is
    // true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_profile_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfilePickerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in `id`.
    int id;
    // Each lookup records its id before searching, so a break leaves id naming the missing view.
    // For example, if pickHint is absent, id holds R.id.pickHint and pickTitle is never searched.
    missingId: {
      id = R.id.btnAccounts;
      TextView btnAccounts = ViewBindings.findChildViewById(rootView, id);
      if (btnAccounts == null) {
        break missingId;
      }

      id = R.id.btnEditProfiles;
      TextView btnEditProfiles = ViewBindings.findChildViewById(rootView, id);
      if (btnEditProfiles == null) {
        break missingId;
      }

      id = R.id.pickHint;
      TextView pickHint = ViewBindings.findChildViewById(rootView, id);
      if (pickHint == null) {
        break missingId;
      }

      id = R.id.pickTitle;
      TextView pickTitle = ViewBindings.findChildViewById(rootView, id);
      if (pickTitle == null) {
        break missingId;
      }

      id = R.id.profiles;
      LinearLayout profiles = ViewBindings.findChildViewById(rootView, id);
      if (profiles == null) {
        break missingId;
      }

      id = R.id.welcomeEnglish;
      TextView welcomeEnglish = ViewBindings.findChildViewById(rootView, id);
      if (welcomeEnglish == null) {
        break missingId;
      }

      id = R.id.welcomeLanguages;
      LinearLayout welcomeLanguages = ViewBindings.findChildViewById(rootView, id);
      if (welcomeLanguages == null) {
        break missingId;
      }

      id = R.id.welcomeSpanish;
      TextView welcomeSpanish = ViewBindings.findChildViewById(rootView, id);
      if (welcomeSpanish == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed; the cast throws ClassCastException if the
      // root is not a FrameLayout.
      return new ActivityProfilePickerBinding((FrameLayout) rootView, btnAccounts, btnEditProfiles,
          pickHint, pickTitle, profiles, welcomeEnglish, welcomeLanguages, welcomeSpanish);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
