/*
 * Lets the walker finish a walk by showing the walk header, an elapsed-time row and Yes/No pee and
 * poo toggles for each pet. On confirmation it stores the comments and a submitted flag and hands
 * the walk to EndWalkService. Only the walk id from the intent or saved state is kept as the key.
 * The walk itself is reread from the database in onCreate, in onResume and right before the
 * service starts, so the stored copy is what gets shown and sent. Pet toggles write to the
 * database on every tap, not at submit time.
 */
package com.qualafen.petcheck;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.qualafen.petcheck.api.EndWalkService;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.Pet;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.Constants;
import com.qualafen.petcheck.util.DialogFragmentHelper;
import com.qualafen.petcheck.util.Log;
import com.qualafen.petcheck.util.TimeFormatter;
import com.qualafen.petcheck.util.ViewHolder;
import com.qualafen.petcheck.util.WalkItemUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SubmitWalkActivity extends BaseActivity {

    public static final String WALK = "walk";
    public static final String IS_OFFLINE = "is_offline";
    private Button mSubmitButton;
    private EditText mComments;
    private Walk mWalk;
    private int mWalkId;
    private static final String TAG = SubmitWalkActivity.class.getSimpleName();
    private TableLayout mTableLayout;
    /**
     * Read from the launching intent in both onCreate branches and forwarded unchanged to
     * EndWalkService.
     */
    private Boolean mIsOffline = false;
    /**
     * Created with the activity on the main thread; carries the delayed finish after submission.
     */
    private Handler mHandler = new Handler();
    /**
     * Elapsed milliseconds from the walk's start time to when the table was built; computed once
     * and not refreshed while the screen is open.
     */
    private long mWalkDuration;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_walk);
        dbWrapper = DatabaseWrapper.getInstance(this);

        if (savedInstanceState == null) {
            mWalk = (Walk)getIntent().getSerializableExtra(WALK);
            mIsOffline = getIntent().getBooleanExtra(IS_OFFLINE, false);
        } else {
            mWalk = (Walk)savedInstanceState.getSerializable(WALK);
            mIsOffline = getIntent().getBooleanExtra(IS_OFFLINE, false);
        }
        mWalkId = mWalk.walk_id;
        // Only the id of the passed walk is kept. The full record is reloaded from the database,
        // so the screen works from the stored record rather than the serialized copy.
        mWalk = dbWrapper.getWalk(mWalkId);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setUpTopPage();
        setUpToggleMenu();

        mSubmitButton = (Button)findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitWalk();
            }
        });

        mComments = (EditText)findViewById(R.id.comments);
        // Pressing Enter in the comments field opens the same confirmation as the submit button.
        // Only the key-down event triggers it, so one press opens one dialog, and returning true
        // consumes that event.
        mComments.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.d(TAG, "keyCode: " + keyCode);
                if((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    mComments.clearFocus();
                    submitWalk();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Nothing is stored until the user confirms. Confirm copies the comment text and has_submitted
     * = true into the walk and writes it before starting the service, so the reload in
     * launchEndWalkService picks up both. The dialog shows the comments only when they are
     * non-empty.
     */
    private void submitWalk() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_petcheck)
                .setTitle("Confirm Submit")
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mWalk.walker_comments = mComments.getText().toString();
                        mWalk.has_submitted = true;
                        dbWrapper.insertWalk(mWalk);
                        launchEndWalkService();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        if (!TextUtils.isEmpty(mComments.getText().toString())) {
            builder.setMessage("Your comments:\n\n" + mComments.getText().toString() + "\n");
        }
        builder.show();
    }

    private void launchEndWalkService() {
        Log.d(TAG, "launchEndWalkService");
        Intent serviceIntent = new Intent(this, EndWalkService.class);
        // Reloaded by id right after insertWalk, so the intent carries the stored version of the
        // walk.
        mWalk = dbWrapper.getWalk(mWalkId);
        serviceIntent.putExtra(WALK, mWalk);
        serviceIntent.putExtra(IS_OFFLINE, mIsOffline);
        startService(serviceIntent);
        showProgress("", "Submitting Appointment...");
        // The progress dialog and this screen close after a fixed 2000 ms, whether or not the
        // service has finished; its result is not awaited here.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                finish();
            }
        }, 2000);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the walk each time the screen returns, for example from AddPhotosActivity, so a
        // later submit or camera launch uses the current stored record.
        mWalk = dbWrapper.getWalk(mWalkId);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable(WALK, mWalk);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void setUpTopPage() {
        ViewHolder viewHolder = new ViewHolder(findViewById(R.id.parent_view));
        // Fills the shared walk header layout. The returned progress views are ignored here, so no
        // live timer runs on this screen.
        WalkItemUtils.getPopulatedViewHolder(this, viewHolder, mWalk, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.submit_walk, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the photo screen with the current walk, sliding it up while this screen stays in
        // place.
        if (id == R.id.action_camera) {
            Intent intent = new Intent(this, AddPhotosActivity.class);
            intent.putExtra(WALK, mWalk);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_up, R.anim.no_change);

        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back never submits: the listener passed to the dialog finishes the activity without
        // storing the comments or the submitted flag.
        DialogFragmentHelper.showAlertWithOption(SubmitWalkActivity.this, "Submit Walk?", "You haven't submitted the walk. Are you sure you want to go back?", "Submit", "I'm Sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).show();
    }

    private void setUpToggleMenu() {
        List<Pet> pets = dbWrapper.getPetsForWalk(mWalk);
        // One time row plus three rows (name, pee, poo) per pet
        int rowCount = (pets.size() * 3) + 1;
        mTableLayout = (TableLayout)findViewById(R.id.table_layout);
        // The table height is fixed at rowCount action-bar heights; with 2 pets that is 2*3+1 = 7
        // rows, seven times the bar height. setUpRowsForPet therefore has to keep adding exactly
        // three rows per pet.
        mTableLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(rowCount * getResources().getDimension(R.dimen.abs__action_bar_default_height))));

        mTableLayout.setStretchAllColumns(true);
        TableRow timeRow = (TableRow)getLayoutInflater().inflate(R.layout.table_row, null);
        timeRow.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.abs__action_bar_default_height)));
        TextView contentTextView = (TextView)timeRow.findViewById(R.id.content);
        contentTextView.setText("Time");
        TextView optionTextView = (TextView)timeRow.findViewById(R.id.option);
        optionTextView.setVisibility(View.VISIBLE);
        // The zone only affects display. getMillis is an instant, so the subtraction below does
        // not depend on the zone; for example, a start at 10:00 and a current time of 10:45 give
        // 2,700,000 ms.
        DateTime currentTime = new DateTime().withZone(DateTimeZone.forTimeZone(Constants.DEVICE_TIME_ZONE));
        mWalkDuration = currentTime.getMillis() - mWalk.getStartTime().getMillis();
        optionTextView.setText(TimeFormatter.convertDurationToString(mWalkDuration) );

        mTableLayout.addView(timeRow, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.abs__action_bar_default_height)));
        // Pets are appended below the time row in the order the database returns them.
        for (final Pet pet : pets) {
            setUpRowsForPet(pet);
        }
    }

    /**
     * Adds exactly three rows (name, Pee, Poo), matching the three per pet in the row count.
     */
    private void setUpRowsForPet(final Pet pet) {

        TableRow newRow = (TableRow)getLayoutInflater().inflate(R.layout.table_row, null);
        newRow.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.abs__action_bar_default_height)));
        TextView contentTextView = (TextView)newRow.findViewById(R.id.content);
        contentTextView.setText(pet.name + ":");
        mTableLayout.addView(newRow, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.abs__action_bar_default_height)));


        TableRow newPeeRow = (TableRow)getLayoutInflater().inflate(R.layout.table_row, null);
        newPeeRow.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.abs__action_bar_default_height)));
        TextView contentPeeTextView = (TextView)newPeeRow.findViewById(R.id.content);
        contentPeeTextView.setText("   Pee");
        TextView optionTextView = (TextView)newPeeRow.findViewById(R.id.option);
        optionTextView.setVisibility(View.VISIBLE);
        optionTextView.setText("No");
        // The tag holds the current Yes/No state as a Boolean; the click handler reads and flips
        // the tag rather than parsing the text.
        optionTextView.setTag(false);
        // Counts are reset to 0 on every setup and saved with the poo reset below, so the stored pet
        // matches the rows shown, also after the screen is recreated.
        pet.pee = 0;
        newPeeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView optionTextView = (TextView)v.findViewById(R.id.option);
                // Each tap flips the state and saves the whole pet immediately, so the poo value
                // this captured pet object currently holds is written as well.
                boolean isSelected = (Boolean)optionTextView.getTag();
                if (isSelected) {
                    optionTextView.setText("No");
                    optionTextView.setTag(false);
                    pet.pee = 0;
                    dbWrapper.insertPet(pet);
                } else {
                    optionTextView.setText("Yes");
                    optionTextView.setTag(true);
                    pet.pee = 1;
                    dbWrapper.insertPet(pet);

                }
            }
        });

        mTableLayout.addView(newPeeRow, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.abs__action_bar_default_height)));

        TableRow newPooRow = (TableRow)getLayoutInflater().inflate(R.layout.table_row, null);
        newPooRow.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.abs__action_bar_default_height)));
        TextView contentPooTextView = (TextView)newPooRow.findViewById(R.id.content);
        contentPooTextView.setText("   Poo");
        TextView optionPooTextView = (TextView)newPooRow.findViewById(R.id.option);
        optionPooTextView.setVisibility(View.VISIBLE);
        optionPooTextView.setText("No");
        optionPooTextView.setTag(false);
        pet.poo = 0;
        dbWrapper.insertPet(pet);
        newPooRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView optionPooTextView = (TextView)v.findViewById(R.id.option);
                // Mirrors the pee toggle, storing 0 or 1 in poo.
                boolean isSelected = (Boolean)optionPooTextView.getTag();
                if (isSelected) {
                    optionPooTextView.setText("No");
                    optionPooTextView.setTag(false);
                    pet.poo = 0;
                    dbWrapper.insertPet(pet);
                } else {
                    optionPooTextView.setText("Yes");
                    optionPooTextView.setTag(true);
                    pet.poo = 1;
                    dbWrapper.insertPet(pet);
                }
            }
        });

        mTableLayout.addView(newPooRow, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.abs__action_bar_default_height)));

    }
}
