package com.qualafen.petcheck;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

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

    protected DatabaseWrapper dbWrapper;
    /**
     * True only while fragment transactions are allowed: from onCreate or onResumeFragments
     * until the state is saved.
     */
    public boolean mSafeToShowDialogFragment = false;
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
        mSafeToShowDialogFragment = false;
        super.onSaveInstanceState(outState);
    }

    public void showProgress(String title, String message) {
        hideProgress();
        mProgressDialog = ProgressDialog.show(this, title, message, true, false);
    }

    public void hideProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    /**
     * Screens that show walks refresh them when a walk started offline becomes the server's walk.
     */
    protected void refreshData(Walk oldWalk, Walk newWalk) {
    }

    public void launchBarCodeScanner(String option) {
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
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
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
        PetCheckApi.checkQrCode(this, checkQrReceiver, qrCode, walkId, null);
    }

    public void checkQrCodeWithTag(String qrCode, String tag) {
        showProgress("", "Checking QR code...");
        PetCheckApi.checkQrCode(this, checkQrReceiver, qrCode, null, tag);
    }

    private ResultReceiver checkQrReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            hideProgress();
            Bundle params = resultData.getBundle(AbstractAction.EXTRA_PARAMS);
            if (resultCode == AbstractAction.STATUS_SUCCESS) {
                PetCheckApiResponse<ArrayList<Walk>> response = (PetCheckApiResponse<ArrayList<Walk>>)
                        resultData.getSerializable(AbstractAction.EXTRA_RESPONSE);
                String option = params.getString("option", "none");
                if (response.hasError()) {
                    DialogFragmentHelper.showAlertFragment(BaseActivity.this, "Error", response.getError());
                } else if (option.equals("substitute") || option.equals("override")) {
                    Intent intent = new Intent(BaseActivity.this, ChooseWalkActivity.class);
                    intent.putExtra(ChooseWalkActivity.WALK_LIST, response.getData());
                    intent.putExtra(ChooseWalkActivity.OPTION, option);
                    startActivity(intent);
                } else {
                    launchStartWalk(response.getData().get(0));
                }
            } else if (resultCode == AbstractAction.STATUS_FAILURE) {
                DialogFragmentHelper.showAlertFragment(BaseActivity.this, "Error",
                        resultData.getString(AbstractAction.EXTRA_ERROR_MESSAGE));
            } else {
                // The server can't be reached: the walk starts offline, as a placeholder.
                launchStartWalk(dbWrapper.getBlankWalk(params.getString("qr_code")));
            }
        }
    };

    public void launchStartWalk(Walk walk) {
        Intent intent = new Intent(this, StartWalkActivity.class);
        intent.putExtra(StartWalkActivity.WALK, walk);
        startActivity(intent);
    }

    public void startWalk(Walk walk, boolean offline) {
        LocationServiceHelper.checkLocationServices(this);
        walk.walk_start_time = new DateTime();
        walk.local_start_time = walk.walk_start_time;
        if (offline) {
            // The placeholder has no schedule of its own: it is filed under its start.
            walk.scheduled_time = walk.walk_start_time;
            walk.walk_status = Walk.STATUS_IN_PROGRESS;
            dbWrapper.insertWalk(walk);
            CachedNetworkCalls.addCachedCall(this, walk.walk_id, CachedNetworkCalls.START_WALK);
            startTracking(walk);
        } else {
            dbWrapper.insertWalk(walk);
            showProgress("", "Starting walk...");
            PetCheckApi.startWalk(this, startWalkReceiver, walk.walk_id);
        }
    }

    private ResultReceiver startWalkReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            hideProgress();
            if (resultCode == AbstractAction.STATUS_SUCCESS) {
                PetCheckApiResponse<Walk> response = (PetCheckApiResponse<Walk>)
                        resultData.getSerializable(AbstractAction.EXTRA_RESPONSE);
                if (response.hasError()) {
                    DialogFragmentHelper.showAlertFragment(BaseActivity.this, "Error", response.getError());
                } else {
                    dbWrapper.insertWalk(response.getData());
                    startTracking(response.getData());
                }
            } else if (resultCode == AbstractAction.STATUS_FAILURE) {
                DialogFragmentHelper.showAlertFragment(BaseActivity.this, "Error",
                        resultData.getString(AbstractAction.EXTRA_ERROR_MESSAGE));
            } else {
                Walk walk = dbWrapper.getWalk(resultData.getBundle(AbstractAction.EXTRA_PARAMS).getInt("walk_id"));
                walk.walk_status = Walk.STATUS_IN_PROGRESS;
                dbWrapper.insertWalk(walk);
                CachedNetworkCalls.addCachedCall(BaseActivity.this, walk.walk_id, CachedNetworkCalls.START_WALK);
                startTracking(walk);
            }
        }
    };

    private void startTracking(Walk walk) {
        Intent tracking = new Intent(this, GPSTrackingService.class);
        tracking.putExtra(GPSTrackingService.WALK_ID, walk.walk_id);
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
        if (!walk.status.equals(Walk.OFFLINE)) {
            showProgress("", "Ending walk...");
            PetCheckApi.verifyQr(this, verifyQrReceiver, qrCode, walk.walk_id);
        } else if (qrCode.equals(walk.qr_code)) {
            stopWalk(walk);
            CachedNetworkCalls.addCachedCall(this, walk.walk_id, CachedNetworkCalls.SUBMIT_WALK);
            launchSubmitWalk(walk, true);
        } else {
            DialogFragmentHelper.showAlertFragment(this, "Error", "This QR code is not this walk's.");
        }
    }

    private ResultReceiver verifyQrReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            hideProgress();
            Bundle params = resultData.getBundle(AbstractAction.EXTRA_PARAMS);
            Walk walk = dbWrapper.getWalk(params.getInt("walk_id"));
            if (resultCode == AbstractAction.STATUS_SUCCESS) {
                PetCheckApiResponse<String> response = (PetCheckApiResponse<String>)
                        resultData.getSerializable(AbstractAction.EXTRA_RESPONSE);
                if (response.hasError()) {
                    DialogFragmentHelper.showAlertFragment(BaseActivity.this, "Error", response.getError());
                } else {
                    stopWalk(walk);
                    showProgress("", "Ending walk...");
                    PetCheckApi.endWalk(BaseActivity.this, endWalkReceiver, walk.walk_id, Walker.getWalker(BaseActivity.this));
                }
            } else if (resultCode == AbstractAction.STATUS_FAILURE) {
                DialogFragmentHelper.showAlertFragment(BaseActivity.this, "Error",
                        resultData.getString(AbstractAction.EXTRA_ERROR_MESSAGE));
            } else if (params.getString("qr_code").equals(walk.qr_code)) {
                stopWalk(walk);
                CachedNetworkCalls.addCachedCall(BaseActivity.this, walk.walk_id, CachedNetworkCalls.END_WALK);
                launchSubmitWalk(walk, true);
            } else {
                DialogFragmentHelper.showAlertFragment(BaseActivity.this, "Error", "This QR code is not this walk's.");
            }
        }
    };

    private ResultReceiver endWalkReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            hideProgress();
            Walk walk = dbWrapper.getWalk(resultData.getBundle(AbstractAction.EXTRA_PARAMS).getInt("walk_id"));
            if (resultCode == AbstractAction.STATUS_SUCCESS) {
                PetCheckApiResponse<Walk> response = (PetCheckApiResponse<Walk>)
                        resultData.getSerializable(AbstractAction.EXTRA_RESPONSE);
                if (response.hasError()) {
                    DialogFragmentHelper.showAlertFragment(BaseActivity.this, "Error", response.getError());
                } else {
                    launchSubmitWalk(walk, false);
                }
            } else if (resultCode == AbstractAction.STATUS_FAILURE) {
                DialogFragmentHelper.showAlertFragment(BaseActivity.this, "Error",
                        resultData.getString(AbstractAction.EXTRA_ERROR_MESSAGE));
            } else {
                CachedNetworkCalls.addCachedCall(BaseActivity.this, walk.walk_id, CachedNetworkCalls.END_WALK);
                launchSubmitWalk(walk, true);
            }
        }
    };

    /**
     * Saves the end of the walk and has GPSTrackingService save its last fix and stop tracking it.
     */
    private void stopWalk(Walk walk) {
        walk.walk_end_time = new DateTime();
        walk.has_ended = true;
        dbWrapper.insertWalk(walk);

        Intent stop = new Intent(GPSTrackingService.STOP_SERVICE_RECEIVER);
        stop.putExtra(GPSTrackingService.WALK_ID, walk.walk_id);
        sendBroadcast(stop);
    }

    private void launchSubmitWalk(Walk walk, boolean offline) {
        Intent intent = new Intent(this, SubmitWalkActivity.class);
        intent.putExtra(SubmitWalkActivity.WALK, walk);
        intent.putExtra(SubmitWalkActivity.IS_OFFLINE, offline);
        startActivity(intent);
    }
}
