/*
 * Builds one of three alert dialogs from values passed in the fragment's arguments Bundle, with
 * the click listener set separately. onCreate reads the title, message, button labels and type
 * code, and onCreateDialog switches on the code to pick a DialogFragmentHelper builder.
 */
package com.qualafen.petcheck.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.qualafen.petcheck.util.DialogFragmentHelper;

/**
 * This class is responsible for holding and setting the listener, text,
 * title and type for the dialog to be displayed. It is also responsible
 * for building the dialog that matches the chosen type.
 */
public class AlertDialogFragment extends DialogFragment
{
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String POSITIVE_BUTTON = "positive_button";
    public static final String OPTION_BUTTON = "option_button";
    public static final String ALERT_OPTION = "alert_option";
    /**
     * These values are passed under ALERT_OPTION and matched in the onCreateDialog
     * switch.
     */
    public static final int ALERT = 1;
    public static final int ALERT_WITH_OPTION = 2;
    public static final int ALERT_WITH_OPTION_POSITIVE = 3;
    public static final String LISTENER = "listener";

    private String mTitle = "";
    private String mMessage = "";
    private String mPositiveButton = "";
    private String mOptionButton = "";

    /**
     * Not kept in the arguments, so it is null after the fragment is recreated unless
     * setOnClickListener is called again.
     */
    private DialogInterface.OnClickListener mListener = null;
    private Integer mOption = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments must be set before the fragment is shown; each missing string falls back to an
        // empty string so the builders never receive null.
        Bundle args = getArguments();

        mTitle = args.getString(TITLE);
        mTitle = (mTitle == null) ? "" : mTitle;
        mMessage = args.getString(MESSAGE);
        mMessage = (mMessage == null) ? "" : mMessage;
        mPositiveButton = args.getString(POSITIVE_BUTTON);
        mPositiveButton = (mPositiveButton == null) ? "" : mPositiveButton;
        mOptionButton = args.getString(OPTION_BUTTON);
        mOptionButton = (mOptionButton == null) ? "" : mOptionButton;
        // Without a type code this stays -1, which reaches the default branch.
        mOption = args.getInt(ALERT_OPTION, -1);
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener)
    {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog;

        switch(mOption)
        {
            case ALERT:
                dialog = DialogFragmentHelper.showAlert(getActivity(), mTitle, mMessage);
                break;

            case ALERT_WITH_OPTION:
                // Shows only the option button, labelled from OPTION_BUTTON.
                dialog = DialogFragmentHelper.showAlertWithOption(getActivity(), mTitle, mMessage, mOptionButton, mListener);
                break;

            case ALERT_WITH_OPTION_POSITIVE:
                // Passes both the positive and option labels along with the same listener.
                dialog = DialogFragmentHelper.showAlertWithOption(getActivity(), mTitle, mMessage, mPositiveButton, mOptionButton, mListener);
                break;

            // Any code other than 1 to 3, including -1, gets the plain alert.
            default:
                dialog = DialogFragmentHelper.showAlert(getActivity(), mTitle, mMessage);
                break;
        }

        return dialog;
    }
}
