/*
 * Gives typed, non-null access to the nine ID'd views of the activity_login layout, whose root is
 * a FrameLayout. inflate builds the layout and passes its root to bind. bind resolves each ID in
 * turn and then either builds the binding through the private constructor or throws, naming the
 * first ID it did not find.
 */
package com.brabevex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabevex.player.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout btnEnter;

  @NonNull
  public final TextView btnEnterLabel;

  /**
   * inputPass and inputUser are EditText, so their text can be read back through the binding; the
   * other text views here are TextView.
   */
  @NonNull
  public final EditText inputPass;

  @NonNull
  public final EditText inputUser;

  @NonNull
  public final TextView serviceLabel;

  @NonNull
  public final TextView servicePro;

  @NonNull
  public final TextView serviceRegular;

  @NonNull
  public final LinearLayout serviceSelector;

  @NonNull
  public final TextView status;

  /**
   * Private, so bind is the only way to build an instance; parameter order must match the call in
   * bind.
   */
  private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout btnEnter,
      @NonNull TextView btnEnterLabel, @NonNull EditText inputPass, @NonNull EditText inputUser,
      @NonNull TextView serviceLabel, @NonNull TextView servicePro, @NonNull TextView serviceRegular,
      @NonNull LinearLayout serviceSelector, @NonNull TextView status) {
    this.rootView = rootView;
    this.btnEnter = btnEnter;
    this.btnEnterLabel = btnEnterLabel;
    this.inputPass = inputPass;
    this.inputUser = inputUser;
    this.serviceLabel = serviceLabel;
    this.servicePro = servicePro;
    this.serviceRegular = serviceRegular;
    this.serviceSelector = serviceSelector;
    this.status = status;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the layout's own root comes back; a non-null parent still shapes its layout
    // params.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below as soon as a required view is missing.
    int id;
    // id always holds the ID being looked up, so after a break the message names the view that
    // failed.
    missingId: {
      id = R.id.btnEnter;
      LinearLayout btnEnter = ViewBindings.findChildViewById(rootView, id);
      if (btnEnter == null) {
        break missingId;
      }

      id = R.id.btnEnterLabel;
      TextView btnEnterLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnEnterLabel == null) {
        break missingId;
      }

      id = R.id.inputPass;
      EditText inputPass = ViewBindings.findChildViewById(rootView, id);
      if (inputPass == null) {
        break missingId;
      }

      id = R.id.inputUser;
      EditText inputUser = ViewBindings.findChildViewById(rootView, id);
      if (inputUser == null) {
        break missingId;
      }

      id = R.id.serviceLabel;
      TextView serviceLabel = ViewBindings.findChildViewById(rootView, id);
      if (serviceLabel == null) {
        break missingId;
      }

      id = R.id.servicePro;
      TextView servicePro = ViewBindings.findChildViewById(rootView, id);
      if (servicePro == null) {
        break missingId;
      }

      id = R.id.serviceRegular;
      TextView serviceRegular = ViewBindings.findChildViewById(rootView, id);
      if (serviceRegular == null) {
        break missingId;
      }

      id = R.id.serviceSelector;
      LinearLayout serviceSelector = ViewBindings.findChildViewById(rootView, id);
      if (serviceSelector == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; a root that is not a FrameLayout throws
      // ClassCastException here.
      return new ActivityLoginBinding((FrameLayout) rootView, btnEnter, btnEnterLabel, inputPass,
          inputUser, serviceLabel, servicePro, serviceRegular, serviceSelector, status);
    }
    // Converts the failed id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
