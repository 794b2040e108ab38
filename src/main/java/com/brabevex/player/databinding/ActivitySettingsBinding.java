/*
 * Holds typed references to the views of the activity_settings layout, so calling code reaches
 * them through fields instead of repeated id lookups. Callers either inflate the layout through
 * one of the inflate methods or pass an already inflated root to bind. Both routes end in bind,
 * which looks up every required child by id and hands them all to the private constructor. Every
 * field is final and set exactly once, so a binding always reflects the one view tree it was built
 * from. If any required view is absent, bind throws before a binding exists and names the missing
 * resource.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.brabevex.player.R;

/**
 * Instances come only from bind, since the constructor is private, so every instance has passed
 * the full set of id checks and no field is ever null.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The root of the inflated tree, typed as FrameLayout because bind casts the view it is given to
   * that type; getRoot returns this exact object.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The remaining public fields are the children found by id under the root, each typed as the
   * view class the layout is expected to use at that id.
   */
  @NonNull
  public final ImageView back;

  @NonNull
  public final FrameLayout distributionActions;

  /**
   * The row fields are all LinearLayout references; one whose layout view at that id is a
   * different class fails with a ClassCastException in bind, at the assignment from the generic
   * lookup, rather than being stored.
   */
  @NonNull
  public final LinearLayout rowAspectRatio;

  @NonNull
  public final LinearLayout rowAudioLanguage;

  @NonNull
  public final LinearLayout rowAutoplayNext;

  @NonNull
  public final LinearLayout rowClearCache;

  @NonNull
  public final LinearLayout rowDiagnostics;

  @NonNull
  public final LinearLayout rowHelp;

  @NonNull
  public final LinearLayout rowHiddenCategories;

  @NonNull
  public final LinearLayout rowHome43;

  @NonNull
  public final LinearLayout rowInterfaceLanguage;

  @NonNull
  public final LinearLayout rowKidsMode;

  @NonNull
  public final LinearLayout rowLicenses;

  @NonNull
  public final LinearLayout rowLivePreview;

  @NonNull
  public final LinearLayout rowLogout;

  @NonNull
  public final LinearLayout rowParentalControl;

  @NonNull
  public final LinearLayout rowPlayerEngine;

  @NonNull
  public final LinearLayout rowRefresh;

  @NonNull
  public final LinearLayout rowServices;

  @NonNull
  public final LinearLayout rowSpeedTest;

  @NonNull
  public final LinearLayout rowSubtitleLanguage;

  @NonNull
  public final LinearLayout rowTimeZone;

  @NonNull
  public final LinearLayout rowUpdate;

  /**
   * The only ScrollView in the binding; like every other child, it is required and must sit below
   * the root, not be the root itself.
   */
  @NonNull
  public final ScrollView settingsScroll;

  /**
   * The three SwitchMaterial fields come from the Material components library, so the layout must
   * use that class at these ids or bind fails at the cast.
   */
  @NonNull
  public final SwitchMaterial switchAutoplayNext;

  @NonNull
  public final SwitchMaterial switchHome43;

  @NonNull
  public final SwitchMaterial switchParentalControl;

  /**
   * Typed as a LinearLayout, unlike tools43Value beside it, which is a TextView; each is checked
   * on its own in bind.
   */
  @NonNull
  public final LinearLayout tools43Timer;

  @NonNull
  public final TextView tools43Value;

  /**
   * The val fields are all TextView references, each looked up separately, so a missing one stops
   * bind at that id and the rest are never searched.
   */
  @NonNull
  public final TextView valActiveService;

  @NonNull
  public final TextView valAspectRatio;

  @NonNull
  public final TextView valAudioLanguage;

  @NonNull
  public final TextView valAutoplayNext;

  @NonNull
  public final TextView valCache;

  @NonNull
  public final TextView valExpiry;

  @NonNull
  public final TextView valHiddenCategories;

  @NonNull
  public final TextView valInterfaceLanguage;

  @NonNull
  public final TextView valLivePreview;

  @NonNull
  public final TextView valParentalControl;

  @NonNull
  public final TextView valPlayerEngine;

  @NonNull
  public final TextView valServer;

  @NonNull
  public final TextView valServiceCount;

  @NonNull
  public final TextView valSpeedTest;

  @NonNull
  public final TextView valSubtitleLanguage;

  @NonNull
  public final TextView valTimeZone;

  @NonNull
  public final TextView valUser;

  @NonNull
  public final TextView valVersion;

  /**
   * Stores each argument unchanged. Every argument comes from a successful lookup in bind, which
   * is why all of them can carry NonNull.
   */
  private ActivitySettingsBinding(@NonNull FrameLayout rootView, @NonNull ImageView back,
      @NonNull FrameLayout distributionActions, @NonNull LinearLayout rowAspectRatio,
      @NonNull LinearLayout rowAudioLanguage, @NonNull LinearLayout rowAutoplayNext,
      @NonNull LinearLayout rowClearCache, @NonNull LinearLayout rowDiagnostics,
      @NonNull LinearLayout rowHelp, @NonNull LinearLayout rowHiddenCategories,
      @NonNull LinearLayout rowHome43, @NonNull LinearLayout rowInterfaceLanguage,
      @NonNull LinearLayout rowKidsMode, @NonNull LinearLayout rowLicenses,
      @NonNull LinearLayout rowLivePreview, @NonNull LinearLayout rowLogout,
      @NonNull LinearLayout rowParentalControl, @NonNull LinearLayout rowPlayerEngine,
      @NonNull LinearLayout rowRefresh, @NonNull LinearLayout rowServices,
      @NonNull LinearLayout rowSpeedTest, @NonNull LinearLayout rowSubtitleLanguage,
      @NonNull LinearLayout rowTimeZone, @NonNull LinearLayout rowUpdate,
      @NonNull ScrollView settingsScroll, @NonNull SwitchMaterial switchAutoplayNext,
      @NonNull SwitchMaterial switchHome43, @NonNull SwitchMaterial switchParentalControl,
      @NonNull LinearLayout tools43Timer, @NonNull TextView tools43Value,
      @NonNull TextView valActiveService, @NonNull TextView valAspectRatio,
      @NonNull TextView valAudioLanguage, @NonNull TextView valAutoplayNext,
      @NonNull TextView valCache, @NonNull TextView valExpiry, @NonNull TextView valHiddenCategories,
      @NonNull TextView valInterfaceLanguage, @NonNull TextView valLivePreview,
      @NonNull TextView valParentalControl, @NonNull TextView valPlayerEngine,
      @NonNull TextView valServer, @NonNull TextView valServiceCount,
      @NonNull TextView valSpeedTest, @NonNull TextView valSubtitleLanguage,
      @NonNull TextView valTimeZone, @NonNull TextView valUser, @NonNull TextView valVersion) {
    // Plain field assignment only: no listeners, text or state are set here, so the views keep
    // whatever the inflated layout gave them until calling code changes them.
    this.rootView = rootView;
    this.back = back;
    this.distributionActions = distributionActions;
    this.rowAspectRatio = rowAspectRatio;
    this.rowAudioLanguage = rowAudioLanguage;
    this.rowAutoplayNext = rowAutoplayNext;
    this.rowClearCache = rowClearCache;
    this.rowDiagnostics = rowDiagnostics;
    this.rowHelp = rowHelp;
    this.rowHiddenCategories = rowHiddenCategories;
    this.rowHome43 = rowHome43;
    this.rowInterfaceLanguage = rowInterfaceLanguage;
    this.rowKidsMode = rowKidsMode;
    this.rowLicenses = rowLicenses;
    this.rowLivePreview = rowLivePreview;
    this.rowLogout = rowLogout;
    this.rowParentalControl = rowParentalControl;
    this.rowPlayerEngine = rowPlayerEngine;
    this.rowRefresh = rowRefresh;
    this.rowServices = rowServices;
    this.rowSpeedTest = rowSpeedTest;
    this.rowSubtitleLanguage = rowSubtitleLanguage;
    this.rowTimeZone = rowTimeZone;
    this.rowUpdate = rowUpdate;
    this.settingsScroll = settingsScroll;
    this.switchAutoplayNext = switchAutoplayNext;
    this.switchHome43 = switchHome43;
    this.switchParentalControl = switchParentalControl;
    this.tools43Timer = tools43Timer;
    this.tools43Value = tools43Value;
    this.valActiveService = valActiveService;
    this.valAspectRatio = valAspectRatio;
    this.valAudioLanguage = valAudioLanguage;
    this.valAutoplayNext = valAutoplayNext;
    this.valCache = valCache;
    this.valExpiry = valExpiry;
    this.valHiddenCategories = valHiddenCategories;
    this.valInterfaceLanguage = valInterfaceLanguage;
    this.valLivePreview = valLivePreview;
    this.valParentalControl = valParentalControl;
    this.valPlayerEngine = valPlayerEngine;
    this.valServer = valServer;
    this.valServiceCount = valServiceCount;
    this.valSpeedTest = valSpeedTest;
    this.valSubtitleLanguage = valSubtitleLanguage;
    this.valTimeZone = valTimeZone;
    this.valUser = valUser;
    this.valVersion = valVersion;
  }

  /**
   * Returns the same FrameLayout that bind received, so adding it with setContentView or to
   * another parent places the whole settings tree at once.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for a detached tree: with no parent, the inflater has no parent to build the root's
   * layout params from.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent is required whenever attachToParent is true, because addView is then called
   * on it.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false for attaching, even when the caller passed true; the parent
    // is used only to build layout params, and attaching, if asked for, happens in the next step.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Attaching after inflation keeps the returned root as the layout's own root view; inflating
    // with attach set to true would return the parent instead, and bind would then look for
    // children from the wrong view.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so an inflated tree gets exactly the same checks as a tree
    // passed to bind directly.
    return bind(root);
  }

  /**
   * Checks the tree in a fixed order and returns a binding only when every id is found. Example:
   * if rowHelp is the first id missing, the lookups for back through rowDiagnostics succeed, the
   * block exits at rowHelp, and the error names rowHelp, even when later ids are missing as well.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id of the
    // lookup that failed.
    int id;
    // A labeled block used as a single exit for failed lookups: a break skips straight to the
    // error code after the block. The label shares its name with the String declared below it,
    // which Java allows because labels and variables are kept apart.
    missingId: {
      // The id is assigned before each lookup, never after, so that at every break it matches the
      // view that was not found.
      id = R.id.back;
      // findChildViewById searches the root's descendants, not the root itself, and returns null
      // when the id is not found, which is what each null check reacts to.
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.distributionActions;
      FrameLayout distributionActions = ViewBindings.findChildViewById(rootView, id);
      if (distributionActions == null) {
        break missingId;
      }

      id = R.id.rowAspectRatio;
      LinearLayout rowAspectRatio = ViewBindings.findChildViewById(rootView, id);
      if (rowAspectRatio == null) {
        break missingId;
      }

      id = R.id.rowAudioLanguage;
      LinearLayout rowAudioLanguage = ViewBindings.findChildViewById(rootView, id);
      if (rowAudioLanguage == null) {
        break missingId;
      }

      id = R.id.rowAutoplayNext;
      LinearLayout rowAutoplayNext = ViewBindings.findChildViewById(rootView, id);
      if (rowAutoplayNext == null) {
        break missingId;
      }

      id = R.id.rowClearCache;
      LinearLayout rowClearCache = ViewBindings.findChildViewById(rootView, id);
      if (rowClearCache == null) {
        break missingId;
      }

      id = R.id.rowDiagnostics;
      LinearLayout rowDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (rowDiagnostics == null) {
        break missingId;
      }

      id = R.id.rowHelp;
      LinearLayout rowHelp = ViewBindings.findChildViewById(rootView, id);
      if (rowHelp == null) {
        break missingId;
      }

      id = R.id.rowHiddenCategories;
      LinearLayout rowHiddenCategories = ViewBindings.findChildViewById(rootView, id);
      if (rowHiddenCategories == null) {
        break missingId;
      }

      id = R.id.rowHome43;
      LinearLayout rowHome43 = ViewBindings.findChildViewById(rootView, id);
      if (rowHome43 == null) {
        break missingId;
      }

      id = R.id.rowInterfaceLanguage;
      LinearLayout rowInterfaceLanguage = ViewBindings.findChildViewById(rootView, id);
      if (rowInterfaceLanguage == null) {
        break missingId;
      }

      id = R.id.rowKidsMode;
      LinearLayout rowKidsMode = ViewBindings.findChildViewById(rootView, id);
      if (rowKidsMode == null) {
        break missingId;
      }

      id = R.id.rowLicenses;
      LinearLayout rowLicenses = ViewBindings.findChildViewById(rootView, id);
      if (rowLicenses == null) {
        break missingId;
      }

      id = R.id.rowLivePreview;
      LinearLayout rowLivePreview = ViewBindings.findChildViewById(rootView, id);
      if (rowLivePreview == null) {
        break missingId;
      }

      id = R.id.rowLogout;
      LinearLayout rowLogout = ViewBindings.findChildViewById(rootView, id);
      if (rowLogout == null) {
        break missingId;
      }

      id = R.id.rowParentalControl;
      LinearLayout rowParentalControl = ViewBindings.findChildViewById(rootView, id);
      if (rowParentalControl == null) {
        break missingId;
      }

      id = R.id.rowPlayerEngine;
      LinearLayout rowPlayerEngine = ViewBindings.findChildViewById(rootView, id);
      if (rowPlayerEngine == null) {
        break missingId;
      }

      id = R.id.rowRefresh;
      LinearLayout rowRefresh = ViewBindings.findChildViewById(rootView, id);
      if (rowRefresh == null) {
        break missingId;
      }

      id = R.id.rowServices;
      LinearLayout rowServices = ViewBindings.findChildViewById(rootView, id);
      if (rowServices == null) {
        break missingId;
      }

      id = R.id.rowSpeedTest;
      LinearLayout rowSpeedTest = ViewBindings.findChildViewById(rootView, id);
      if (rowSpeedTest == null) {
        break missingId;
      }

      id = R.id.rowSubtitleLanguage;
      LinearLayout rowSubtitleLanguage = ViewBindings.findChildViewById(rootView, id);
      if (rowSubtitleLanguage == null) {
        break missingId;
      }

      id = R.id.rowTimeZone;
      LinearLayout rowTimeZone = ViewBindings.findChildViewById(rootView, id);
      if (rowTimeZone == null) {
        break missingId;
      }

      id = R.id.rowUpdate;
      LinearLayout rowUpdate = ViewBindings.findChildViewById(rootView, id);
      if (rowUpdate == null) {
        break missingId;
      }

      // The scroll container is checked between the rows and the switches; its position in this
      // order only affects which id the error names when more than one is missing.
      id = R.id.settingsScroll;
      ScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      // The switches are separate ids from their rows, so a row that is found whose switch is
      // missing still fails the whole bind.
      id = R.id.switchAutoplayNext;
      SwitchMaterial switchAutoplayNext = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoplayNext == null) {
        break missingId;
      }

      id = R.id.switchHome43;
      SwitchMaterial switchHome43 = ViewBindings.findChildViewById(rootView, id);
      if (switchHome43 == null) {
        break missingId;
      }

      id = R.id.switchParentalControl;
      SwitchMaterial switchParentalControl = ViewBindings.findChildViewById(rootView, id);
      if (switchParentalControl == null) {
        break missingId;
      }

      // Both views named tools43 are required like everything else; neither lookup is treated as
      // optional.
      id = R.id.tools43Timer;
      LinearLayout tools43Timer = ViewBindings.findChildViewById(rootView, id);
      if (tools43Timer == null) {
        break missingId;
      }

      id = R.id.tools43Value;
      TextView tools43Value = ViewBindings.findChildViewById(rootView, id);
      if (tools43Value == null) {
        break missingId;
      }

      // The TextView lookups run in alphabetical order of their ids, the same order as the fields
      // and constructor parameters.
      id = R.id.valActiveService;
      TextView valActiveService = ViewBindings.findChildViewById(rootView, id);
      if (valActiveService == null) {
        break missingId;
      }

      id = R.id.valAspectRatio;
      TextView valAspectRatio = ViewBindings.findChildViewById(rootView, id);
      if (valAspectRatio == null) {
        break missingId;
      }

      id = R.id.valAudioLanguage;
      TextView valAudioLanguage = ViewBindings.findChildViewById(rootView, id);
      if (valAudioLanguage == null) {
        break missingId;
      }

      id = R.id.valAutoplayNext;
      TextView valAutoplayNext = ViewBindings.findChildViewById(rootView, id);
      if (valAutoplayNext == null) {
        break missingId;
      }

      id = R.id.valCache;
      TextView valCache = ViewBindings.findChildViewById(rootView, id);
      if (valCache == null) {
        break missingId;
      }

      id = R.id.valExpiry;
      TextView valExpiry = ViewBindings.findChildViewById(rootView, id);
      if (valExpiry == null) {
        break missingId;
      }

      id = R.id.valHiddenCategories;
      TextView valHiddenCategories = ViewBindings.findChildViewById(rootView, id);
      if (valHiddenCategories == null) {
        break missingId;
      }

      id = R.id.valInterfaceLanguage;
      TextView valInterfaceLanguage = ViewBindings.findChildViewById(rootView, id);
      if (valInterfaceLanguage == null) {
        break missingId;
      }

      id = R.id.valLivePreview;
      TextView valLivePreview = ViewBindings.findChildViewById(rootView, id);
      if (valLivePreview == null) {
        break missingId;
      }

      id = R.id.valParentalControl;
      TextView valParentalControl = ViewBindings.findChildViewById(rootView, id);
      if (valParentalControl == null) {
        break missingId;
      }

      id = R.id.valPlayerEngine;
      TextView valPlayerEngine = ViewBindings.findChildViewById(rootView, id);
      if (valPlayerEngine == null) {
        break missingId;
      }

      id = R.id.valServer;
      TextView valServer = ViewBindings.findChildViewById(rootView, id);
      if (valServer == null) {
        break missingId;
      }

      id = R.id.valServiceCount;
      TextView valServiceCount = ViewBindings.findChildViewById(rootView, id);
      if (valServiceCount == null) {
        break missingId;
      }

      id = R.id.valSpeedTest;
      TextView valSpeedTest = ViewBindings.findChildViewById(rootView, id);
      if (valSpeedTest == null) {
        break missingId;
      }

      id = R.id.valSubtitleLanguage;
      TextView valSubtitleLanguage = ViewBindings.findChildViewById(rootView, id);
      if (valSubtitleLanguage == null) {
        break missingId;
      }

      id = R.id.valTimeZone;
      TextView valTimeZone = ViewBindings.findChildViewById(rootView, id);
      if (valTimeZone == null) {
        break missingId;
      }

      id = R.id.valUser;
      TextView valUser = ViewBindings.findChildViewById(rootView, id);
      if (valUser == null) {
        break missingId;
      }

      // The last required lookup; reaching the return below means all forty-seven children were
      // found.
      id = R.id.valVersion;
      TextView valVersion = ViewBindings.findChildViewById(rootView, id);
      if (valVersion == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only here, after every lookup has passed, so a root of
      // another type throws ClassCastException instead of the missing-view error.
      return new ActivitySettingsBinding((FrameLayout) rootView, back, distributionActions,
          rowAspectRatio, rowAudioLanguage, rowAutoplayNext, rowClearCache, rowDiagnostics,
          rowHelp, rowHiddenCategories, rowHome43, rowInterfaceLanguage, rowKidsMode, rowLicenses,
          rowLivePreview, rowLogout, rowParentalControl, rowPlayerEngine, rowRefresh, rowServices,
          rowSpeedTest, rowSubtitleLanguage, rowTimeZone, rowUpdate, settingsScroll,
          switchAutoplayNext, switchHome43, switchParentalControl, tools43Timer, tools43Value,
          valActiveService, valAspectRatio, valAudioLanguage, valAutoplayNext, valCache, valExpiry,
          valHiddenCategories, valInterfaceLanguage, valLivePreview, valParentalControl,
          valPlayerEngine, valServer, valServiceCount, valSpeedTest, valSubtitleLanguage,
          valTimeZone, valUser, valVersion);
    }
    // Turns the numeric id left by the failed lookup into its resource name, so the message shows
    // the package, type and entry name instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException carrying that name; the caller never receives a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
