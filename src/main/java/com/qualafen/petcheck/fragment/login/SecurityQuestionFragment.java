/*
 * First step of password recovery: it collects a username, optionally prefilled from setUsername,
 * and asks PetCheckApi.getSecurityQuestion for that account's question. Enter in the field or the
 * button sends the request, and the sign-in link returns to the login screen through
 * LoginActivity. When a question comes back, it and the typed username go to
 * LoginActivity.startSecurityCheckFragment for the answer step. Errors, failures and timeouts each
 * show an alert and leave this screen in place.
 */
package com.qualafen.petcheck.fragment.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.qualafen.petcheck.BaseActivity;
import com.qualafen.petcheck.LoginActivity;
import com.qualafen.petcheck.R;
import com.qualafen.petcheck.api.PetCheckApi;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.api.action.AbstractAction;
import com.qualafen.petcheck.util.DialogFragmentHelper;
import com.qualafen.petcheck.util.Log;

public class SecurityQuestionFragment extends SherlockFragment {
	private static final String TAG = SecurityQuestionFragment.class.getSimpleName();
	
	private View mView;
	private EditText mUsernameEditView;
	private Button mRequestPasswordButton;
	private TextView mSignIntoAccount;
	
	/**
	 * This is read only when the view is created, to prefill the field; it is not saved in
	 * instance state.
	 */
	private String mUsername;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_security_question, null);
		setUpFragment();
		return mView;
	}
	
	public void setUsername(String username) {
		mUsername = username;
	}
	
	private void setUpFragment() {
		mUsernameEditView = (EditText) mView.findViewById(R.id.email);
		// A null or empty username leaves the field with the layout's own content.
		if (mUsername != null && !mUsername.isEmpty()) 
			mUsernameEditView.setText(mUsername);
		
		mUsernameEditView.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.d(TAG, "keyCode: " + keyCode);
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					// The keyboard is hidden only when some view has focus, since its window token
					// comes from that view.
					if (getActivity().getCurrentFocus() != null) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
					}
					mUsernameEditView.clearFocus();
					getSecurityQuestion();
					// Consuming the key-down of Enter sends one request per press.
					return true;
				}
				return false;
			}
		});
		
		mSignIntoAccount = (TextView) mView.findViewById(R.id.sign_into_account);
		mSignIntoAccount.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((LoginActivity)getActivity()).startLoginFragment();
			}
		});
		
		mRequestPasswordButton = (Button) mView.findViewById(R.id.forgot_password_button);
		mRequestPasswordButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getSecurityQuestion();
			}
		});
		
	}
	
	private void getSecurityQuestion() {
		((BaseActivity) getActivity()).showProgress("", "Requesting Security Question..." );
		// The request uses the field's current text, which may differ from the prefilled username.
		PetCheckApi.getSecurityQuestion(getActivity(), 
				receivedSecurityQuestion, 
				mUsernameEditView.getText().toString());
	}

	/**
	 * The Handler binds to the constructing thread's looper, so results arrive on that thread and
	 * can show dialogs.
	 */
	private ResultReceiver receivedSecurityQuestion = new ResultReceiver(new Handler()) {
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			((BaseActivity) getActivity()).hideProgress();
			Log.d(TAG, "resultCode: " + resultCode);
			if (resultCode == AbstractAction.STATUS_SUCCESS) {
				PetCheckApiResponse<String> apiResponse = (PetCheckApiResponse<String>) resultData.getSerializable("EXTRA_RESPONSE");
				// On error the server's error string becomes the alert body; otherwise the data is
				// the question text, passed on with the username as typed now.
				if (apiResponse.hasError()) {
					DialogFragmentHelper.showAlertFragment((BaseActivity) getActivity(), 
							"Error", apiResponse.getError());
				} else {
					((LoginActivity) getActivity()).startSecurityCheckFragment(apiResponse.getData(), mUsernameEditView.getText().toString());
				}
			}
			// A transport failure reuses the login failure text.
			if (AbstractAction.STATUS_FAILURE == resultCode) {
				DialogFragmentHelper.showAlertFragment((BaseActivity) getActivity(), 
						"Error", "Failed to Login");				
			}
			// The timeout body is read from the bundle and is null if the key is absent.
			if (AbstractAction.STATUS_TIMEOUT == resultCode) {
				DialogFragmentHelper.showAlertFragment((BaseActivity) getActivity(), 
						"Network Issues", resultData.getString("EXTRA_TIMEOUT_MESSAGE"));			
			}
		}
	};
}
