/*
 * Renders each pet of a walk as a table. getView inflates a layout, and setUpInfo fills its
 * TableLayout with a header row holding the photo and name. Label and value rows follow for
 * feeding, medicine, collar, vet details and notes. Every row goes through addRow, which also
 * appends a thin divider. The photo is loaded asynchronously by the shared ImageLoader; if loading
 * fails, the pet is marked "no_photo" and saved through DatabaseWrapper, so later renders show the
 * placeholder. Tapping the vet address opens a maps search, and tapping the phone asks before
 * starting a call.
 */
package com.qualafen.petcheck.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qualafen.petcheck.BaseActivity;
import com.qualafen.petcheck.R;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.imagedownloader.ImageDownloaderUtils;
import com.qualafen.petcheck.model.Pet;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.DialogFragmentHelper;
import com.qualafen.petcheck.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

// * DogListAdapter class *** creates all the dog rows in Walk Detail Screen ***
public class DogListAdapter extends BaseAdapter 
{
	/**
	 * Static, so every adapter instance shares the one ImageLoader singleton.
	 */
	private static ImageLoader mImageLoader = ImageLoader.getInstance();
	
	private Context mContext;
	private LayoutInflater mInflater;
	private int mResource = R.layout.dog_list_item;
	private ArrayList<Pet> mPets = new ArrayList<Pet>();

	/**
	 * Height in pixels, taken from the action bar height dimension and applied to every row added
	 * through addRow.
	 */
	private int mRowHeight;

	private Walk mWalk;

	public DogListAdapter(Context context, Walk walk, List<Pet> pets) {
		mWalk = walk;
		// Copies the given pets, so later changes to the caller's list do not reach the adapter.
		mPets = new ArrayList<Pet>(pets);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mRowHeight = (int) mContext.getResources().getDimension(R.dimen.abs__action_bar_default_height);
	}

	@Override
	public int getCount() 
	{
		return mPets.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mPets.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Builds a fresh view and table on every call; convertView is ignored.
		View dogView = mInflater.inflate(mResource, null);

		Pet pet = mPets.get(position);

		TableLayout mTableLayout = (TableLayout) dogView.findViewById(R.id.table_layout);	
		
		setUpInfo(pet, mTableLayout);
		
		return dogView;
	}
	
	private View.OnClickListener startGoogleMaps = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// start google maps with the vet address shown in the tapped row, without its indent
			String google = "http://maps.google.co.in/maps?q=";
			// Uri.encode escapes the spaces, commas and other characters in the address so that it
			// fits in the q parameter.
			String url = google + Uri.encode(((TextView) v.findViewById(R.id.content)).getText().toString().trim());
			Intent gmaps = new Intent(Intent.ACTION_VIEW,Uri.parse(url));

