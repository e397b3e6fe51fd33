/*
 * Loads customers from the API into the database and shows them in a CustomerSearchFragment that
 * is rebuilt on each onResumeFragments. Tapping a customer starts a QR check tagged override.
 * customerResultsReceiver stores a fetched list and shows it at once only while mIsFragmentSafe is
 * true. Otherwise the next resume reads the list from the database.
 */
package com.qualafen.petcheck;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.qualafen.petcheck.api.PetCheckApi;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.api.action.AbstractAction;
import com.qualafen.petcheck.fragment.customersearch.CustomerSearchFragment;
import com.qualafen.petcheck.model.Customer;
import com.qualafen.petcheck.util.DialogFragmentHelper;
import com.qualafen.petcheck.util.Item;
import com.qualafen.petcheck.util.Log;

import java.util.ArrayList;

/**
 * Lists customers for a QR-code check. The API is queried on first creation, and again on a
 * recreation while nothing is cached yet, while the list shown on resume comes from the local
 * database.
 */
public class CustomerSearchActivity extends BaseActivity {
    private static final String TAG = CustomerSearchActivity.class.getSimpleName();
    CustomerSearchFragment mCustomerFragment;
    /**
     * True between onResumeFragments and onPause, the span in which the receiver may commit a
     * fragment transaction.
     */
    private Boolean mIsFragmentSafe = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_search);

        // On a fresh start, or when a recreation finds no customers cached (the first fetch went to
        // the screen that was destroyed). Otherwise the customers come from the database in
        // onResumeFragments.
        if (savedInstanceState == null || dbWrapper.getCustomers().isEmpty()) {
            showProgress("", "Loading...");
            PetCheckApi.getCustomers(this, customerResultsReceiver);
        }

        getSupportActionBar().setTitle("Customer Search");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    private void setUpFragments(ArrayList<Customer> customers) {


        // A new fragment replaces the content each time, so it shows exactly the list passed in,
        // with nothing merged from before.
        mCustomerFragment = new CustomerSearchFragment();
        mCustomerFragment.setCustomers(customers);
        mCustomerFragment.setOnItemClickListener(selectCustomer);

        getSupportFragmentManager().beginTransaction().replace(R.id.content, mCustomerFragment).commit();

    }

    @Override
    public void onPause(){
        super.onPause();
        mIsFragmentSafe=false;
    }


    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // Each resume rebuilds the list from the database, which is how a fetch that finished
        // while paused becomes visible.
        setUpFragments( new ArrayList<>( dbWrapper.getCustomers() ));
        mIsFragmentSafe = true;
    }



    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        getSupportMenuInflater().inflate(R.menu.customer_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The back stack is popped first. If the customer list is then the fragment in the content
        // frame, its title is restored.
        super.onBackPressed();

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content);
        if (f.getClass().equals(CustomerSearchFragment.class)) {
            getSupportActionBar().setTitle("Customer Search");
        }
    }

    private ResultReceiver customerResultsReceiver = new ResultReceiver(new Handler()) {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // The progress dialog is hidden for every result code, including codes that none of
            // the branches handle.
            hideProgress();
            Log.d(TAG, "resultCode: " + resultCode);
            if (resultCode == AbstractAction.STATUS_SUCCESS) {
                PetCheckApiResponse<ArrayList<Customer>> response = (PetCheckApiResponse<ArrayList<Customer>>)
                                    resultData.getSerializable("EXTRA_RESPONSE");

                if (response.hasError()) {
                    DialogFragmentHelper.showAlertFragment(CustomerSearchActivity.this, "Error", "Failed to get customers");
                } else {
                    // The database is written even when the fragment cannot be updated, so
                    // onResumeFragments can show the customers later.
                    dbWrapper.insertBulkCustomers(response.getData());
                    if (mIsFragmentSafe) {
                        setUpFragments(response.getData());
                    }

                }
            }

            if (AbstractAction.STATUS_FAILURE == resultCode) {
                DialogFragmentHelper.showAlertFragment(CustomerSearchActivity.this, "Error", "Failed to get customers");
            }

            if (AbstractAction.STATUS_TIMEOUT == resultCode) {
                // The timeout text is taken from the result bundle rather than from a fixed
                // string.
                String message = resultData.getString("EXTRA_TIMEOUT_MESSAGE");

                DialogFragmentHelper.showAlertFragment(CustomerSearchActivity.this, "Network Issues", message);
            }
        }
    };

    public AdapterView.OnItemClickListener selectCustomer = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Each row is an Item, and the QR check uses the qr_code of its customer with the
            // override tag.
            Item it = (Item) parent.getItemAtPosition(position);

            Log.d(TAG, "QrCode: " + it.customer.qr_code);
            checkQrCodeWithTag(it.customer.qr_code, "override");

        }
    };
}
