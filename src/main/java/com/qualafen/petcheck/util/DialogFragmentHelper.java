package com.qualafen.petcheck.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.qualafen.petcheck.BaseActivity;
import com.qualafen.petcheck.fragment.dialog.AlertDialogFragment;

/**
 * Utility used to make an {@link android.app.AlertDialog} with one or two buttons.
 */
public class DialogFragmentHelper {

  /**
   * Create a dialog with only one 'Ok' button
   * @param ctx       The current context
   * @param title     The title of the dialog
   * @param message   The Message of the dialog
   * @return          The created dialog
   */
  public static Dialog showAlert(Context ctx, String title, String message) {
    // Only builds the dialog; the caller must still call show(). The OK button has no listener, so
    // a click only closes the dialog.
    return new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
        .setPositiveButton(ctx.getString(android.R.string.ok), null).create();
  }

  /**
   * Create a dialog with an additional button
   * @param ctx         The current context
   * @param title       Title of the dialog
   * @param message     Message of the dialog
   * @param optionButton    Text of the button
   * @param listener    Callback for the new button
   * @return            The created dialog
   */
  public static Dialog showAlertWithOption(Context ctx, String title, String message, String optionButton,
                                           DialogInterface.OnClickListener listener) {
    // The OK button only closes the dialog; the listener is attached to the negative button, which
    // shows optionButton's text.
    return new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
        .setPositiveButton(ctx.getString(android.R.string.ok), null)
        .setNegativeButton(optionButton, listener)
        .create();
  }

  /**
   * Create a dialog with an additional button
   * @param ctx         The current context
   * @param title       Title of the dialog
   * @param message     Message of the dialog
   * @param positiveButton Text of the OK button
   * @param optionButton    Text of the button
   * @param listener    Callback for the new button
   * @return            The created dialog
   */
  public static Dialog showAlertWithOption(Context ctx, String title, String message, String positiveButton, String optionButton,
                                           DialogInterface.OnClickListener listener) {
    // Same as the overload above, but the OK button's text comes from positiveButton instead of
    // the platform's "OK" string.
    return new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
        .setPositiveButton(positiveButton, null)
        .setNegativeButton(optionButton, listener)
        .create();
  }

  /**
   * Show an alert dialog fragment with a single button, if the activity allows it
   * @param ctx         The current activity
   * @param title       Title of the dialog
   * @param message     Message of the dialog
   */
  public static void showAlertFragment(BaseActivity ctx, String title, String message) {
    // When the activity is not in a state to show fragments, nothing is shown and nothing is
    // queued for later, so the call is silently dropped.
    if (ctx.mSafeToShowDialogFragment) {

      // These keys and the alert_option value are what AlertDialogFragment is handed, so renaming
      // them here means changing them there too.
      Bundle args = new Bundle();
      args.putString("title", title);
      args.putString("message", message);
      args.putInt("alert_option", AlertDialogFragment.ALERT);

      AlertDialogFragment alertDialog = new AlertDialogFragment();
      alertDialog.setArguments(args);
      alertDialog.show(ctx.getSupportFragmentManager(), "");
    }
  }

  /**
   * Show an alert dialog fragment with an additional button, if the activity allows it
   * @param ctx         The current activity
   * @param title       Title of the dialog
   * @param message     Message of the dialog
   * @param optionButton    Text of the button
   * @param listener    Callback for the new button
   */
  public static void showAlertFragmentOption(BaseActivity ctx, String title, String message, String optionButton,
                                             DialogInterface.OnClickListener listener) {
    // Silently does nothing if the activity is not ready to show dialog fragments.
    if (ctx.mSafeToShowDialogFragment) {
      Bundle args = new Bundle();
      args.putString("title", title);
      args.putString("message", message);
      args.putString("option_button", optionButton);
      args.putInt("alert_option", AlertDialogFragment.ALERT_WITH_OPTION);

      AlertDialogFragment alertDialog = new AlertDialogFragment();
      alertDialog.setArguments(args);
      // The listener goes in through a setter rather than the argument Bundle, unlike the button
      // texts.
      alertDialog.setOnClickListener(listener);
      alertDialog.show(ctx.getSupportFragmentManager(), "");
    }
  }

  /**
   * Show an alert dialog fragment with an additional button, if the activity allows it
   * @param ctx         The current activity
   * @param title       Title of the dialog
   * @param message     Message of the dialog
   * @param positiveButton      Text of the OK button
   * @param optionButton        Text of the button
   * @param listener            Callback for the new button
   */
  public static void showAlertFragmentOption(BaseActivity ctx, String title, String message, String positiveButton, String optionButton,
               DialogInterface.OnClickListener listener) {
    // Like the overload above, but also passes positive_button and uses ALERT_WITH_OPTION_POSITIVE
    // so the OK text can be replaced.
    if (ctx.mSafeToShowDialogFragment) {
      Bundle args = new Bundle();
      args.putString("title", title);
      args.putString("message", message);
      args.putString("option_button", optionButton);
      args.putString("positive_button", positiveButton);
      args.putInt("alert_option", AlertDialogFragment.ALERT_WITH_OPTION_POSITIVE);

      AlertDialogFragment alertDialog = new AlertDialogFragment();
      alertDialog.setArguments(args);
      alertDialog.setOnClickListener(listener);
      alertDialog.show(ctx.getSupportFragmentManager(), "");
    }
  }
}
