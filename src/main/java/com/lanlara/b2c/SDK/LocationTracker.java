package com.lanlara.b2c.SDK;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lanlara.b2c.Capture.CaptureActivity.location.LocationItem;

import java.util.ArrayList;

/**
 * ---------------------------------------- 
 * -------- Location Manager Class --------
 * ----------------------------------------
 * 
 * The Location Manager Class groups all the required functions to operate the Location Service such as initializing the service, starting and stoping the service and returning the location info.
 */
public class LocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
	// used for logging messages
	private static final String TAG = "LocationManager";
	// instance of google play services client
	private GoogleApiClient mGoogleApiClient;
	// check to see google play services is available
	private boolean mIsGooglePlayServicesAvailable;
	// instance of the activity that is using the location service
	private Activity mActivity;
	// instance of list used to store location items
	private ArrayList<LocationItem> mLocationItems = new ArrayList<LocationItem>();
	// instance of location request required to request location updates
	private LocationRequest mLocationRequest;
	// location update interval in seconds
	private double mLocationUpdateInterval;
	// location update distance in meters
	private double mLocationUpdateDistance;
	// instance of location changed listener
	private LocationChangedListener mLocationChangedListener;
	// instance of location manager listener
	private LocationManagerListener mListener;
	// store the last know location
	private Location mLastLocation;
	// check for if connected to the location service
	private boolean mConnected = false;
	// last google play services error code
	private int mLastErrorCode;
	// last google play services error message
	private String mLastErrorMessage;

	// create a listener that listens to location update events
	public static interface LocationChangedListener {
		// method called when location has changed in the location service
		public void onLocationChanged(Location location);
	}

	/*
	 * A call back for LocationTracker clients
	 */
	public static interface LocationManagerListener {
		public void onConnected();
		public void onGooglePlayServicesError(int errorCode);
	}

	/**
	 * Interval is in seconds and distance is in meters. Play services availability is checked
	 * here, once.
	 */
	public LocationTracker(Activity activity, LocationManagerListener listener, double updateInterval, double distance) {
		this.mActivity = activity;
		this.mListener = listener;
		this.mLocationUpdateDistance = distance;
		this.mLocationUpdateInterval = updateInterval;
		// check if the google play services is available
		this.mIsGooglePlayServicesAvailable = isGooglePlayServicesAvailable();
		if (mIsGooglePlayServicesAvailable) {
			mGoogleApiClient = new GoogleApiClient.Builder(activity).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		} else {
			// The client stays null in this case, so start() does nothing and
			// startRecordingLocations cannot request updates. The listener must not be null,
			// because it is called from inside the constructor.
			this.mListener.onGooglePlayServicesError(mLastErrorCode);
		}
	}

	/**
	 * This constructor skips the availability check. Interval and distance stay 0.0, so every fix
	 * gets recorded and updates are requested with a zero interval.
	 */
	public LocationTracker(Context context, LocationManagerListener listener) {
		this.mListener = listener;

		mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
	}

	/*
	 * @see
	 * com.google.android.gms.location.LocationListener#onLocationChanged(android
	 * .location.Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Fixes that arrive after stop(), a suspension or a failed connection are dropped.
		if (mConnected && location != null) {
			updateLocation(location);
		}
	}

	/**
	 * Check if the location service is available
	 * @return true if location is available
	 */
	public boolean locationAvailable() {
		// Stays true after stop(), because mLastLocation is never cleared.
		return this.mLastLocation != null;
	}

	/**
	 * @return the last know location of the device
	 */
	public Location getLocation() {
		return this.mLastLocation;
	}

	/**
	 * Start the location service 
	 */
	public void start() {
		// check if the google api client has been created
		if (mGoogleApiClient != null) {
			// connect to google api client
			mGoogleApiClient.connect();
		}
	}

	/**
	 * Stop the location service 
	 */
	public void stop() {
		// if already connected and google api client not null
		if (mConnected && mGoogleApiClient != null) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			// Re-recording the same point measures 0 m, so it only adds an item when the distance
			// threshold is zero or negative.
			if (mLastLocation != null) {
				updateLocation(mLastLocation);
			}
		}
		// Cleared even when never connected, so onLocationChanged ignores any late updates.
		mConnected = false;
		// disconnect from google api client
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
	}

	/*
	 * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
	 * #onConnected(android.os.Bundle)
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		mConnected = true;
		// mListener must not be null, because it is called on every successful connection.
		mListener.onConnected();
	}

	/*
	 * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
	 * #onConnectionSuspended(int)
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		// Only the flag changes here. Nothing in this class reconnects.
		mConnected = false;
	}

	/*
	 * @see
	 * com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
	 * #onConnectionFailed(com.google.android.gms.common.ConnectionResult)
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		mConnected = false;
	}

	/*
	 * Stops recording locations. It removes the location listener
	 */
	public void stopRecordingLocations() {
		if (mGoogleApiClient != null) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			if (mLastLocation != null) {
				updateLocation(mLastLocation);
			}
		}
	}

	/* Get's the list of saved location items */
	public ArrayList<LocationItem> getLocationItems() {
		// Returns the live list, not a copy. startRecordingLocations clears it.
		return this.mLocationItems;
	}

	/***
	 * Check if the device has google play services available or not
	 * 
	 * @return true if google play services is available
	 */
	private boolean isGooglePlayServicesAvailable() {
		// Needs mActivity, so only the Activity constructor can call this.
		mLastErrorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
		if (mLastErrorCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			// remember the error description
			mLastErrorMessage = GooglePlayServicesUtil.getErrorString(mLastErrorCode);
			return false;
		}
	}

	/**
	 * This method will be called when ever there is a change in the location.
	 * This method saves the location in the list
	 * 
	 * @param location
	 */
	private void updateLocation(Location location) {
		if (location == null) {
			// The substitute fix at 0,0 is recorded like a real one.
			location = new Location("locationFail");
			location.setLatitude(0.0);
			location.setLongitude(0.0);
		}
		LocationItem item = new LocationItem();
		item.latitude = location.getLatitude();
		item.longitude = location.getLongitude();

		boolean isLocationChanged = false;

		if (mLastLocation != null) {
			float[] results = new float[1];
			// Distance is measured from the previous fix received, not from the last recorded
			// item. With a 10 m threshold, steps of 6 m each are never recorded.
			Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), location.getLatitude(), location.getLongitude(), results);
			/*
			 * Update the last Location if new location is more than defined
			 * application location change
			 */
			if (results[0] >= mLocationUpdateDistance)
				isLocationChanged = true;
		} else {
			/*
			 * If the location is changed for the first time, add it to the
			 * stack if last updated location is empty
			 */
			isLocationChanged = true;
		}

		if (isLocationChanged) {
			mLocationItems.add(item);
			if (mLocationChangedListener != null) {
				mLocationChangedListener.onLocationChanged(location);
			}
		}
		// Updated on every call, even when the point is not recorded.
		mLastLocation = location;
	}

	/**
	 * Starts recording the locations
	 */
	public void startRecordingLocations(LocationChangedListener listener) {
		// set the location listener to the referenced listener
		mLocationChangedListener = listener;
		// Re-seeding with the last fix only adds an item when the distance threshold is zero or
		// negative.
		mLocationItems.clear();
		if (mLastLocation != null) {
			updateLocation(mLastLocation);
		}

		// Converts seconds to milliseconds, truncating any fraction. For example, 2.5 gives 2500.
		// Setting the fastest interval to the same value keeps updates from arriving more often.
		int intervalBasedOnProfiles = (int) (mLocationUpdateInterval * 1000);
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(intervalBasedOnProfiles);
		mLocationRequest.setFastestInterval(intervalBasedOnProfiles);
		// set the minimum displacement at which client should be notified of
		// updates, in meters
		mLocationRequest.setSmallestDisplacement((float) mLocationUpdateDistance);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Requires a connected client, so call this only after onConnected.
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
	}
}
