/*
 * Builds the intent that starts ApiService for one action, naming the action by class name.
 */
package com.qualafen.petcheck.api;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.qualafen.petcheck.api.action.AbstractAction;

/**
 * An Intent for ApiService. Its action is the name of the action class that ActionFactory builds,
 * and it carries the receiver that hears the result. The caller adds the "PARAMS" bundle.
 */
public class ApiIntent extends Intent {

    public ApiIntent(Context context, ResultReceiver receiver, Class actionClass) {
        super(context, ApiService.class);
        setAction(actionClass.getName());
        // The receiver is Parcelable, so it rides in the extras to the service and back to the
        // caller's handler.
        putExtra(AbstractAction.EXTRA_RECEIVER, receiver);
    }
}
