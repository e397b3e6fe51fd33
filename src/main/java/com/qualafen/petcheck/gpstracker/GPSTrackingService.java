/*
 * Foreground service that records GPS fixes for one or more active walks at once, holding them in
 * the static mWalks list. Each start intent adds a walk and refreshes the ongoing notification.
 * The first start also picks the update interval and starts a location provider, which then calls
 * locationCallback on every fix. That callback caches each walk's fix, filtering weak ones, sends
 * any pending cached network calls and raises the end-of-walk alert. Local broadcasts either stop
 * tracking a walk, saving a final fix, or swap a walk for a reconnected copy, and the service
 * stops itself when the last walk is removed.
 */
package com.qualafen.petcheck.gpstracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.qualafen.petcheck.CalendarActivity;
import com.qualafen.petcheck.R;
import com.qualafen.petcheck.api.PetCheckApi;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.PCLocation;
import com.qualafen.petcheck.model.Pet;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.reconnect.ReconnectReceiver;
import com.qualafen.petcheck.reconnect.ReconnectService;
import com.qualafen.petcheck.util.CachedNetworkCalls;
import com.qualafen.petcheck.util.Constants;
import com.qualafen.petcheck.util.Log;
import com.qualafen.petcheck.util.UserSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class GPSTrackingService extends Service
{
	private static final String TAG = GPSTrackingService.class.getSimpleName();
	public static final String NO_PROVIDERS_AVAILABLE_BROADCAST = "com.qualafen.petcheck.gps.NO_PROVIDERS_AVAILABLE_BROADCAST";
	public static final String STOP_SERVICE_RECEIVER = "com.qualafen.petcheck.gps.STOP_GPS_SERVICE";
	public static final String WALK_ID = "walk_id";
	/**
	 * Static, so all instances share it; assigned on every start command and read by the receivers
	 * and callbacks.
	 */
	private static DatabaseWrapper dbWrapper;
	private HashMap<Integer, Boolean> isTryingToReconnect = new HashMap<Integer, Boolean>();
	/**
	 * Walks being tracked; static, so the list outlives a single service instance. Every fix is
	 * applied to each entry, and the notification lists pets from all of them.
	 */
	private static List<Walk> mWalks = new ArrayList<Walk>();
	private LocationUpdates locationUpdates;
	/**
	 * Set once a provider is started, so later start commands only add walks; reset only in
	 * onDestroy.
	 */
	private boolean mIsTracking = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Both receivers go through the local broadcast manager, so only in-process broadcasts
		// reach them; onDestroy unregisters the same pair.
		IntentFilter intentFilter = new IntentFilter(STOP_SERVICE_RECEIVER);
		LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, intentFilter);
		
		IntentFilter  newFilter = new IntentFilter("com.qualafen.petcheck.reconnect.RECONNECT_RECEIVER");
		LocalBroadcastManager.getInstance(this).registerReceiver(reconnectReceiver, newFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		Log.d(TAG, "Service started");

		dbWrapper = DatabaseWrapper.getInstance(getApplicationContext());
		int returnState;
		// A null intent comes from the system recreating a sticky service after it was killed;
		// with no walk to track, the service stops and asks not to be restarted.
		if(intent == null)
		{
			stopSelf();
			returnState = START_NOT_STICKY;
		}
		else
		{
			// A missing extra becomes -1, which is passed to the database as is.
			Walk walk = dbWrapper.getWalk(intent.getIntExtra(WALK_ID, -1));
			mWalks.add(walk);
			
			setUpNotification(walk.walk_id, walk.service_name);
			
			if (!mIsTracking)
			{
				// The first walk sets the interval for every later walk: a service length over 30
				// minutes gives 90 s, otherwise 45 s, so a 60-minute walk yields 90,000 ms.
				if (TimeUnit.MILLISECONDS.toMinutes(walk.getServiceLength().getTime()) > 30)
				{
					mLocationUpdateTime = TimeUnit.SECONDS.toMillis(90);
				}
				else
				{
					mLocationUpdateTime = TimeUnit.SECONDS.toMillis(45);
				}
				
				Log.d(TAG, "update time: " + mLocationUpdateTime);
				setUpLocationUpdates();
			}	
			
			returnState = START_STICKY;
		}

		return returnState;
	}
	
	private void setUpLocationUpdates()
	{
		// Stops any earlier provider first, so a restart does not leave the previous one
		// recording.
		if (locationUpdates != null)
		{
			locationUpdates.stopRecording();
		}
		
		// Prefers the Google Play services client and falls back to the app's own LocationServices
		// when Play services is not available.
		if (servicesConnected())
		{
			locationUpdates = GooglePlayLocationServices.getInstance(getApplicationContext());
		}
		else
		{
			locationUpdates = com.qualafen.petcheck.gpstracker.LocationServices.getInstance(getApplicationContext());
		}
		
		locationUpdates.startRecording(mLocationUpdateTime, locationCallback);
		
		mIsTracking = true;
	}

	/**
	 * True only when Play services reports SUCCESS; any other status, such as missing or outdated,
	 * gives false.
	 */
	private boolean servicesConnected()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		if (resultCode == ConnectionResult.SUCCESS)
		{
			Log.d(TAG, "Google Play Services is Available");
			
		}
		else
		{
			return false;
		}

		return true;
	}
	
	private BroadcastReceiver stopReceiver = new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles the stop request for one walk: records a last fix, then drops the walk from
			// tracking.
			Integer walkId = intent.getIntExtra(WALK_ID, -1);
			
			Walk walk = dbWrapper.getWalk(walkId);
			
			// When no provider has been started yet, one is started here so that a best location
			// can be read.
			if (locationUpdates == null)
			{
				setUpLocationUpdates();
			}
			
			Location location = locationUpdates.getBestLocation();
			
			// The final fix goes straight to the cache, bypassing the accuracy filter and the
			// same-slot check in addLocationToCache.
			if (location != null)
			{
				
				PCLocation pcLocation = new PCLocation(location, walkId, PetCheckApi.timeParse.print(new DateTime()));
				Log.d(TAG, "Final Location: lat: " + pcLocation.getLatitude() + ", lon: " + pcLocation.getLongitude());
				
				PCLocation.saveLocationToCache(GPSTrackingService.this, pcLocation);
			}
			
			// Only a tracked walk changes the list. Once none remain the service stops; otherwise
			// the notification is rebuilt around the first remaining walk.
			if (walk != null && mWalks.contains(walk))
			{
				mWalks.remove(walk);
				
				if (mWalks.size() == 0)
				{
					stopSelf();
				}
				else
				{
					Walk w = mWalks.get(0);
					setUpNotification(w.walk_id, w.service_name);
				}
			}
		}
	};
	
	protected ReconnectReceiver reconnectReceiver = new ReconnectReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The base receiver runs first; then the old walk in the list is replaced by the
			// reconnected one and the notification refreshed.
			super.onReceive(context, intent);
			Log.d(TAG, "Received recconect receiver");
			Walk oldWalk = (Walk) intent.getSerializableExtra("old_walk");
			Walk newWalk = (Walk) intent.getSerializableExtra("new_walk");
			
			mWalks.remove(oldWalk);
			mWalks.add(newWalk);
			
			setUpNotification(newWalk.walk_id, newWalk.service_name);
		}
	};
	
	Handler mHandler = new Handler();
	/**
	 * Starts at the app default and is replaced in onStartCommand before the first provider
	 * starts; it also sizes the same-slot window in addLocationToCache.
	 */
	long mLocationUpdateTime = Constants.LOCATION_UPDATE_TIME;
	
	private LocationUpdateCallback locationCallback = new LocationUpdateCallback()
	{
		
		@Override
		public void LocationUpdated(Location location)
		{
			
			int[] walkIds = new int[mWalks.size()];

			for (int i = 0; i < mWalks.size(); i++)
			{
				Walk walk = mWalks.get(i);
				walkIds[i] = walk.walk_id;
				
				// cached calls
				if (CachedNetworkCalls.hasCachedCalls(GPSTrackingService.this, walk.walk_id))
				{
					
					Log.d(TAG, "About to send cached calls");
					// Pending network calls for this walk are handed to ReconnectService on every
					// fix, so they are retried at the location interval.
					Intent serviceIntent = new Intent(GPSTrackingService.this, ReconnectService.class);
					serviceIntent.putExtra("walk", walk);
					startService(serviceIntent);
				}
				
				// Runs on every fix, but the alert itself fires only once per walk.
				checkIfTimeOver(walk);
				
				// Accuracy is the radius in meters from Location.getAccuracy; a fix under 100 m
				// goes to the cache as is.
				if (location.getAccuracy() < 100)
				{
					PCLocation pcLocation = new PCLocation(location, walk.walk_id, PetCheckApi.timeParse.print(new DateTime()));
					addLocationToCache(pcLocation);
				}
				else
				{
					// get the locations that are cached
					List<PCLocation> locations = PCLocation.getCachedLocations(GPSTrackingService.this, walk.walk_id);
					
					// With nothing cached yet, even an inaccurate fix is kept so the walk has a
					// starting point.
					if (locations.size() == 0)
					{
						PCLocation pcLocation = new PCLocation(location, walk.walk_id, PetCheckApi.timeParse.print(new DateTime()));
						
						addLocationToCache(pcLocation);
					}
					else
					{
						PCLocation pcLocation = new PCLocation(location, walk.walk_id, PetCheckApi.timeParse.print(new DateTime()));
						
						// check to see if the location has shown up twice already
						int count = 0;
						
						// Sorted by PCLocation's own ordering, reversed, so index 0 is taken as
						// the latest.
						Collections.sort(locations, Collections.reverseOrder());
						
						Location locationAndroid;
						PCLocation newLocation;
						
						PCLocation latestLocation = locations.get(0);
						
						// only the two newest cached locations are compared
						for (int j = 0; j < locations.size(); j++)
						{
							PCLocation loc = locations.get(j);
							Log.d(TAG, "loc: " + loc.timeStamp);
							
							// Matches use PCLocation.equals; the loop stops after index 1, so
							// count ends at 0, 1 or 2.
							if (pcLocation.equals(loc))
							{
								if (++count >= 2)
								{
									break;
								}
								
							}
							
							if (j >= 1)
							{
								break;
							}
							
						}
						
						// Example: with cached A, A and a new fix equal to A, count is 2 and the
						// new fix is kept. With cached A, B, count is at most 1, so the latest
						// cached point is saved again instead.
						if (count >= 2)
						{
							addLocationToCache(pcLocation);
						}
						else
						{
							// save the best one
							locationAndroid = new Location("GPS");
							// The copy keeps only latitude, longitude and accuracy, and is stamped
							// with the current time so it fills this interval's slot.
							locationAndroid.setLatitude(latestLocation.getLatitude());
							locationAndroid.setLongitude(latestLocation.getLongitude());
							locationAndroid.setAccuracy(latestLocation.accuracy);
							newLocation = new PCLocation(locationAndroid, walk.walk_id, PetCheckApi.timeParse.print(new DateTime()));
							addLocationToCache(newLocation);
						}
						
					}
				}

			}
		}
		
		@Override
		public void Disconnected()
		{
			// The provider reported a lost connection; tracking restarts by stopping and starting
			// a provider with the current interval.
			setUpLocationUpdates();
		}
	};
	
	Handler handler = new Handler();
	
	private void addLocationToCache(PCLocation location)
	{
		// Two fixes closer in time than the interval minus 20 s count as the same slot: a 90 s
		// interval gives 70,000 ms, a 45 s interval gives 25,000 ms.
		long timeThreshold = mLocationUpdateTime - TimeUnit.SECONDS.toMillis(20);
		boolean added = false;
		// find if has location that is close to the same time interval
		for (PCLocation pcLocation : PCLocation.getCachedLocations(this, location.getWalkId()))
		{
			// Timestamps are stored as strings and parsed back with the same formatter that
			// printed them.
			if (Math.abs(PetCheckApi.timeParse.parseDateTime(pcLocation.timeStamp).getMillis() - PetCheckApi.timeParse.parseDateTime(location.timeStamp).getMillis()) < timeThreshold)
			{
				Log.d(TAG, "Found a time not within our time interval: " + timeThreshold);
				// A smaller accuracy value means a tighter radius, so the new fix replaces the
				// cached one; a worse fix is dropped. Either way only the first matching entry is
				// considered.
				if (location.accuracy < pcLocation.accuracy)
				{
					// replace with the more accurate location
					PCLocation.removeLocationFromCache(this, pcLocation);
					PCLocation.saveLocationToCache(this, location);
				}
				added = true;
				break;
			}
		}
		
		// No cached fix falls within the window, so this location starts a new slot.
		if (!added)
		{
			PCLocation.saveLocationToCache(this, location);
		}
		
	}
	
	private void checkIfTimeOver(Walk walk)
	{
		UserSettings settings = UserSettings.getUserSettings(GPSTrackingService.this);
		
		// The end-of-walk alert depends on the vibrate setting; the sound setting only adds sound
		// to it.
		if (settings.notificationVibrateEndOfWalk)
		{
			long currentInterval = System.currentTimeMillis() - walk.walk_start_time.getMillis();
			
			// Fires once the time since walk_start_time passes the service length;
			// sent_end_notification keeps later fixes from repeating it.
			if (currentInterval > walk.getServiceLength().getTime())
			{
				if (!walk.sent_end_notification)
				{
					String dogName = "";
					List<Pet> pets = dbWrapper.getPetsForWalk(walk);
					
					for (Pet p: pets)
					{
						dogName = dogName + p.name + ", ";
					}
					
					try
					{
						// Drops the trailing comma and space. With no pets the string is empty,
						// substring throws, and the empty name is kept after logging.
						dogName = dogName.substring(0, dogName.length() - 2);
					}
					catch (Exception e)
					{
						Log.d(TAG, "dogName: " + dogName, e);
					}
					
					Intent walkIntent = new Intent(GPSTrackingService.this, CalendarActivity.class);
					walkIntent.putExtra("get_walks", false);
					
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(GPSTrackingService.this);
					stackBuilder.addParentStack(CalendarActivity.class);
					stackBuilder.addNextIntent(walkIntent);
					// Opens CalendarActivity on top of its declared parents; request code 0 with
					// FLAG_UPDATE_CURRENT matches the PendingIntent built for the ongoing
					// notification.
					PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
					
					Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					NotificationCompat.Builder builder = new NotificationCompat.Builder(GPSTrackingService.this)
							.setSmallIcon(R.drawable.ic_noti_dog).setContentInfo(walk.service_name).setContentTitle("Scheduled Time Met")
							.setContentText(dogName).setLights(Color.BLUE, 500, 500).setVibrate(new long[] { 500, 500 }).setAutoCancel(true)
							.setOngoing(false).setContentIntent(pendingIntent);
					
					if (settings.notificationSoundEndOfWalk)
					{
						builder.setSound(alarmSound);
					}
					Notification note = builder.build();
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					// Posted with the walk id as notification id, so each walk gets its own alert.
					mNotificationManager.notify(walk.walk_id, note);
					
					// Reloads the walk, marks it and writes it back, then swaps it into mWalks so
					// the next fix sees the flag set.
					Walk w = dbWrapper.getWalk(walk.walk_id);
					w.sent_end_notification = true;
					dbWrapper.insertWalk(w);
					
					mWalks.set(mWalks.indexOf(w), w);
				}
			}
			
		}
	}
	
	private void setUpNotification(Integer walkId, String serviceName)
	{
		String dogName = "";
		// Collects the pets of every tracked walk, not only the one passed in; serviceName fills
		// the content info.
		for(Walk walk: mWalks)
		{
			List<Pet> pets = dbWrapper.getPetsForWalk(walk);
			
			for (Pet p: pets)
			{
				dogName = dogName + p.name + ", ";
			}
		}

		try
		{
			dogName = dogName.substring(0, dogName.length() - 2);
		}
		catch (Exception e)
		{
			Log.d(TAG, "dogName: " + dogName, e);
		}
		
		Intent walkIntent = new Intent(this, CalendarActivity.class);
		walkIntent.putExtra("get_walks", false);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(CalendarActivity.class);
		stackBuilder.addNextIntent(walkIntent);
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification note = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_noti_dog).setContentInfo(serviceName)
				.setContentTitle(getString(R.string.walk_started))
				.setContentText(dogName)
				.setOngoing(true)
				.setContentIntent(pendingIntent).build();
		
		// A fixed id of 1 means each call replaces the one ongoing notification instead of adding
		// another.
		startForeground(1, note);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Started service only; binding is not supported.
		return null;
	}
	
	@Override
	public void onDestroy()
	{
		Log.d(TAG, "Service stopped");

		// Removes the ongoing notification, stops the provider and unregisters both receivers, so
		// no broadcast or fix reaches a destroyed service.
		stopForeground(true);
		mIsTracking = false;

		if (locationUpdates != null)
		{
			locationUpdates.stopRecording();
		}
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(reconnectReceiver);
	}
}
