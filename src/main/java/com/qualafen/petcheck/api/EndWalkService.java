/*
 * Runs the end-of-walk upload chain in the background: end the walk (on the offline and broadcast
 * paths), upload each locally stored photo, send the cached GPS points, then submit the walk with
 * its duration and pets. Each step is a PetCheckApi call whose ResultReceiver chooses the next
 * step, so the order lives in the receivers rather than in one method. The walk, walker, pets and
 * the queue of photo paths are shared fields filled in onStartCommand and read by every receiver.
 * Timeouts repeat the same step after a fixed delay, and the service stops itself only after an
 * error-free submit.
 */
package com.qualafen.petcheck.api;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.qualafen.petcheck.api.action.AbstractAction;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.PCLocation;
import com.qualafen.petcheck.model.Pet;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.model.Walker;
import com.qualafen.petcheck.reconnect.ReconnectService;
import com.qualafen.petcheck.util.CachedNetworkCalls;
import com.qualafen.petcheck.util.Log;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

public class EndWalkService extends Service {
    private static final String TAG = EndWalkService.class.getSimpleName();
    /**
     * Intent extra keys: WALK carries a serialized Walk, IS_OFFLINE a boolean that selects the
     * resume path.
     */
    public static final String WALK = "walk";
    public static final String IS_OFFLINE = "is_offline";
    /**
     * Local broadcast action whose Walk extra replaces the current walk and restarts the chain at
     * endWalk.
     */
    public static final String START_WALK_BROADCAST = "com.qualafen.petcheck.api.START_WALK_BROADCAST";

    private List<Pet> mPets;
    private Walker mWalker;
    private Walk mWalk;
    private Boolean mIsOffline = false;
    private Handler mHandler = new Handler();
    /**
     * Delay before retrying a timed-out call: 10 * 1000 = 10000 ms, which postDelayed treats as 10
     * seconds.
     */
    private static final Integer RECONNECT_TIME = 10 * 1000;
    /**
     * Photo paths not yet attempted; each step removes the head before posting it, so a path
     * leaves the queue as soon as its upload starts.
     */
    private Queue<String> localPhotos = new ArrayDeque<>();
    private int mEndWalkRetryCount=0;

