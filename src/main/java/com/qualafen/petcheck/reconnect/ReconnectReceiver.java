package com.qualafen.petcheck.reconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualafen.petcheck.BaseActivity;
import com.qualafen.petcheck.model.Walk;

/**
 * Hears that a walk started offline has become the server's walk (extras old_walk and new_walk).
 * A screen that registered it refreshes what it shows.
 */
public class ReconnectReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.qualafen.petcheck.reconnect.RECONNECT_RECEIVER";
    public static final String OLD_WALK = "old_walk";
    public static final String NEW_WALK = "new_walk";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).reconnected((Walk) intent.getSerializableExtra(OLD_WALK),
                    (Walk) intent.getSerializableExtra(NEW_WALK));
        }
    }
}