			mContext.startActivity(gmaps);
		}
	};
	
	private void setUpInfo(final Pet pet, TableLayout mTableLayout)
	{
		int count = 3;
		if(pet != null)
		{
			TableRow mTableRow = (TableRow) mInflater.inflate(R.layout.table_row, null);
			mTableRow.setBackgroundColor(mContext.getResources().getColor(R.color.blue_compliment));
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,100,mContext.getResources().getDisplayMetrics());
			mTableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, height));
					
			CircleImageView image = (CircleImageView) mTableRow.findViewById(R.id.walk_image);
			image.setVisibility(View.VISIBLE);
			
			// A photo value of "no_photo" shows the bundled placeholder without any network
			// request.
			if(pet.photo.equals("no_photo"))
			{
				image.setImageResource(R.drawable.dog_image_placeholder);
			}
			else
			{
				mImageLoader.displayImage(pet.getPhotoURL(), image, ImageDownloaderUtils.getDisplayImageOptions(), new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					// * loading failed
					@Override
					public void onLoadingFailed(String imageUri, View view,	FailReason failReason) 
					{
						// Marking the pet photoless and saving it makes the next getView for this
						// pet take the placeholder branch.
						pet.photo = "no_photo";
						DatabaseWrapper.getInstance(mContext).insertPet(pet);
						// Removes the pet and adds it back at the same index, so its position in
						// mPets does not change.
						int index = mPets.indexOf(pet);
						mPets.remove(pet);
						mPets.add(index, pet);
					}

					// * succeeds
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
					{

					}


					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
			}
			
			//Pet's name
			TextView name = (TextView) mTableRow.findViewById(R.id.content);
			name.setText(pet.name + ":");
			name.setTypeface(null, Typeface.BOLD);
			name.setTextColor(mContext.getResources().getColor(R.color.white));
			
			TextView tv = (TextView) mTableRow.findViewById(R.id.option);
			tv.setVisibility(View.VISIBLE);
			// The header row's option cell is shown but blank.
			tv.setText("");

			addRow(mTableRow, mTableLayout);
			
			// * add custom fields(feeding, medical, collar, vet info) and customer notes
			
			// Feeding
			if (pet.feeding_instructions != null && !pet.feeding_instructions.isEmpty()) 
			{
				// Each of feeding, medicine and collar gets a row only when its text is non-null
				// and non-empty.
				addTableRow("Feeding", pet.feeding_instructions, mTableLayout);
				count +=2;
			}

			// Medical
			if (pet.medicine_info != null && !pet.medicine_info.isEmpty()) 
			{
				addTableRow("Medicine Info", pet.medicine_info, mTableLayout);
				count +=2;
			}

			// Collar info
			if (pet.collar_info != null && !pet.collar_info.isEmpty()) 
			{
				addTableRow("Collar Info", pet.collar_info, mTableLayout);
				count +=2;
			}
			
			// Vet Info
			if ((pet.vet_address != null && !pet.vet_address.isEmpty()) 
					|| (pet.vet_phone != null && !pet.vet_phone.isEmpty())
					|| (pet.vet_name != null && !pet.vet_name.isEmpty())
				) 
			{				
				// This heading row appears when at least one of vet name, address or phone is
				// non-empty. Each part that is present follows on its own row, indented by three
				// spaces.
				addTableRow("Vet Info:", "", mTableLayout);
				count++;
				if (pet.vet_name != null && !pet.vet_name.isEmpty()) 
				{
					addTableRow("   " + pet.vet_name, "", mTableLayout);
					count++;
				}
				if (pet.vet_address != null && !pet.vet_address.isEmpty()) 
				{
					// Only the address row opens maps when tapped.
					addTableRow(("   " + pet.vet_address), "", mTableLayout, startGoogleMaps);
					count++;
				}
				if (pet.vet_phone != null && !pet.vet_phone.isEmpty()) 
				{
					// Tapping the phone row asks for confirmation in a dialog. The cast in the
					// handler requires mContext to be a BaseActivity.
					addTableRow(("   " + pet.vet_phone), "", mTableLayout, new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							// show an alert to call
							DialogFragmentHelper.showAlertFragmentOption((BaseActivity)mContext, "", "Call " + pet.vet_phone + "?", 
									"No", "Call", new DialogInterface.OnClickListener() 
									{
								// Runs only when the user picks "Call". ACTION_CALL dials straight
								// away and needs the CALL_PHONE permission.
								public void onClick(DialogInterface dialog, int which) 
								{
									Intent intent = new Intent(Intent.ACTION_CALL);
									intent.setData(Uri.parse("tel:" + pet.vet_phone));
									mContext.startActivity(intent);
								}
							});
						}
					});
					count++;

				}
			}

			// Stretching and shrinking all columns spreads label and value across the width and
			// lets long text wrap instead of overflowing.
			mTableLayout.setLayoutParams(new AbsListView.LayoutParams( AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			mTableLayout.setStretchAllColumns(true);
			mTableLayout.setShrinkAllColumns(true);


			// pet notes
			if (pet.notes!= null && !pet.notes.isEmpty()) 
			{
				// A notes row is added in both branches, reading "None" when the notes are null or
				// empty, so every pet's table ends with it.
				addTableRow("Pet notes: ", pet.notes, mTableLayout);						
			} 
			else 
			{
				addTableRow("Pet notes: ", "None", mTableLayout);	
			}
		}
	}

	/**
	 * Same as the three-argument overload, but it also sets the listener on the whole row so the
	 * row can be tapped.
	 */
	private void addTableRow(String content, String optionText, TableLayout mTableLayout, View.OnClickListener listener) 
	{
		TableRow mTableRow = (TableRow) mInflater.inflate(R.layout.table_row, null);
		mTableRow.setLayoutParams(new TableLayout.LayoutParams( TableLayout.LayoutParams.FILL_PARENT, mRowHeight));
		mTableRow.setOnClickListener(listener);

		TextView tv = (TextView) mTableRow.findViewById(R.id.content);
		tv.setText(content);

		tv = (TextView) mTableRow.findViewById(R.id.option);
		tv.setVisibility(View.VISIBLE);
		tv.setText(optionText);

		addRow(mTableRow, mTableLayout);
	}	

	private void addTableRow(String content, String optionText, TableLayout mTableLayout) 
	{
		TableRow mTableRow = (TableRow) mInflater.inflate(R.layout.table_row, null);
		mTableRow.setLayoutParams(new TableLayout.LayoutParams( TableLayout.LayoutParams.FILL_PARENT, mRowHeight));

		TextView tv = (TextView) mTableRow.findViewById(R.id.content);
		tv.setText(content);

		tv = (TextView) mTableRow.findViewById(R.id.option);
		tv.setVisibility(View.VISIBLE);
		tv.setText(optionText);

		addRow(mTableRow, mTableLayout);

	}
	
	private void addRow(TableRow mTableRow, TableLayout mTableLayout)
	{
		// Passing params to addView replaces any layout params set on the row earlier, so each row
		// gets mRowHeight.
		mTableLayout.addView(mTableRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.FILL_PARENT, mRowHeight));

		// A 1-pixel dark grey view follows every row as a divider, so rows and dividers alternate
		// in the table.
		View v = new View(mContext);								
		v.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
		v.setBackgroundColor(Color.rgb(51, 51, 51));
		mTableLayout.addView(v);
	}

}
