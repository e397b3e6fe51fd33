/*
 * Builds a table of a walk's customer details, loaded from the local database by walk id, with
 * rows that open a map search or a phone call. onCreateView restores the id from saved state when
 * there is one and fetches the walk. setUpInfo then adds rows in a fixed order through addTableRow
 * and addRow, and each row is followed by a one-pixel divider. Times, duration and walker comments
 * appear only for completed walks, and alarm code and key info only when they are non-empty. The
 * three note rows fall back to "None".
 */
package com.qualafen.petcheck.fragment.walkdetail;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.qualafen.petcheck.BaseActivity;
import com.qualafen.petcheck.R;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.DialogFragmentHelper;
import com.qualafen.petcheck.util.TimeFormatter;
import com.qualafen.petcheck.util.WalkItemUtils;

public class CustomerFragment extends SherlockFragment {

    private static final String TAG = CustomerFragment.class.getSimpleName();
    private DatabaseWrapper dbWrapper;
    /**
     * Id of the walk to show. setWalkId sets it before the view is first created, and
     * onSaveInstanceState keeps it across recreation.
     */
    private Integer mWalkId;
    private Walk mWalk;
    private View mView;
    private TableLayout mTableLayout;
    /**
     * Holds only the most recently added divider, because each addRow call replaces it.
     */
    View mDivider;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("walk_id", mWalkId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_customer, null);

        // Without saved state, mWalkId must already hold the value passed to setWalkId.
        if (savedInstanceState != null) {
            mWalkId = savedInstanceState.getInt("walk_id", -1);
        }

        dbWrapper = DatabaseWrapper.getInstance(getActivity().getApplicationContext());
        // Only the id is saved. The walk itself is loaded again from the database each time the
        // view is created.
        mWalk = dbWrapper.getWalk(mWalkId);

        mTableLayout = (TableLayout) mView.findViewById(R.id.table_layout);
        setUpInfo();

