package it.velvotra.coordinatemobile.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import it.velvotra.coordinatemobile.Application;

/**
 * Component that handles GPS positioning, retrieving and notifying location updates to interested components.
 */
public class PositionManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/** PositionManager instance. */
	private static PositionManager instance = null;

	/** Two minutes time in millis. */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/** The Context. */
	private Context context = null;

	/** The Location provider client. */
	private GoogleApiClient googleApiClient = null;

	/** <code>LocationRequest</code> instance. */
	private LocationRequest locationRequest = null;

	/** Current best location found. */
	private Location currentLocation = null;

	/**
	 * Creates and returns an instance of PositionManager
	 *
	 * @return  PositionManager instance
	 */
	public static synchronized PositionManager getInstance() {
		if (instance == null) {
			instance = new PositionManager();
		}

		return instance;
	}

	/**
	 * Constructor.
	 */
	private PositionManager() {
		this.context = Application.getContext();
        SettingsManager sm =SettingsManager.getInstance();

		// init initial current location at 0, 0
		currentLocation = new Location("initLocation");
		currentLocation.setLatitude(0);
		currentLocation.setLongitude(0);


		// create Google API client
		googleApiClient = new GoogleApiClient.Builder(context)
								.addConnectionCallbacks(this)
								.addOnConnectionFailedListener(this)
								.addApi(LocationServices.API)
								.build();

		// create the LocationRequest object
		locationRequest = new LocationRequest()
                                    .setSmallestDisplacement(0)
                                    .setInterval(sm.getLocationInterval() * 1000)
                                    .setFastestInterval(sm.getLocationInterval() * 1000)
                                    .setMaxWaitTime(sm.getLocationInterval() * 1000)
                                    .setSmallestDisplacement(sm.getLocationMeters())
									.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// connect the client
		googleApiClient.connect();
	}


	/**
	 * Sent by the Location Services when the location changes.
	 *
	 * @param location        The new Location that you can use
	 */
	@Override
	public void onLocationChanged(Location location) {
		// first of all filter out unacceptable updates
		if (isBetterLocation(location, currentLocation)) {
			currentLocation = location;

			// notify the dispatcher about the new location
			notifyLocationUpdate();

			Log.i(PositionManager.class.getSimpleName(), location.toString());
		}
	}

	/**
	 * After a successful connection to the service it activates the location updates.
	 *
	 * @param bundle
	 */
	@Override
	public void onConnected(Bundle bundle) {
		Location l = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

		if (l != null) {
			currentLocation = l;
		}

		startLocationUpdates();
	}

	@Override
	public void onConnectionSuspended(int i) {
		// just try to reconnect
		this.googleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.i(PositionManager.class.getSimpleName(), "GoogleApiClient connection failed!");
	}

	/**
	 * Starts the location updates process.
	 */
	public void startLocationUpdates() {
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
	}

	/**
	 * Stops location updates process to save battery.
	 */
	public void stopLocationUpdates() {
		LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
	}

	/**
	 * Notifies the dispatcher about a new location fix availability.
	 */
	private void notifyLocationUpdate() {
		NotificationManager.getInstance().dispatch(1000, currentLocation);
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * Determines whether one Location reading is better than the current Location fix
	 *
	 * @param location              The new Location that you want to evaluate
	 * @param currentBestLocation   The current Location fix, to which you want to compare the new one
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		// check if there is a current best location
		if (currentBestLocation == null) {
			// a new location is always better than no location
			return true;
		}

		// check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		// if it's significantly newer it must be better
		if (isSignificantlyNewer) {
			return true;
		// if it's significantly older it must be worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 100;

		// check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		// determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}

		return false;
	}

	/**
	 * Updates the <code>LocationRequest</code> settings.
	 */
	public void refreshLocationRequestSettings() {
        SettingsManager sm = SettingsManager.getInstance();
        locationRequest
				.setInterval(sm.getLocationInterval() * 1000)
                .setFastestInterval(sm.getLocationInterval() * 1000)
                .setMaxWaitTime(sm.getLocationInterval() * 1000);

        locationRequest.setSmallestDisplacement(sm.getLocationMeters());

		// start location updates with the new settings; an unconnected client starts them in onConnected
		if (googleApiClient.isConnected()) {
			startLocationUpdates();
		}
	}

	/**
	 * Checks whether two providers are the same
	 *
	 * @param provider1	 The provider name 1
	 * @param provider2  The provider name 2
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}

		return provider1.equals(provider2);
	}

	/**
	 * Checks if GPS is ON.
	 * @return True if ON, false otherwise
	 */
	public Boolean isGpsEnabled() {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
