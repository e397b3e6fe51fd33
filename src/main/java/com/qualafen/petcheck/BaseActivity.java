/*
 * Each screen inherits the walk flow built here. A scan lands in onActivityResult, which either
 * ends the walk in process for that code or checks the code, and checkQrReceiver then opens the
 * start screen or a walk list. startWalk sends the start and, through startWalkReceiver, begins
 * tracking. Ending runs endWalk, then verifyQrReceiver, stopWalk and endWalkReceiver, and then
 * opens the submit screen. Every call shows the progress dialog first, and WalkReceiver hides it
 * whatever the outcome, then splits into answered, error alert or offline.
 */
package com.qualafen.petcheck;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.qualafen.petcheck.api.PetCheckApi;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.api.action.AbstractAction;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.gpstracker.GPSTrackingService;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.model.Walker;
import com.qualafen.petcheck.util.CachedNetworkCalls;
import com.qualafen.petcheck.util.DialogFragmentHelper;
import com.qualafen.petcheck.util.LocationServiceHelper;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Base of every screen: the progress dialog, when dialog fragments may be shown, and the walk's
 * life from the QR scan: check, start, end. A call that can't reach the server (result code 2) is
 * cached for the walk and replayed by ReconnectService.
 */
public class BaseActivity extends SherlockFragmentActivity {

