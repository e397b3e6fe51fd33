/*
 * Shows a fast-scrollable list of customers handed in by the host. setCustomers and
 * setOnItemClickListener must be called before onCreateView, because the list and listener are
 * read only while the view is built and later calls do not reach the existing ListView.
 */
package com.qualafen.petcheck.fragment.customersearch;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.qualafen.petcheck.R;
import com.qualafen.petcheck.adapter.CustomerSearchAdapter;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.Customer;

import java.util.ArrayList;

public class CustomerSearchFragment extends SherlockFragment {
	View mView;
	ArrayList<Customer> mCustomers = new ArrayList<Customer>();
	CustomerSearchAdapter mAdapter;
	ListView mListView;
	DatabaseWrapper dbWrapper;
	AdapterView.OnItemClickListener mItemClickListener;
	
    public void setCustomers(ArrayList<Customer> customers)
    {
    	mCustomers = customers;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_customer_search, null);
		// The application context is used for the database and the adapter, so neither holds on to
		// the activity.
		dbWrapper = DatabaseWrapper.getInstance(getActivity().getApplicationContext());
		
		mListView = (ListView)mView.findViewById(R.id.customer_list);
		mAdapter = new CustomerSearchAdapter(getActivity().getApplicationContext(), mCustomers);
		mListView.setAdapter(mAdapter);
        mListView.setFastScrollEnabled(true);
		// setFastScrollAlwaysVisible exists only from Honeycomb on, so older devices get a
		// fast-scroll thumb that hides when idle.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mListView.setFastScrollAlwaysVisible(true);
		}
		// Null when no listener was set beforehand, leaving rows without a click action.
		mListView.setOnItemClickListener(mItemClickListener);
		
		return mView;
	}
	
	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener)
	{
		mItemClickListener = listener;
	}
}