    /**
     * Started-only service; binding returns no interface.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter newFilter = new IntentFilter(START_WALK_BROADCAST);
        // Stays registered for the service's lifetime and is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(startWalkReceiver, newFilter);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing and still returns START_NOT_STICKY.
        if (intent != null) {
            mWalker = Walker.getWalker(getApplicationContext());
            mWalk = (Walk) intent.getSerializableExtra(WALK);
            mIsOffline = intent.getBooleanExtra(IS_OFFLINE, false);

            // The extra is used only for its walk_id; the walk is reloaded from the database so
            // the end time and local photo paths are current.
            mWalk = DatabaseWrapper.getInstance(this).getWalk(mWalk.walk_id);
            mPets = DatabaseWrapper.getInstance(this).getPetsForWalk(mWalk);

            // Up to three photo slots are queued in order 1, 2, 3, skipping null or empty paths; a
            // walk with only photos 1 and 3 set yields a queue of two.
            if (mWalk.local_dog_photo_1 != null && !mWalk.local_dog_photo_1.isEmpty()) {
                localPhotos.add(mWalk.local_dog_photo_1);
            }
            if (mWalk.local_dog_photo_2 != null && !mWalk.local_dog_photo_2.isEmpty()) {
                localPhotos.add(mWalk.local_dog_photo_2);
            }
            if (mWalk.local_dog_photo_3 != null && !mWalk.local_dog_photo_3.isEmpty()) {
                localPhotos.add(mWalk.local_dog_photo_3);
            }

            // The offline path reads the top cached call for this walk: "end_walk" runs the full
            // chain from endWalk, and "submit_walk" hands the walk to ReconnectService. Any other
            // value starts nothing here.
            if (mIsOffline) {
                if (CachedNetworkCalls.topCachedCall(this, mWalk.walk_id).equals("end_walk")) {
                    endWalk();
                } else if (CachedNetworkCalls.topCachedCall(this, mWalk.walk_id).equals("submit_walk")) {
                    Log.d(TAG, "calling ReconnectService");
                    // ReconnectService receives the reloaded walk with repeat set; this service
                    // takes no further step on that path.
                    Intent reconnectIntent = new Intent(this, ReconnectService.class);
                    reconnectIntent.putExtra("walk", mWalk);
                    reconnectIntent.putExtra("repeat", true);
                    startService(reconnectIntent);
                }
            } else {
                Log.d(TAG,"localPhoto Size: "+ localPhotos.size());
                // The online path skips endWalk and starts with the first photo, or goes straight
                // to coordinates when none were queued.
                if(localPhotos.size()>0) {
                    startUploadOfPhotos(localPhotos.remove());
                }
                else{
                    sendGPSCoordinates();
                }
            }
        }
        return START_NOT_STICKY;
    }

    private void sendGPSCoordinates() {
        // Reads the locations cached for this walk; they are cleared only after the server accepts
        // them.
        List<PCLocation> locations = PCLocation.getCachedLocations(EndWalkService.this,mWalk.walk_id);
        PetCheckApi.sendGPSCoordinates(EndWalkService.this, sendCoordinatesReceiver,mWalk.walk_id, locations, mWalker);
    }

    public void onDestroy() {
        Log.d(TAG, "Service stopped");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(startWalkReceiver);
    }

    private void endWalk() {
        PetCheckApi.endWalk(EndWalkService.this, endWalkReceiver, mWalk.walk_id, mWalker);
    }

    private void startUploadOfPhotos(final String photoPath){
        // Each upload's receiver chooses the next step, so photos go one at a time in queue order.
        PetCheckApi.postPhoto(EndWalkService.this, mWalk.walk_id, photoPath, new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(final int resultCode, final Bundle resultData) {
                Log.d("EndWalkService", "resultCode: " + resultCode);
                if (resultCode == AbstractAction.STATUS_SUCCESS) {
                    PetCheckApiResponse<Walk> response = (PetCheckApiResponse) resultData.getSerializable("EXTRA_RESPONSE");
                    // An error response leads to the same next step as a clean one, so a rejected
                    // photo does not hold up the coordinates or the submit.
                    if (response.hasError()) {
                        if(localPhotos.size()>0) {
                            startUploadOfPhotos(localPhotos.remove());
                        }
                        else{
                            sendGPSCoordinates();
                        }
                    } else {
                        Log.d(TAG,"nextPhoto. local Photo size: "+ localPhotos.size());
                        if(localPhotos.size()>0) {
                            startUploadOfPhotos(localPhotos.remove());
                        }
                        else{
                            sendGPSCoordinates();
                        }
                    }
                }
                if (AbstractAction.STATUS_FAILURE == resultCode) {
                    // Throwing and catching here gives Crashlytics.logException an exception
                    // object; the failed photo is not requeued and the chain moves on.
                    try {
                        throw new Exception("Failed to send photo for walk");
                    } catch (Exception e) {
                        Crashlytics.log("Failed to send photo for walk");
                        Crashlytics.logException(e);
                        if(localPhotos.size()>0) {
                            startUploadOfPhotos(localPhotos.remove());
                        }
                        else{
                            sendGPSCoordinates();
                        }
                    }
                }
                if (AbstractAction.STATUS_TIMEOUT == resultCode) {
                    // Inside the anonymous receiver, this refers to the receiver itself, so the
                    // retry posts the same path with the same receiver and its result runs this
                    // logic again.
                    ResultReceiver photoReceiver = this;
                    Runnable runnable = new Runnable() {
                        public void run() {
                            try {
                                PetCheckApi.postPhoto(EndWalkService.this, mWalk.walk_id, photoPath, photoReceiver);
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }
                    };
                    if (mHandler == null) {
                        mHandler = new Handler();
                    }
                    // During the delay the queue is untouched; the next photo is taken only when
                    // the retried upload reports back.
                    mHandler.postDelayed(runnable, RECONNECT_TIME);
                }
            }
        });
    }

    /**
     * Result of the end-walk call. Success moves on to photos or coordinates. An error response or
     * a failure is only logged, which ends the chain without stopping the service. A timeout
     * repeats the call after RECONNECT_TIME. The Handler created with this field delivers results
     * on the thread that constructed the service.
     */
    private ResultReceiver endWalkReceiver = new ResultReceiver(new Handler()) {
        @Override
        public void onReceiveResult(final int resultCode, final Bundle resultData) {
            Log.d(TAG, "resultCode: " + resultCode);
            if (resultCode == AbstractAction.STATUS_SUCCESS) {
                PetCheckApiResponse<String> response = (PetCheckApiResponse) resultData.getSerializable("EXTRA_RESPONSE");
                if (response.hasError()) {
                    try {
                        throw new Exception("Failed to end walk: " + response.getError());
                    } catch (Exception e) {
                        Crashlytics.log("Failed to end walk: " + response.getError());
                        Crashlytics.logException(e);
                    }
                } else {

                    if (localPhotos.size() > 0) {
                        startUploadOfPhotos(localPhotos.remove());
                    } else {
                        sendGPSCoordinates();
                    }
                }
            }
            if (AbstractAction.STATUS_FAILURE == resultCode) {
                try {
                    throw new Exception("Failed to end walk");
                } catch (Exception e) {
                    Crashlytics.log("Failed to end walk");
                    Crashlytics.logException(e);
                }
            }
            if (AbstractAction.STATUS_TIMEOUT == resultCode) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            PetCheckApi.endWalk(EndWalkService.this, endWalkReceiver, mWalk.walk_id, mWalker);
                        } catch (Exception e) {
                            Log.d(TAG, "Failed");
                        }
                    }
                };
                if (mHandler == null) {
                    mHandler = new Handler();
                }
                mHandler.postDelayed(runnable, RECONNECT_TIME);

            }
        }
    };


    /**
     * Result of the coordinates step. On a clean success the cached locations are cleared first,
     * then any remaining photo is uploaded (whose result leads back to coordinates) or the walk is
     * submitted. A failure skips the clearing but still moves on, while an error response ends the
     * chain.
     */
    private ResultReceiver sendCoordinatesReceiver = new ResultReceiver(new Handler()) {
        @Override
        public void onReceiveResult(final int resultCode, final Bundle resultData) {
            Log.d(TAG, "resultCode: " + resultCode);
            if (resultCode == AbstractAction.STATUS_SUCCESS) {
                PetCheckApiResponse<String> response = (PetCheckApiResponse) resultData.getSerializable("EXTRA_RESPONSE");
                if (response.hasError()) {
                    try {
                        throw new Exception("Failed to send coordinates for walk: " + response.getError());
                    } catch (Exception e) {
                        Crashlytics.log("Failed to send coordinates for walk");
                        Crashlytics.logException(e);
                    }
                } else {
                    PCLocation.clearCachedLocation(EndWalkService.this, mWalk.walk_id);
                    if (localPhotos.size() > 0) {
                        startUploadOfPhotos(localPhotos.remove());
                    } else {
                        // Duration is end minus start in milliseconds: a 10:00:00 start and a
                        // 10:45:00 end give 2,700,000. Both times must be set, or getMillis
                        // throws.
                        PetCheckApi.submitWalk(EndWalkService.this, submitWalkReceiver, mWalk, mWalk.walk_end_time.getMillis() - mWalk.walk_start_time.getMillis(), mWalker, mPets);
                    }
                }
            }
            if (AbstractAction.STATUS_FAILURE == resultCode) {
                try {
                    throw new Exception("Failed to send coordinates for walk");
                } catch (Exception e) {
                    Crashlytics.log("Failed to send coordinates for walk");
                    Crashlytics.logException(e);
                    if (localPhotos.size() > 0) {
                        startUploadOfPhotos(localPhotos.remove());
                    } else {
                        PetCheckApi.submitWalk(EndWalkService.this, submitWalkReceiver, mWalk, mWalk.walk_end_time.getMillis() - mWalk.walk_start_time.getMillis(), mWalker, mPets);
                    }
                }
            }
            if (AbstractAction.STATUS_TIMEOUT == resultCode) {
                resultData.getBundle("PARAMS");
                Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            // The retry reads the cache again, so points added during the delay
                            // are included.
                            sendGPSCoordinates();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                };
                if (mHandler == null) {
                    mHandler = new Handler();
                }
                mHandler.postDelayed(runnable, RECONNECT_TIME);
            }                                            }
    };

    /**
     * Replaces the current walk with the broadcast one but keeps the end time already recorded on
     * the current walk, saves it to the database and restarts the chain at endWalk. The broadcast
     * must carry a Walk under WALK.
     */
    BroadcastReceiver startWalkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Walk walk = (Walk) intent.getSerializableExtra(WALK);
            Log.d(TAG, "Recieved StartWalkReceived Reconnect: ");
            if (mWalk != null) {
                walk.walk_end_time = mWalk.walk_end_time;
            }
            DatabaseWrapper.getInstance(EndWalkService.this).insertWalk(walk);
            mWalk = walk;
            endWalk();
        }
    };

    /**
     * Final step: only an error-free submit calls stopSelf. Error responses and failures are
     * logged and leave the service running, and a timeout resubmits after RECONNECT_TIME using the
     * same duration calculation.
     */
    private ResultReceiver submitWalkReceiver = new ResultReceiver(new Handler()) {
        @Override
        public void onReceiveResult(final int resultCode, final Bundle resultData) {
            Log.d(TAG, "resultCode: " + resultCode);
            if (resultCode == AbstractAction.STATUS_SUCCESS) {
                PetCheckApiResponse<String> response = (PetCheckApiResponse) resultData.getSerializable("EXTRA_RESPONSE");

                if (response.hasError()) {
                    try {
                        throw new Exception("Failed to submit walk: " + response.getError() + " for walk: " + mWalk.walk_id);
                    } catch (Exception e) {
                        Crashlytics.log(e.getMessage());
                        Crashlytics.logException(e);
                    }
                } else {
                    EndWalkService.this.stopSelf();
                }
            }
            if (AbstractAction.STATUS_FAILURE == resultCode) {
                try {
                    throw new Exception("Failed to submit walk");
                } catch (Exception e) {
                    Crashlytics.log("Failed to submit walk");
                    Crashlytics.logException(e);
                }
            }
            if (AbstractAction.STATUS_TIMEOUT == resultCode) {

                Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            PetCheckApi.submitWalk(EndWalkService.this, submitWalkReceiver, mWalk, mWalk.walk_end_time.getMillis() - mWalk.walk_start_time.getMillis(), mWalker, mPets);
                        } catch (Exception e) {
                            Log.d(TAG, "Failed");
                        }
                    }

                };
                if (mHandler == null) {
                    mHandler = new Handler();
                }
                mHandler.postDelayed(runnable, RECONNECT_TIME);
            }
        }
    };
}