    /**
     * Set in onCreate, so subclasses may use it only after calling super.onCreate.
     */
    protected DatabaseWrapper dbWrapper;
    /**
     * True only while fragment transactions are allowed: from onCreate or onResumeFragments
     * until the state is saved.
     */
    public boolean mSafeToShowDialogFragment = false;
    /**
     * At most one dialog at a time: showProgress dismisses the previous one before showing a new
     * one.
     */
    private ProgressDialog mProgressDialog;
    /**
     * The option of the scan in flight ("none", "unscheduled", "substitute"), sent with its QR
     * code.
     */
    private String mScanOption = "none";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbWrapper = DatabaseWrapper.getInstance(getApplicationContext());
        mSafeToShowDialogFragment = true;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        mSafeToShowDialogFragment = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before super saves the state, because a fragment commit after that point throws
        // IllegalStateException.
        mSafeToShowDialogFragment = false;
        super.onSaveInstanceState(outState);
    }

    public void showProgress(String title, String message) {
        hideProgress();
        // Indeterminate and not cancelable, so the user can't dismiss it. Only hideProgress
        // removes it, and every WalkReceiver result calls that.
        mProgressDialog = ProgressDialog.show(this, title, message, true, false);
    }

    public void hideProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even when the dialog was already gone, so the next showProgress starts fresh.
        mProgressDialog = null;
    }

    /**
     * Screens that show walks refresh them when a walk started offline becomes the server's walk.
     */
    protected void refreshData(Walk oldWalk, Walk newWalk) {
    }

    public void launchBarCodeScanner(String option) {
        // The result arrives later in onActivityResult, so the option is kept in a field until the
        // next scan replaces it.
        mScanOption = option;
        new IntentIntegrator(this).initiateScan();
    }

    /**
     * The scan result of screens that don't handle it themselves (the drawer's scans): the QR code
     * of a walk in process ends it, any other is checked with the scan's option.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult gives null for a request code that isn't the scanner's. getContents
        // is null when the scan was cancelled. Either way nothing happens.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            // Non-null only when a walk in process carries this code, so a second scan of the same
            // code ends the walk instead of starting one.
            Walk inProcessWalk = dbWrapper.getInProcessWalk(result.getContents());
            if (inProcessWalk != null) {
                endWalk(inProcessWalk, result.getContents());
            } else {
                checkQrCodeWithTag(result.getContents(), mScanOption);
            }
        }
    }

    public void checkQrCode(String qrCode, int walkId) {
        showProgress("", "Checking QR code...");
        // Checks against a known walk id and sends no option, so the answer's option falls back to
        // "none" and the first walk is started.
        PetCheckApi.checkQrCode(this, checkQrReceiver, qrCode, walkId, null);
    }

    public void checkQrCodeWithTag(String qrCode, String tag) {
        showProgress("", "Checking QR code...");
        PetCheckApi.checkQrCode(this, checkQrReceiver, qrCode, null, tag);
    }

    private ResultReceiver checkQrReceiver = new WalkReceiver() {
        @Override
        void answered(PetCheckApiResponse response, Bundle params) {
            ArrayList<Walk> walks = (ArrayList<Walk>) response.getData();
            // The option comes from the params the request sent back, and Bundle.getString returns
            // "none" when it is absent. "override" takes the same path as "substitute".
            String option = params.getString("option", "none");
            if (option.equals("substitute") || option.equals("override")) {
                Intent intent = new Intent(BaseActivity.this, ChooseWalkActivity.class);
                intent.putExtra(ChooseWalkActivity.WALK_LIST, walks);
                intent.putExtra(ChooseWalkActivity.OPTION, option);
                startActivity(intent);
            } else {
                // Every other option starts the first walk of the answer, so it relies on the list
                // holding at least one walk.
                launchStartWalk(walks.get(0));
            }
        }

        @Override
        void offline(Bundle params) {
            // The walk starts offline, as a placeholder.
            launchStartWalk(dbWrapper.getBlankWalk(params.getString("qr_code")));
        }
    };

    public void launchStartWalk(Walk walk) {
        Intent intent = new Intent(this, StartWalkActivity.class);
        intent.putExtra(StartWalkActivity.WALK, walk);
        startActivity(intent);
    }

    public void startWalk(Walk walk, boolean offline) {
        LocationServiceHelper.checkLocationServices(this);
        // Both start fields get the same device time. ReconnectService later uses the local one to
        // keep the device's start.
        walk.walk_start_time = new DateTime();
        walk.local_start_time = walk.walk_start_time;
        if (offline) {
            // The placeholder has no schedule of its own: it is filed under its start.
            walk.scheduled_time = walk.walk_start_time;
            startOffline(walk);
        } else {
            // Saved before the call, so that the offline branch of startWalkReceiver can read this
            // walk, start time included, back by walk_id.
            dbWrapper.insertWalk(walk);
            showProgress("", "Starting walk...");
            PetCheckApi.startWalk(this, startWalkReceiver, walk.walk_id);
        }
    }

    private ResultReceiver startWalkReceiver = new WalkReceiver() {
        @Override
        void answered(PetCheckApiResponse response, Bundle params) {
            // The server's copy replaces the local row before tracking begins.
            dbWrapper.insertWalk((Walk) response.getData());
            startTracking((Walk) response.getData());
        }

        @Override
        void offline(Bundle params) {
            startOffline(dbWrapper.getWalk(params.getInt("walk_id")));
        }
    };

    /**
     * The walk runs here while its start waits in the cached calls for the server.
     */
    private void startOffline(Walk walk) {
        // Marked in progress locally, since no server answer will do it.
        walk.walk_status = Walk.STATUS_IN_PROGRESS;
        dbWrapper.insertWalk(walk);
        // Queues START_WALK under this walk's id. ReconnectService sends it again later.
        CachedNetworkCalls.addCachedCall(this, walk.walk_id, CachedNetworkCalls.START_WALK);
        startTracking(walk);
    }

    private void startTracking(Walk walk) {
        Intent tracking = new Intent(this, GPSTrackingService.class);
        tracking.putExtra(GPSTrackingService.WALK_ID, walk.walk_id);
        // The tracking service is started first. The detail screen is then opened and this screen
        // finished, which takes it off the back stack.
        startService(tracking);

        Intent detail = new Intent(this, WalkDetailActivity.class);
        detail.putExtra(WalkDetailActivity.WALK_ID, walk.walk_id);
        startActivity(detail);
        finish();
    }

    /**
     * The scanned code must be the walk's own. A walk started offline is checked here, any other
     * by the server.
     */
    public void endWalk(Walk walk, String qrCode) {
        // Example: a walk the server knows (status not OFFLINE) scanned with any code goes to
        // verifyQr, and the server decides. A placeholder is compared with its own qr_code on the
        // device.
        if (!walk.status.equals(Walk.OFFLINE)) {
            showProgress("", "Ending walk...");
            PetCheckApi.verifyQr(this, verifyQrReceiver, qrCode, walk.walk_id);
        } else if (qrCode.equals(walk.qr_code)) {
            stopWalk(walk);
            // SUBMIT_WALK is queued rather than END_WALK, and that is the mark ReconnectService
            // reads to learn that the placeholder was ended.
            endOffline(walk, CachedNetworkCalls.SUBMIT_WALK);
        } else {
            alert("This QR code is not this walk's.");
        }
    }

    private ResultReceiver verifyQrReceiver = new WalkReceiver() {
        @Override
        void answered(PetCheckApiResponse response, Bundle params) {
            Walk walk = dbWrapper.getWalk(params.getInt("walk_id"));
            stopWalk(walk);
            // Shown again because onReceiveResult hid the dialog before calling answered.
            showProgress("", "Ending walk...");
            // The end is sent only after the tracking stop has been broadcast and the end time
            // saved.
            PetCheckApi.endWalk(BaseActivity.this, endWalkReceiver, walk.walk_id, Walker.getWalker(BaseActivity.this));
        }

        @Override
        void offline(Bundle params) {
            Walk walk = dbWrapper.getWalk(params.getInt("walk_id"));
            // With the server out of reach, the scanned code is matched on the device instead.
            // Only END_WALK is queued, because the server already knows this walk.
            if (params.getString("qr_code").equals(walk.qr_code)) {
                stopWalk(walk);
                endOffline(walk, CachedNetworkCalls.END_WALK);
            } else {
                alert("This QR code is not this walk's.");
            }
        }
    };

    private ResultReceiver endWalkReceiver = new WalkReceiver() {
        @Override
        void answered(PetCheckApiResponse response, Bundle params) {
            launchSubmitWalk(dbWrapper.getWalk(params.getInt("walk_id")), false);
        }

        @Override
        void offline(Bundle params) {
            // stopWalk already ran in verifyQrReceiver, so only the call is queued here.
            endOffline(dbWrapper.getWalk(params.getInt("walk_id")), CachedNetworkCalls.END_WALK);
        }
    };

    /**
     * Saves the end of the walk and has GPSTrackingService save its last fix and stop tracking it.
     */
    private void stopWalk(Walk walk) {
        walk.walk_end_time = new DateTime();
        walk.has_ended = true;
        dbWrapper.insertWalk(walk);

        // A local broadcast, so it reaches only receivers registered in this process. The service
        // matches it by walk id.
        Intent stop = new Intent(GPSTrackingService.STOP_SERVICE_RECEIVER);
        stop.putExtra(GPSTrackingService.WALK_ID, walk.walk_id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(stop);
    }

    /**
     * The walk is submitted while the call that ends it (END_WALK, or SUBMIT_WALK for a walk
     * started offline) waits in the cached calls; EndWalkService branches on it.
     */
    private void endOffline(Walk walk, String call) {
        CachedNetworkCalls.addCachedCall(this, walk.walk_id, call);
        launchSubmitWalk(walk, true);
    }

    private void launchSubmitWalk(Walk walk, boolean offline) {
        Intent intent = new Intent(this, SubmitWalkActivity.class);
        intent.putExtra(SubmitWalkActivity.WALK, walk);
        // Tells the submit screen whether the end is still waiting in the cached calls.
        intent.putExtra(SubmitWalkActivity.IS_OFFLINE, offline);
        startActivity(intent);
    }

    private void alert(String message) {
        DialogFragmentHelper.showAlertFragment(this, "Error", message);
    }

    /**
     * Shows the server's error answer or the failure. A good answer is handed on, and so are the
     * request's params when the server can't be reached (result code 2).
     */
    private abstract class WalkReceiver extends ResultReceiver {

        WalkReceiver() {
            // Built while the activity is constructed on the main thread, so results are delivered
            // on the UI thread, where dialogs and activities can be started.
            super(new Handler());
        }

        abstract void answered(PetCheckApiResponse response, Bundle params);

        abstract void offline(Bundle params);

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Hidden first on every outcome, so a failed call never leaves the non-cancelable
            // dialog up.
            hideProgress();
            // The params of the request as sent back. The answered and offline branches read
            // walk_id, qr_code and option from them.
            Bundle params = resultData.getBundle(AbstractAction.EXTRA_PARAMS);
            if (resultCode == AbstractAction.STATUS_SUCCESS) {
                PetCheckApiResponse response = (PetCheckApiResponse) resultData.getSerializable(AbstractAction.EXTRA_RESPONSE);
                // A good HTTP answer can still carry an error message, and that shows an alert
                // instead of answered.
                if (response.hasError()) {
                    alert(response.getError());
                } else {
                    answered(response, params);
                }
            } else if (resultCode == AbstractAction.STATUS_FAILURE) {
                alert(resultData.getString(AbstractAction.EXTRA_ERROR_MESSAGE));
            } else {
                // Any other code (result code 2, the server can't be reached) goes to offline with
                // the params.
                offline(params);
            }
        }
    }
}
