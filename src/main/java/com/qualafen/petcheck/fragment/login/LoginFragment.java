/*
 * Shows the sign-in form and sends the typed username and password to PetCheckApi.login. It shows
 * a progress indicator until the result comes back through loginResultReceiver. Tapping the button
 * or pressing Enter in the password field both call login(), and the keyboard's next action on the
 * username field moves focus to the password. A response without error saves the returned Walker,
 * opens CalendarActivity and finishes the login activity. Errors and failures offer a
 * forgot-password option that passes the current username to LoginActivity, and timeouts show the
 * message from the result bundle.
 */
package com.qualafen.petcheck.fragment.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.SherlockFragment;
import com.qualafen.petcheck.BaseActivity;
import com.qualafen.petcheck.CalendarActivity;
import com.qualafen.petcheck.LoginActivity;
import com.qualafen.petcheck.R;
import com.qualafen.petcheck.api.PetCheckApi;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.api.action.AbstractAction;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.Walker;
import com.qualafen.petcheck.util.DialogFragmentHelper;
import com.qualafen.petcheck.util.Log;

public class LoginFragment extends SherlockFragment {
	private static final String TAG = LoginFragment.class.getSimpleName();

	private View mView;
	private EditText mUsername;
	private EditText mPassword;
	private Button mLoginButton;
	private TextView mForgotPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with no parent, so its root layout params are not resolved
		// against the container; the view is kept in mView so setUpFragment can find its children.
		mView = inflater.inflate(R.layout.fragment_login, null);
		setUpFragment();
		return mView;
	}

	private void setUpFragment() {
		mUsername = (EditText) mView.findViewById(R.id.username);
		mUsername.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				Log.d(TAG, "actionId: " + actionId);
				// False is returned in every case so the editor's default action handling still
				// runs; mPassword is assigned later in setUpFragment, but this only fires on a
				// later editor event, after setup has finished.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					mPassword.requestFocus();
				}
				return false;
			}
		});
		mPassword = (EditText) mView.findViewById(R.id.password);
		mPassword.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.d(TAG, "keyCode: " + keyCode);
				// Only the key-down of Enter starts a login; the matching key-up falls through to
				// false, so one press sends one request.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					mPassword.clearFocus();
					login();
					// Consuming the event keeps the field's default Enter handling from running as
					// well.
					return true;
				}
				return false;
			}
		});

		mLoginButton = (Button) mView.findViewById(R.id.login_button);
		mLoginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});

		mForgotPassword = (TextView) mView.findViewById(R.id.forgot_password);
		mForgotPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((LoginActivity) getActivity()).startForgotPasswordFragment(mUsername.getText().toString());
			}
		});
	}

	/**
	 * The Handler binds to the looper of the thread that constructs the fragment, so results are
	 * delivered on that thread and can touch views and dialogs.
	 */
	private ResultReceiver loginResultReceiver = new ResultReceiver(new Handler()) {
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			// A fragment left by its activity (e.g. on rotation) has no screen to answer on.
			if (getActivity() == null)
				return;
			((BaseActivity) getActivity()).hideProgress();
			Log.d(TAG, "resultCode: " + resultCode);
			// The three status checks are independent ifs; a code matching none of them only hides
			// the progress indicator.
			if (resultCode == AbstractAction.STATUS_SUCCESS) {
				PetCheckApiResponse<Walker> apiResponse = (PetCheckApiResponse<Walker>) resultData
						.getSerializable("EXTRA_RESPONSE");
				// A delivered response can still carry an error; it gets the same alert as a
				// transport failure, with the forgot-password button.
				if (apiResponse.hasError()) {
					
					DialogFragmentHelper.showAlertFragmentOption((BaseActivity)getActivity(), "Error", "Failed to Login", "Forgot Password?", forgotPasswordListener);
				} else {					
					// The walker is stored before the calendar opens, and finishing the activity
					// keeps Back from returning to the login screen.
					Walker.saveWalker(getActivity(), apiResponse.getData());
					Intent intent = new Intent(getActivity(),
							CalendarActivity.class);
					startActivity(intent);
					getActivity().finish();
				}
			}
			if (AbstractAction.STATUS_FAILURE == resultCode) {
				DialogFragmentHelper.showAlertFragmentOption((BaseActivity)getActivity(), "Error", "Failed to Login", "Forgot Password?", forgotPasswordListener);
			}
			if (AbstractAction.STATUS_TIMEOUT == resultCode) {
				// If the bundle has no EXTRA_TIMEOUT_MESSAGE, getString returns null and the alert
				// has no body text.
				DialogFragmentHelper.showAlertFragment((BaseActivity) getActivity(), 
						"Network Issues", resultData.getString("EXTRA_TIMEOUT_MESSAGE"));			
			}
		}
	};

	/**
	 * This is the alert's option button; it reads the username field at click time, so the
	 * recovery screen gets whatever is typed then.
	 */
	private DialogInterface.OnClickListener forgotPasswordListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			((LoginActivity) getActivity()).startForgotPasswordFragment(mUsername.getText().toString());
		}
	};
	private void login() {
		// The returned instance is discarded; the call runs with the application context rather
		// than the activity before the request starts.
		DatabaseWrapper.getInstance(getActivity().getApplicationContext());
		((BaseActivity) getActivity()).showProgress("", "Loading...");
		// Both fields are sent exactly as typed, with no trimming or empty check.
		PetCheckApi.login(getActivity(), loginResultReceiver, mUsername.getText().toString(), mPassword.getText().toString());
	}

	/**
	 * Shows the soft keyboard when the view gains focus and hides it, using the view's window
	 * token, when focus is lost.
	 */
	private OnFocusChangeListener openSoftKeyboard = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			} else {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	};
}
