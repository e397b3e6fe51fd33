/*
 * Sends the start of a walk again when it earlier failed to reach the server, and hands the walk's
 * other state over once it succeeds. For a placeholder, the code is checked first and the server's
 * walk saved with the device start. The start is then sent, and started copies the locally
 * recorded fields onto the server's walk and clears the cached calls. It then re-keys cached
 * locations, deletes the placeholder and broadcasts the change. Every result comes through
 * ReplayReceiver, which schedules retries on mHandler.
 */
package com.qualafen.petcheck.reconnect;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;

import com.qualafen.petcheck.api.EndWalkService;
import com.qualafen.petcheck.api.PetCheckApi;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.api.action.AbstractAction;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.PCLocation;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.CachedNetworkCalls;
import com.qualafen.petcheck.util.Log;

import java.util.ArrayList;

/**
 * Replays the start of a walk whose start could not reach the server (extras "walk" and "repeat").
 * A walk started offline (a placeholder) becomes the server's walk for its QR code, started at the
 * time recorded on the device. With "repeat" it tries again every RECONNECT_TIME until the server
 * answers. The end and submit of a walk ended offline are then EndWalkService's.
 */
public class ReconnectService extends Service {

    private static final String TAG = ReconnectService.class.getSimpleName();
    private static final int RECONNECT_TIME = 10 * 1000;
    /**
     * Results and the delayed retries both run on this handler, so they never overlap.
     */
    private Handler mHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guards against a null intent, for example a start command with no intent.
        if (intent != null) {
            replay((Walk) intent.getSerializableExtra("walk"), intent.getBooleanExtra("repeat", false));
        }
        return START_NOT_STICKY;
    }

    private void replay(final Walk walk, final boolean repeat) {
        Log.d(TAG, "replaying the calls of walk " + walk.walk_id);
        if (walk.status.equals(Walk.OFFLINE)) {
            PetCheckApi.checkQrCode(this, new ReplayReceiver(walk, repeat) {
                @Override
                void answered(PetCheckApiResponse response) {
                    // The first walk of the check answer is taken as the server's walk for this
                    // code.
                    Walk serverWalk = ((ArrayList<Walk>) response.getData()).get(0);
                    // getWalk prefers the database copy, so the start recorded on the device is
                    // kept instead of the replay time.
                    serverWalk.walk_start_time = getWalk(walk).getStartTime();
                    DatabaseWrapper.getInstance(ReconnectService.this).insertWalk(serverWalk);
                    // The placeholder is passed on with the server's id, so started can find the
                    // placeholder's cached calls and locations under its own id.
                    startWalk(walk, serverWalk.walk_id, repeat);
                }
            }, walk.qr_code, null, null);
        } else {
            // A walk the server already knows just has its start sent again under its own id.
            startWalk(walk, walk.walk_id, repeat);
        }
    }

    private void startWalk(final Walk walk, int walkId, boolean repeat) {
        PetCheckApi.startWalk(this, new ReplayReceiver(walk, repeat) {
            @Override
            void answered(PetCheckApiResponse response) {
                // Read from the database again, because the walk may have been ended or given
                // photos while the replay was running.
                started(getWalk(walk), (Walk) response.getData());
            }
        }, walkId);
    }

    /**
     * The server's walk takes over what was recorded on the device, and the walk's cached calls
     * are done. Screens and services that follow the walk are told.
     */
    private void started(Walk oldWalk, Walk newWalk) {
        DatabaseWrapper dbWrapper = DatabaseWrapper.getInstance(this);
        // Only the device knows these fields: the start time, the end, the flags, comments and
        // photo paths. They are copied so the server's answer doesn't wipe them.
        newWalk.local_start_time = oldWalk.getStartTime();
        newWalk.walk_end_time = oldWalk.walk_end_time;
        newWalk.has_ended = oldWalk.has_ended;
        newWalk.has_submitted = oldWalk.has_submitted;
        newWalk.walker_comments = oldWalk.walker_comments;
        newWalk.local_dog_photo_1 = oldWalk.local_dog_photo_1;
        newWalk.local_dog_photo_2 = oldWalk.local_dog_photo_2;
        newWalk.local_dog_photo_3 = oldWalk.local_dog_photo_3;
        dbWrapper.insertWalk(newWalk);

        // Read before the clear below, which removes the call. SUBMIT_WALK on top means endWalk
        // queued the placeholder's end and submit.
        boolean submitted = CachedNetworkCalls.topCachedCall(this, oldWalk.walk_id).equals(CachedNetworkCalls.SUBMIT_WALK);
        CachedNetworkCalls.clearCachedCalls(this, oldWalk.walk_id);
        // The ids differ only when a placeholder became the server's walk. A walk with the same id
        // has nothing to move or delete.
        if (oldWalk.walk_id != newWalk.walk_id) {
            for (PCLocation location : PCLocation.getCachedLocations(this, oldWalk.walk_id)) {
                location.walkId = newWalk.walk_id;
                // Each cached fix is saved again under the new id before the old id's cache is
                // cleared.
                PCLocation.saveLocationToCache(this, location);
            }
            PCLocation.clearCachedLocation(this, oldWalk.walk_id);
            // The placeholder row goes only after its data has moved to the server's walk.
            dbWrapper.deleteWalk(oldWalk);

            Intent reconnect = new Intent(ReconnectReceiver.ACTION);
            reconnect.putExtra(ReconnectReceiver.OLD_WALK, oldWalk);
            reconnect.putExtra(ReconnectReceiver.NEW_WALK, newWalk);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reconnect);
        }
        if (submitted) {
            Intent startWalk = new Intent(EndWalkService.START_WALK_BROADCAST);
            // Hands the server's walk to EndWalkService, whose turn it now is to end and submit
            // it.
            startWalk.putExtra(EndWalkService.WALK, newWalk);
            LocalBroadcastManager.getInstance(this).sendBroadcast(startWalk);
        }
    }

    private Walk getWalk(Walk walk) {
        Walk stored = DatabaseWrapper.getInstance(this).getWalk(walk.walk_id);
        // Falls back to the walk passed in when no row has that id.
        return stored != null ? stored : walk;
    }

    /**
     * Hands on a successful answer. While the server can't be reached, the replay is tried again
     * later if it repeats; an error answer ends it.
     */
    private abstract class ReplayReceiver extends ResultReceiver {
        private final Walk mWalk;
        private final boolean mRepeat;

        ReplayReceiver(Walk walk, boolean repeat) {
            // The service's handler, so results are handled on the same thread as the retries.
            super(mHandler);
            mWalk = walk;
            mRepeat = repeat;
        }

        abstract void answered(PetCheckApiResponse response);

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == AbstractAction.STATUS_SUCCESS) {
                PetCheckApiResponse response = (PetCheckApiResponse) resultData.getSerializable(AbstractAction.EXTRA_RESPONSE);
                if (!response.hasError()) {
                    answered(response);
                } else {
                    Log.d(TAG, "replay refused: " + response.getError());
                }
            } else if (resultCode == AbstractAction.STATUS_TIMEOUT && mRepeat) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The whole replay runs again from the start, so a placeholder has its
                        // code checked again before the start is sent.
                        replay(mWalk, true);
                    }
                }, RECONNECT_TIME);
            }
        }
    }
}
