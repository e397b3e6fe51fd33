/*
 * Second step of password recovery: it shows a security question and sends the typed answer, with
 * the username, to PetCheckApi.checkSecurityQuestion. The question and username come from
 * setQuestion and setUsername, which must be called before the view is created.
 * onSaveInstanceState stores both, and onCreateView restores them, so a recreated fragment still
 * shows the same question. A correct answer returns a Walker, which is saved before
 * CalendarActivity opens. A wrong answer returns a FailedSecurityQuestion whose lock flag chooses
 * between an account-locked alert and one showing the failed-attempt count.
 */
package com.qualafen.petcheck.fragment.login;

import android.content.Context;
import android.content.Intent;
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
import com.qualafen.petcheck.CalendarActivity;
import com.qualafen.petcheck.LoginActivity;
import com.qualafen.petcheck.R;
import com.qualafen.petcheck.api.PetCheckApi;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.api.action.AbstractAction;
import com.qualafen.petcheck.model.Walker;
import com.qualafen.petcheck.util.DialogFragmentHelper;
import com.qualafen.petcheck.util.FailedSecurityQuestion;
import com.qualafen.petcheck.util.Log;

import java.io.Serializable;

public class SecurityCheckFragment extends SherlockFragment {
	private static final String TAG = SecurityCheckFragment.class.getSimpleName();
	
	private View mView;
	private String mQuestion;
	private String mUsername;
	private TextView mQuestionTextView;
	private EditText mAnswer;
	private Button mRequestPasswordButton;
	private TextView mSignIntoAccount;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_security_check, null);
		// On recreation the saved values replace the fields; on first creation the fields keep
		// what the setters stored.
		if (savedInstanceState != null) {
			mQuestion = savedInstanceState.getString("question");
			mUsername = savedInstanceState.getString("username");
		}
		setUpFragment();
		return mView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read in onCreateView, or a recreated fragment shows no
		// question and sends a null username.
		outState.putString("question", mQuestion);
		outState.putString("username", mUsername);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * The value is only copied into the TextView by setUpFragment, so a call after the view is
	 * created does not change the screen.
	 */
	public void setQuestion(String question) {
		mQuestion = question;
	}
	
	public void setUsername(String username) {
		mUsername = username;
	}
	
	private void setUpFragment() {
		mQuestionTextView = (TextView) mView.findViewById(R.id.security_question);
		// A null question leaves the TextView empty.
		mQuestionTextView.setText(mQuestion);
		
		mAnswer = (EditText) mView.findViewById(R.id.answer);
		mAnswer.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.d(TAG, "keyCode: " + keyCode);
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					// getCurrentFocus is null when nothing in the window has focus, so the
					// keyboard is hidden only when there is a focused view to take the window
					// token from.
					if (getActivity().getCurrentFocus() != null) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
					}
					mAnswer.clearFocus();
					// Consuming the key-down of Enter sends one request per press; the key-up
					// falls through to false.
					checkSecurityQuestion();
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
				checkSecurityQuestion();
			}
		});
		
	}
	
	private void checkSecurityQuestion() {
		((BaseActivity) getActivity()).showProgress("", "Loading..." );
		// The answer is sent as typed; the username comes from the setter or saved state, not from
		// any field on this screen.
		PetCheckApi.checkSecurityQuestion(getActivity(), receiveAnswerResult, mAnswer.getText().toString(), mUsername);
	}
	
	/**
	 * As in the other login screens, the Handler delivers results on the constructing thread, and
	 * the null-activity check comes before any cast.
	 */
	private ResultReceiver receiveAnswerResult = new ResultReceiver(new Handler()) {
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			// A fragment left by its activity (e.g. on rotation) has no screen to answer on.
			if (getActivity() == null)
				return;
			((BaseActivity) getActivity()).hideProgress();
			Log.d(TAG, "resultCode: " + resultCode);
			if (resultCode == AbstractAction.STATUS_SUCCESS) {
				PetCheckApiResponse<Serializable> apiResponse = (PetCheckApiResponse<Serializable>) resultData.getSerializable("EXTRA_RESPONSE");
				// The data type depends on the outcome: a FailedSecurityQuestion when hasError is
				// true and a Walker otherwise, so it is read as Serializable and cast in each
				// branch.
				if (apiResponse.hasError()) {
					FailedSecurityQuestion failedSecurityQuestion = (FailedSecurityQuestion) apiResponse.getData();
					// Only is_locked equal to 1 counts as locked; any other value uses the server
					// message as the title, so a message of "Wrong answer" with failed_attempts 2
					// shows "Wrong answer" over "Failed Attempts: 2".
					if (failedSecurityQuestion.is_locked == 1) {
						DialogFragmentHelper.showAlertFragment((BaseActivity) getActivity(), 
							"Account Locked", failedSecurityQuestion.message);
					} else {
						DialogFragmentHelper.showAlertFragment((BaseActivity) getActivity(), 
								failedSecurityQuestion.message, "Failed Attempts: " + failedSecurityQuestion.failed_attempts);
					}
				} else {
					Walker walker = (Walker) apiResponse.getData();
					// The walker is stored before the calendar opens, and finishing the activity
					// removes the recovery flow from the back stack.
					Walker.saveWalker(getActivity(), walker);
					Intent intent = new Intent(getActivity(),
							CalendarActivity.class);
					startActivity(intent);
					getActivity().finish();
				}
			}
			// A transport failure shows a plain alert, with no retry or recovery option.
			if (AbstractAction.STATUS_FAILURE == resultCode) {
				DialogFragmentHelper.showAlertFragment((BaseActivity) getActivity(), 
						"Error", "Failed to Login");				
			}
			if (AbstractAction.STATUS_TIMEOUT == resultCode) {
				DialogFragmentHelper.showAlertFragment((BaseActivity) getActivity(), 
						"Network Issues", resultData.getString("EXTRA_TIMEOUT_MESSAGE"));			
			}
		}
	};
}
