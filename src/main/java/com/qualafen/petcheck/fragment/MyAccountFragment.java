/*
 * Shows the walker's full name and three toggle rows: timer direction, vibrate when a visit ends,
 * and notification sound. Each row keeps its current Boolean value in its view tag. A click reads
 * the tag, flips the label, the tag and the matching UserSettings field, then saves the whole
 * settings object. All three listeners change the one mUserSettings field, so each save writes
 * every current preference, not just the one that was clicked.
 */
package com.qualafen.petcheck.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.qualafen.petcheck.R;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.Walker;
import com.qualafen.petcheck.util.UserSettings;

public class MyAccountFragment extends SherlockFragment {
	
	private DatabaseWrapper dbWrapper;
	private UserSettings mUserSettings;
	
	private TextView mAccountName;
	private TableLayout mTableLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_account, null);

		// The settings must be loaded before setUpPreferences, which reads them to pick each row's
		// first label and tag.
		mUserSettings = UserSettings.getUserSettings(getActivity().getApplicationContext());
		
		Walker walker = Walker.getWalker(getActivity().getApplicationContext());
		mAccountName = (TextView) view.findViewById(R.id.my_account_name);
		// The walker is read from stored data; a missing first or last name shows up as "null" in
		// the label.
		mAccountName.setText(walker.walker_first_name + " " + walker.walker_last_name);
		
		mTableLayout = (TableLayout) view.findViewById(R.id.preferences);
		setUpPreferences();

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The listeners read this field when clicked, so toggles made after a resume change and
		// save this reloaded object. The labels and tags keep the values set when the view was
		// built.
		mUserSettings = UserSettings.getUserSettings(getActivity());
	}
	
	private void setUpPreferences() {
		// The table is three action-bar heights tall, one for each row added below.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (getResources().getDimension(R.dimen.abs__action_bar_default_height) * 3));
		mTableLayout.setLayoutParams(layoutParams);
		mTableLayout.setStretchAllColumns(true);

		//#1 - Timer options
		TableRow tableRow = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.table_row, null);
		tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.abs__action_bar_default_height)));

		TextView content = (TextView) tableRow.findViewById(R.id.content);
		content.setText("Timer");
		
		TextView option = (TextView) tableRow.findViewById(R.id.option);
		option.setVisibility(View.VISIBLE);
		// The tag must hold a Boolean, because the click listener casts getTag() straight to
		// Boolean.
		if(mUserSettings.countUp) {
			option.setText("Count Up");
			tableRow.setTag(true);
		} else {
			option.setText("Count Down");
			tableRow.setTag(false);
		}
		tableRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips in this order: label, settings field, tag. For example, a tag of true
				// becomes "Count Down" with countUp false.
				if( (Boolean) v.getTag()) {
					TextView optionView = (TextView) v.findViewById(R.id.option);
					optionView.setText("Count Down");
					
					mUserSettings.countUp = false;
					v.setTag(false);
				} else {
					TextView optionView = (TextView) v.findViewById(R.id.option);
					optionView.setText("Count Up");
					
					v.setTag(true);
					mUserSettings.countUp = true;
				}
				
				// Saves right away on each click, so the change is kept without leaving the
				// screen.
				UserSettings.saveUserSettings(getActivity(), mUserSettings);
			}
		});
		mTableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.abs__action_bar_default_height)));
		
		
		//#2 - Vibrate
		tableRow = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.table_row, null);
		tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.abs__action_bar_default_height)));

		content = (TextView) tableRow.findViewById(R.id.content);
		content.setText("Visit ended notification");
		
		option = (TextView) tableRow.findViewById(R.id.option);
		option.setVisibility(View.VISIBLE);
		if(mUserSettings.notificationVibrateEndOfWalk) {
			option.setText("Yes");
		} else {
			option.setText("No");
		}
		// Here the tag is the settings field itself, which gives the same Boolean the timer row
		// sets in its branches.
		tableRow.setTag(mUserSettings.notificationVibrateEndOfWalk);
		tableRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A true tag turns vibrate off and shows "No"; a false tag turns it on and shows
				// "Yes".
				if( (Boolean) v.getTag()) {
					TextView optionView = (TextView) v.findViewById(R.id.option);
					optionView.setText("No");
					
					mUserSettings.notificationVibrateEndOfWalk = false;
					v.setTag(false);
				} else {
					TextView optionView = (TextView) v.findViewById(R.id.option);
					optionView.setText("Yes");
					
					v.setTag(true);
					mUserSettings.notificationVibrateEndOfWalk = true;
				}
				
				UserSettings.saveUserSettings(getActivity(), mUserSettings);
			}
		});
		mTableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.abs__action_bar_default_height)));
		
		
		//#3 - Sound
		tableRow = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.table_row, null);
		tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.abs__action_bar_default_height)));
		option = (TextView) tableRow.findViewById(R.id.option);
		option.setVisibility(View.VISIBLE);

		content = (TextView) tableRow.findViewById(R.id.content);
		content.setText("Notification sound");
		
		if(mUserSettings.notificationSoundEndOfWalk) {
			option.setText("Yes");
		} else {
			option.setText("No");
		}
		// The same toggle pattern as the vibrate row, backed by notificationSoundEndOfWalk.
		tableRow.setTag(mUserSettings.notificationSoundEndOfWalk);
		
		tableRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( (Boolean) v.getTag()) {
					TextView optionView = (TextView) v.findViewById(R.id.option);
					optionView.setText("No");
					
					mUserSettings.notificationSoundEndOfWalk = false;
					v.setTag(false);
				} else {
					TextView optionView = (TextView) v.findViewById(R.id.option);
					optionView.setText("Yes");
					
					v.setTag(true);
					mUserSettings.notificationSoundEndOfWalk = true;
				}
				
				// Writes the whole settings object, including the timer and vibrate values held in
				// mUserSettings.
				UserSettings.saveUserSettings(getActivity(), mUserSettings);
			}
		});
		mTableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.abs__action_bar_default_height)));
		
		
	}
	
}