        return mView;
    }

    public void setWalkId(Integer walkId) {
        mWalkId = walkId;
    }

    /**
     * Adds info for the customer
     */
    private void setUpInfo() {
        int height;

        // The address row is built here rather than through addTableRow. It shows a map icon and
        // the address in the content view, with no option value, and a tap opens a map search.
        TableRow row = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.table_row, null);

        height = (int) getResources().getDimension(R.dimen.abs__action_bar_default_height);
        row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, height));

        ImageView icon = (ImageView) row.findViewById(R.id.row_icon);
        icon.setImageResource(R.drawable.ic_menu_mapmode);
        icon.setVisibility(View.VISIBLE);

        String customerAddress = getCustomerAddress(mWalk);

        TextView tv = (TextView) row.findViewById(R.id.content);
        tv.setText(customerAddress);

        row.setOnClickListener(startGoogleMaps);

        addRow(row);

        // Customer
        String customer = mWalk.customer_first_name + " " + mWalk.customer_last_name;

        addTableRow("Owner", customer);

        int rows = 3;
        // walk_status must be non-null here. For completed walks, the start and end times are
        // formatted with the shared DATE_FORMATTER and lower-cased.
        if (mWalk.walk_status.equals("completed")) {
            rows += 3;

            String timeStart = WalkItemUtils.DATE_FORMATTER.print(
                    mWalk.walk_start_time).toLowerCase();
            if (timeStart.startsWith("0")) {
                timeStart = timeStart.substring(1);
                timeStart = "12" + timeStart;
            }
            addTableRow("Start Time", timeStart);

            String timeEnd = WalkItemUtils.DATE_FORMATTER.print(
                    mWalk.walk_end_time).toLowerCase();
            if (timeEnd.startsWith("0")) {
                timeEnd = timeEnd.substring(1);
                timeEnd = "12" + timeEnd;
            }
            addTableRow("End Time", timeEnd);
            // Duration is end minus start in milliseconds. For example, a walk from 3:00 to 3:45
            // passes 2,700,000 to TimeFormatter.
            addTableRow("Duration", TimeFormatter.convertDurationToString(
                    (mWalk.walk_end_time.getMillis() - mWalk.walk_start_time.getMillis())));

            addTableRow("Walker Comments:", mWalk.walker_comments);
        }

        // Optional rows are added only when their value is non-null and non-empty, so no blank
        // rows appear.
        if (mWalk.house_alarm_code != null && !mWalk.house_alarm_code.isEmpty()) {
            addTableRow("Alarm code", mWalk.house_alarm_code);
            rows++;
        }
        if (mWalk.key_info != null && !mWalk.key_info.isEmpty()) {
            addTableRow("Key info", mWalk.key_info);
            rows++;
        }

        // Tapping the phone row first asks for confirmation. Only the Call button fires an
        // ACTION_CALL intent for the customer's number.
        addTableRow("Phone", mWalk.customer_phone, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragmentHelper.showAlertFragmentOption(
                        ((BaseActivity) getActivity()),
                        "",
                        "Call " + mWalk.customer_phone + "?",
                        "No",
                        "Call",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_CALL,
                                        Uri.parse("tel:" + mWalk.customer_phone));
                                startActivity(intent);
                            }
                        }
                );
            }
        });

        // The three note rows are always present and show "None" when the value is null or empty.
        if (mWalk.licensee_comments != null && !mWalk.licensee_comments.isEmpty()) {
            addTableRow("Appointment Notes: ", mWalk.licensee_comments);
            rows += 2;
        } else {
            addTableRow("Appointment Notes: ", "None");
            rows++;
        }

        if (mWalk.customer_comments != null && !mWalk.customer_comments.isEmpty()) {
            addTableRow("Customer Comments: ", mWalk.customer_comments);
            rows += 2;
        } else {
            addTableRow("Customer Comments: ", "None");
            rows++;
        }

        if (mWalk.customer_notes != null && !mWalk.customer_notes.isEmpty()) {
            addTableRow("Customer Notes: ", mWalk.customer_notes);
            rows += 2;
        } else {
            addTableRow("Customer Notes: ", "None");
            rows++;
        }

        // Stretching and shrinking all columns lets the table fill the width while long values are
        // fitted within it.
        mTableLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        mTableLayout.setStretchAllColumns(true);
        mTableLayout.setShrinkAllColumns(true);
    }

    /**
     * Joins the address parts into two lines, skipping any part that is null or empty; each
     * included part brings its own separator. For example, "12 Elm St", "Apt 4", "Springfield",
     * "IL" and "62701" give "12 Elm St, Apt 4", a newline, then "Springfield, IL 62701". An empty
     * street with a second line gives text that starts with ", ".
     */
    private String getCustomerAddress(Walk walk) {
        String customerAddress = "";
        if (walk.customer_address != null && !walk.customer_address.isEmpty()) {
            customerAddress = walk.customer_address;
        }

        if (walk.customer_address2 != null && !walk.customer_address2.isEmpty()) {
            customerAddress += ", " + walk.customer_address2;
        }

        if (walk.customer_city != null && !walk.customer_city.isEmpty()) {
            customerAddress += "\n" + walk.customer_city;
        }

        if (walk.customer_state != null && !walk.customer_state.isEmpty()) {
            customerAddress += ", " + walk.customer_state;
        }

        if (walk.customer_zip != null && !walk.customer_zip.isEmpty()) {
            customerAddress += " " + walk.customer_zip;
        }
        return customerAddress;
    }

    private void addTableRow(String content, String option) {
        addTableRow(content, option, null);
    }

    /**
     * Adds a label/value row. The label goes in the content view and the value in the option view,
     * which is made visible here. The listener is attached only when one is given, so rows from
     * the two-argument overload don't respond to taps.
     */
    private void addTableRow(String content, String option, View.OnClickListener listener) {
        TableRow row = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.table_row, null);

        int height = (int) getResources().getDimension(R.dimen.abs__action_bar_default_height);
        row.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, height));

        if (listener != null) {
            row.setOnClickListener(listener);
        }

        TextView tv = (TextView) row.findViewById(R.id.content);
        tv.setText(content);

        tv = (TextView) row.findViewById(R.id.option);
        tv.setVisibility(View.VISIBLE);
        tv.setText(option);

        addRow(row);
    }

    /**
     * Appends the row at the action bar's default height, then a one-pixel dark grey divider, so
     * every row added through here gets its own divider.
     */
    private void addRow(TableRow row) {
        mTableLayout.addView(row, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(
                        R.dimen.abs__action_bar_default_height)));

        mDivider = new View(getActivity());
        mDivider.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
        mDivider.setBackgroundColor(Color.rgb(51, 51, 51));

        mTableLayout.addView(mDivider);
    }

    private View.OnClickListener startGoogleMaps = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds a maps search URL from the walk's URL-encoded full address and opens it with
            // ACTION_VIEW. It uses getFullAddress, not the text shown in the row.
            String geoUri = "http://maps.google.co.in/maps?q=" + Uri.encode(mWalk.getFullAddress());
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
            getActivity().startActivity(i);
        }
    };
}
