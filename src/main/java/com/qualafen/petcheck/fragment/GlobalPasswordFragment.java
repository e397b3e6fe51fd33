/*
 * Asks the user for a global password and checks it on the server. The Enter key and the login
 * button both call checkGlobalPassword, which shows a progress dialog and passes the entered text
 * and globalPasswordReceiver to PetCheckApi. When the receiver gets a result, it posts the work to
 * mHandler, hides the progress dialog and acts on the result code. On success with no error it
 * opens CustomerSearchActivity. On success with an error, on failure, and on timeout it shows an
 * alert instead.
 */
package com.qualafen.petcheck.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.qualafen.petcheck.BaseActivity;
import com.qualafen.petcheck.CustomerSearchActivity;
import com.qualafen.petcheck.R;
import com.qualafen.petcheck.api.PetCheckApi;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.api.action.AbstractAction;
import com.qualafen.petcheck.util.DialogFragmentHelper;
import com.qualafen.petcheck.util.Log;

public class GlobalPasswordFragment extends SherlockFragment {

	private final static String TAG = GlobalPasswordFragment.class.getSimpleName();
	EditText mGlobalPassword;
	Button mButton;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the fragment.
	 */
	Handler mHandler;
	
	
	private View.OnClickListener logIn = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            checkGlobalPassword();
        }
    };
    
	public GlobalPasswordFragment() {
		mHandler = new Handler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_global_password, null);
		
		mGlobalPassword = (EditText) view.findViewById(R.id.password);
		mGlobalPassword.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.d(TAG, "keyCode: "+ keyCode);
				boolean isConsumed = false;
				
				// Submit on the enter key
			    if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
			    	// Only ACTION_DOWN of Enter submits, so the matching key-up does not send a
			    	// second check. Returning true stops the Enter key from reaching the field.
			    	mGlobalPassword.clearFocus();
			    	checkGlobalPassword();
			        isConsumed = true;
			    }
			    
			    return isConsumed;
			}
		});
		
		
        mButton = (Button) view.findViewById(R.id.login_button);
        mButton.setOnClickListener(logIn);
		 
		return view;
	}
	
	/**
	 * Needs the host activity to be a BaseActivity, because it is cast without a check to show the
	 * progress dialog.
	 */
	private void checkGlobalPassword() {
        ((BaseActivity) getActivity()).showProgress("", "Checking password...");
        PetCheckApi.checkGlobalPassword(getActivity(), globalPasswordReceiver, mGlobalPassword.getText().toString());
    }
	
	/**
	 * Any result code other than success, failure and timeout only hides the progress dialog.
	 */
	protected ResultReceiver globalPasswordReceiver = new ResultReceiver(new Handler()) {

        @Override
        public void onReceiveResult(final int resultCode, final Bundle resultData) {
        	mHandler.post(new Runnable() {

                @SuppressWarnings("unchecked")
				@Override
                public void run() {
                    // A fragment left by its activity (e.g. on rotation) has no screen to answer on.
                    if (getActivity() == null)
                        return;
                    ((BaseActivity) getActivity()).hideProgress();
                    Log.d(TAG, "resultCode: " + resultCode);
                    if (AbstractAction.STATUS_SUCCESS == resultCode) {
                        // A success result still carries an API response that may hold an error
                        // message, so this checks it before moving on.
                        PetCheckApiResponse<String> apiResponse = (PetCheckApiResponse<String>) resultData.getSerializable("EXTRA_RESPONSE");
                        if(apiResponse.hasError()) {
                            DialogFragmentHelper.showAlertFragment((BaseActivity) getActivity(), "Error", apiResponse.getError());
                        } else {
                            Intent intent = new Intent(getActivity(), CustomerSearchActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (AbstractAction.STATUS_FAILURE == resultCode) {
                        DialogFragmentHelper.showAlertFragment((BaseActivity) getActivity(), "Error", "Unknown error occurred.");
                    }
                    if(AbstractAction.STATUS_TIMEOUT == resultCode) {
                        // The alert text comes from the EXTRA_TIMEOUT_MESSAGE string in the result
                        // bundle.
                        DialogFragmentHelper.showAlertFragment((BaseActivity) getActivity(), "Network Issues", resultData.getString("EXTRA_TIMEOUT_MESSAGE"));
                    }
                }
            });
        }
    };
	
}
