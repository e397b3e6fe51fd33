/*
 * Builds a flat list for a fast-scroll ListView, in which a header item comes before each group of
 * customers that share an initial. The constructor sorts the customers and emits a header the
 * first time an initial is seen. The initial is that of the last name, or of the first name when
 * the last name is null or empty. For each header it also records, in mPositions, the header's
 * index for every letter up to that header. getView draws headers and customer rows from mItems,
 * while the SectionIndexer methods translate between the fixed mLetters array and list positions.
 */
package com.qualafen.petcheck.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.qualafen.petcheck.R;
import com.qualafen.petcheck.model.Customer;
import com.qualafen.petcheck.model.Pet;
import com.qualafen.petcheck.util.Item;
import com.qualafen.petcheck.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CustomerSearchAdapter extends BaseAdapter implements SectionIndexer
{
	private static final String TAG = CustomerSearchAdapter.class.getSimpleName();
	
	private static final int mResource = R.layout.customer_list_item;
	private static final int mHeaderResource = R.layout.customer_list_header;
	
	List<Item> mItems = new ArrayList<Item>();
	/**
	 * Maps each letter A to Z to the index in mItems where fast-scrolling to that letter lands. It
	 * is filled entirely in the constructor.
	 */
	HashMap<String, Integer> mPositions = new HashMap<String, Integer>();

	String[] mLetters = new String[]{"A", "B", "C", "D", "E", "F", "G", "H","I","J","K","L","M","N","O","P","Q","R","S","T","U",
			   						 "V","W","X","Y","Z"};
	
	
	private LayoutInflater mInflater;
	private Context mContext;
	
	public CustomerSearchAdapter(Context context, List<Customer> data)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
		
		// Sorts the caller's list in place by Customer's natural order. Each initial gets a single
		// header, placed before the first customer with that initial in the sorted order.
		Collections.sort(data);
		
		ArrayList<String> letters = new ArrayList<String>(Arrays.asList(mLetters));
		
		List<String> headersFound = new ArrayList<String>();
		
		for (Customer customer: data) 
		{
			if (customer.last_name == null || customer.last_name.isEmpty())
			{
				String header;
				header = customer.first_name.substring(0, 1).toUpperCase();
				if (!headersFound.contains(header))
				{
					Item item = new Item();
					item.header = header;
					item.isHeader = true;
					
					headersFound.add(header);
					mItems.add(item);
					
					// Gives this header's index to every letter not yet mapped, up to and
					// including the header letter. For example, a first header "C" at index 0 maps
					// A, B and C to 0, and a later "F" at index 5 maps D, E and F to 5. A header
					// that sorts before "A", such as a digit, maps nothing.
					for (String letter: letters) 
					{
						if (letter.compareTo(header) > 0)
							break;
						
						if (!mPositions.containsKey(letter)) 
							mPositions.put(letter, mItems.size() - 1);
					}
				}
			}
			else
			{
				String header;
				header = customer.last_name.substring(0, 1).toUpperCase();
				if (!headersFound.contains(header))
				{
					Item item = new Item();
					item.header = header;
					item.isHeader = true;
					
					headersFound.add(header);
					mItems.add(item);
					
					for (String letter: letters) 
					{
						if (letter.compareTo(header) > 0)
							break;
						
						if (!mPositions.containsKey(letter)) 
							mPositions.put(letter, mItems.size() - 1);
					}
				}
				
			}
			// Each customer is added after the header check, so its row follows its group's
			// header.
			Item item = new Item();
			item.customer = customer;
			item.isHeader = false;
			
			mItems.add(item);
		}
			
		// add the remaining letters, mapping them to the last position
		for (String letter : letters) 
		{
			// With no customers, mItems is empty and every letter maps to -1.
			if (!mPositions.containsKey(letter)) 
				mPositions.put(letter, mItems.size() - 1);
		}
	}
	
	@Override
	public int getCount() 
	{
		return mItems.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = null;
		
		Item item = mItems.get(position);
		if (item.isHeader) 
		{
			
			// A new view is inflated on each call; convertView is not reused.
			view = mInflater.inflate(R.layout.customer_list_header, null);
			
	        TextView textView = (TextView) view.findViewById(R.id.header_letter);
	        textView.setText(item.header);
			
	        view.setOnClickListener(null);
		}
		else
		{
			view = mInflater.inflate(R.layout.customer_list_item, null);
				
			TextView name = (TextView) view.findViewById(R.id.name);
			
			// Shows "First Last" with the last name in bold, or only the first name in bold when
			// the last name is null. An empty last name takes this first branch.
			if (item.customer.last_name != null)
			{
				// bold the last name
				SpannableString bold = new SpannableString(item.customer.last_name);
				bold.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(), 0);
				
				name.setText(item.customer.first_name);
				name.append(" ");
				name.append(bold);
			}
			else
			{
				SpannableString bold = new SpannableString(item.customer.first_name);
				bold.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(), 0);
				
				name.setText(bold);
			}
			
			ArrayList<Pet> pets = item.customer.pets;
			
			TextView dogName = (TextView) view.findViewById(R.id.dog_names);
			if(pets != null && pets.size() > 0)
			{
				dogName.setVisibility(View.VISIBLE);

				String dogNames = "";
				for (Pet pet : pets) 
				{
					dogNames += pet.name + ", ";
				}

				try 
				{
					// Drops the ", " left after the last pet, so "Rex, Bo, " becomes "Rex, Bo".
					// The pet list is non-empty here, so the string has at least two characters.
					dogNames = dogNames.substring(0, dogNames.length() - 2);
				}
				catch (Exception e) 
				{
					Log.d(TAG, "dogName: " + dogNames, e);
				}


				dogName.setText("Pets: " + dogNames);
			}
			else
			{
				dogName.setVisibility(View.GONE);
			}
			
			TextView address = (TextView) view.findViewById(R.id.address);
			address.setText(item.customer.getFullAddress());
		}
		
		return view;
	}

	@Override
	public Object[] getSections() 
	{
		return mLetters;
	}

	@Override
	public int getPositionForSection(int sectionIndex) 
	{
        
		ArrayList<String> letters = new ArrayList<String>(Arrays.asList(mLetters));
		
		int position;
		
		// An index beyond the 26 letters returns 25 as the position.
		if (sectionIndex >= letters.size())
			position = letters.size()-1;
		else
		{
			String letter = letters.get(sectionIndex);
			
			Log.d(TAG, "getPositionForSection: " + String.valueOf(mPositions.get(letter)));
			
			// Unboxes the entry that the constructor stored for this letter; every letter of
			// mLetters has one.
			position = mPositions.get(letter);
		}
		
		return position;
	}

	@Override
	public int getSectionForPosition(int position) 
	{
		
		int section;
		
		// Position 0 gives section 0 without a lookup.
		if (position != 0)
		{
			// The section is the letter of the header above position. The first item is always a
			// header. A header that is no letter A–Z gives section 0.
			int headerPosition = position;
			while (!mItems.get(headerPosition).isHeader)
			{
				headerPosition--;
			}
			section = Math.max(0, Arrays.asList(mLetters).indexOf(mItems.get(headerPosition).header));
			Log.d(TAG, "getSectionForPosition: " + section);
		}
		else
		{
			section = 0;
		}
		
		return section;
	}
}
