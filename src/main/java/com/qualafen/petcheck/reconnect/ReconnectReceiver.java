package com.qualafen.petcheck.reconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.Log;

/**
 * Hears that a walk started offline has become the server's walk (extras old_walk and new_walk),
 * for the screens and services that follow that walk.
 */
public class ReconnectReceiver extends BroadcastReceiver {

    /**
     * Must match the action ReconnectService broadcasts. That broadcast goes through
     * LocalBroadcastManager, so only receivers registered with it hear it.
     */
    public static final String ACTION = "com.qualafen.petcheck.reconnect.RECONNECT_RECEIVER";
    public static final String OLD_WALK = "old_walk";
    public static final String NEW_WALK = "new_walk";
    private static final String TAG = ReconnectReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Walk oldWalk = (Walk) intent.getSerializableExtra(OLD_WALK);
        Walk newWalk = (Walk) intent.getSerializableExtra(NEW_WALK);
        // Logs the id change only: both walks must be present in the intent, or this line throws.
        Log.d(TAG, "walk " + oldWalk.walk_id + " is now walk " + newWalk.walk_id);
    }
}
