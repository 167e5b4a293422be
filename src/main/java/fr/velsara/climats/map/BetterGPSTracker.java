/*
 * Holds one best-so-far fix, and every GPS or network callback is weighed against it through
 * isBetterLocation. Only winners replace currentLocation, trigger the broadcast and reach the
 * listener. activate and deactivate bracket all registration with the LocationManager, and the
 * active flag makes repeated calls to either do nothing. The availability flags are raised by a
 * received fix and lowered by provider status, disabling, satellite counts or deactivation, so
 * they reflect recent evidence rather than settings alone. The satellite callback is kept in an
 * untyped field because its class depends on the SDK level it was registered under.
 */
package fr.velsara.climats.map;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Location service fed by both the GPS and the network providers, keeping the best location known
 * so far. Activities bind to it (and may also start it, so that it keeps tracking between their
 * bindings). While active, each better location is given to the registered listener and announced
 * by a local broadcast "location_update" (extra "walking"); satellite counts are announced by
 * "gps_status_update" (extras "numSatellites" and "numSatellitesInFix").
 */
public class BetterGPSTracker extends Service implements LocationListener {

	public interface LocationUpdateListener {
		/**
		 * Called when the listener is registered, with the service as context.
		 */
		void onAttach(Context context);
		/**
		 * Runs only for locations that won isBetterLocation, after the broadcast has been sent.
		 */
		void onLocationUpdate(Location location);
	}

	/**
	 * A client bound in the same process casts the IBinder to this class and calls getService to
	 * reach the instance directly.
	 */
	public class GPSTrackerBinder extends Binder {
		public BetterGPSTracker getService() {
			return BetterGPSTracker.this;
		}
	}

	private static final String TAG = "BetterGPSTracker";

	private static final String ACTION_LOCATION_UPDATE = "location_update";
	private static final String ACTION_GPS_STATUS_UPDATE = "gps_status_update";

	/**
	 * Passed to requestLocationUpdates: about one fix per second, and only after a move of at
	 * least one metre.
	 */
	private static final long MIN_TIME_BETWEEN_UPDATES = 1000;	// ms
	private static final float MIN_DISTANCE_BETWEEN_UPDATES = 1;	// m
	/**
	 * A location newer than the current one by more than this always replaces it, and one older
	 * by more than this never does.
	 */
	private static final long SIGNIFICANT_TIME_DELTA = 2 * 60 * 1000;
	/**
	 * A newer location from the same provider may be up to this many metres less accurate and still
	 * replace the current one.
	 */
	private static final float SIGNIFICANT_ACCURACY_LOSS = 200;
	/**
	 * Up to 2.5 m/s (9 km/h) the user is taken to be on foot.
	 */
	private static final float MAX_WALKING_SPEED = 2.5f;

	/**
	 * The same binder is returned on every bind, so all clients share this one service instance.
	 */
	private final IBinder binder = new GPSTrackerBinder();
	private LocationManager locationManager;
	/**
	 * Kept across deactivate, so a later activate skips the last-known lookup.
	 */
	private Location currentLocation;
	private LocationUpdateListener locationUpdateListener;
	/**
	 * Keeps the listener from being registered twice with LocationManager, and keeps updates that
	 * were never requested from being removed.
	 */
	private boolean active = false;
	private boolean gpsAvailable = false;
	private boolean networkAvailable = false;
	/**
	 * A GnssStatus.Callback or a GpsStatus.Listener, depending on the SDK level; null while
	 * nothing is registered.
	 */
	private Object gpsStatusCallback;

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Unregistering here stops LocationManager and the satellite callbacks from calling into a
		// destroyed service.
		deactivate();
		locationUpdateListener = null;
		super.onDestroy();
	}

	// ------------------------ PILOTAGE --------------------- //

	/**
	 * Starts listening to both providers and to the satellite status. Calling it while already
	 * active does nothing. The best last known location becomes the current one if there is none
	 * yet.
	 */
	public void activate() {
		if (active) {
			return;
		}
		active = true;
		if (currentLocation == null) {
			// Seeds a value so getCurrentLocation has something before the first live fix; the
			// result may still be null.
			currentLocation = getBestLastKnownLocation();
		}
		requestLocationUpdates();
		registerGpsStatus();
	}

	/**
	 * Stops listening. The current location is kept.
	 */
	public void deactivate() {
		if (!active) {
			return;
		}
		active = false;
		// One call covers both providers, since the same listener object was registered with each.
		locationManager.removeUpdates(this);
		unregisterGpsStatus();
		// Cleared because no callback can correct these flags while nothing is registered.
		gpsAvailable = false;
		networkAvailable = false;
	}

	/**
	 * Registers again with both providers, so that fresh fixes are asked for. Only while active.
	 */
	public void requestNewLocationUpdates() {
		if (active) {
			// The old registrations are removed first, so both providers are registered afresh
			// from a clean state.
			locationManager.removeUpdates(this);
			requestLocationUpdates();
		}
	}

	/**
	 * The listener replaces any previous one; null removes it.
	 */
	public void setLocationUpdateListener(LocationUpdateListener listener) {
		this.locationUpdateListener = listener;
		if (listener != null) {
			listener.onAttach(this);
		}
	}

	public void removeLocationUpdateListener() {
		this.locationUpdateListener = null;
	}

	/**
	 * The best location known, or null when none has been received or is known by the system.
	 */
	public Location getCurrentLocation() {
		return currentLocation;
	}

	public boolean isGPSEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isNetworkEnabled() {
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * True once the GPS has given a fix, until it is switched off or loses every satellite.
	 */
	public boolean isGPSAvailable() {
		return gpsAvailable;
	}

	/**
	 * True once the network provider has given a location, until it is switched off or reports
	 * itself out of service.
	 */
	public boolean isNetworkAvailable() {
		return networkAvailable;
	}

	// ------------------------ LOCATION MANAGER --------------------- //

	private void requestLocationUpdates() {
		requestLocationUpdates(LocationManager.GPS_PROVIDER);
		requestLocationUpdates(LocationManager.NETWORK_PROVIDER);
	}

	private void requestLocationUpdates(String provider) {
		// A device may lack a provider; a disabled one is still registered, so that it is used as
		// soon as the user switches it on.
		if (!locationManager.getAllProviders().contains(provider)) {
			return;
		}
		try {
			locationManager.requestLocationUpdates(provider, MIN_TIME_BETWEEN_UPDATES, MIN_DISTANCE_BETWEEN_UPDATES, this);
		} catch (SecurityException e) {
			// The error is only logged, so a missing permission for one provider still lets the
			// other register.
			Log.e(TAG, "No permission for the " + provider + " provider", e);
		}
	}

	private Location getBestLastKnownLocation() {
		Location best = null;
		// GPS is checked first, so on equal time and accuracy the GPS fix is kept: the network fix
		// is then neither newer nor more accurate and loses.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (!locationManager.getAllProviders().contains(provider)) {
				continue;
			}
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && isBetterLocation(location, best)) {
					best = location;
				}
			} catch (SecurityException e) {
				// A provider without permission is skipped, and the other one is still read.
				Log.e(TAG, "No permission for the " + provider + " provider", e);
			}
		}
		return best;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Any fix proves that its provider works, so the flag is set even when the fix itself is
		// not kept.
		if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			gpsAvailable = true;
		} else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
			networkAvailable = true;
		}

		if (isBetterLocation(location, currentLocation)) {
			currentLocation = location;

			Intent intent = new Intent(ACTION_LOCATION_UPDATE);
			// walking is false when the fix carries no speed. For example, 1.8 m/s gives true and
			// 3.0 m/s gives false.
			intent.putExtra("walking", location.hasSpeed() && location.getSpeed() <= MAX_WALKING_SPEED);
			// LocalBroadcastManager delivers the intent only to receivers inside this app's
			// process.
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

			if (locationUpdateListener != null) {
				locationUpdateListener.onLocationUpdate(location);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// TEMPORARILY_UNAVAILABLE and OUT_OF_SERVICE both count as unavailable.
		boolean available = status == LocationProvider.AVAILABLE;
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			gpsAvailable = available;
		} else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			networkAvailable = available;
		}
	}

	/**
	 * Nothing to do here: enabling a provider does not mean a position is known, so the flag waits
	 * for the first fix.
	 */
	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			gpsAvailable = false;
		} else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			networkAvailable = false;
		}
	}

	/**
	 * Decides whether a new location should replace the current one: a much newer one always
	 * does, a much older one never; otherwise the more accurate wins, and a newer one that is not
	 * less accurate, or not much less accurate from the same provider, also wins.
	 */
	private boolean isBetterLocation(Location location, Location currentBestLocation) {
		// With nothing to compare against, the first location always wins.
		if (currentBestLocation == null) {
			return true;
		}

		// For example, a fix 150 000 ms newer than the current one exceeds the 120 000 ms delta
		// and wins at once, whatever its accuracy.
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_TIME_DELTA;
		boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_TIME_DELTA;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Accuracy is a radius in metres, so smaller is better. A new 12 m fix against a current
		// 30 m fix gives -18, and the new fix wins.
		float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANT_ACCURACY_LOSS;

		// Compared in a way that tolerates null, so two fixes without a provider count as coming
		// from the same source.
		boolean isFromSameProvider = location.getProvider() == null
				? currentBestLocation.getProvider() == null
				: location.getProvider().equals(currentBestLocation.getProvider());

		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	// ------------------------ SATELLITES --------------------- //

	/**
	 * GnssStatus from Android 7.0; GpsStatus before (it is refused on recent versions).
	 */
	@SuppressWarnings("deprecation")
	private void registerGpsStatus() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				GnssStatus.Callback callback = new GnssStatus.Callback() {
					@Override
					public void onSatelliteStatusChanged(GnssStatus status) {
						// getSatelliteCount includes satellites that are seen but not used;
						// usedInFix picks out the ones that take part in the fix.
						int numSatellites = status.getSatelliteCount();
						int numSatellitesInFix = 0;
						for (int i = 0; i < numSatellites; i++) {
							if (status.usedInFix(i)) {
								numSatellitesInFix++;
							}
						}
						onSatellitesUpdate(numSatellites, numSatellitesInFix);
					}

					@Override
					public void onStopped() {
						gpsAvailable = false;
					}
				};
				// new Handler() binds to the calling thread's looper, which must exist; the
				// callbacks are delivered on that thread.
				locationManager.registerGnssStatusCallback(callback, new Handler());
				// Stored only after registration succeeds, so a SecurityException leaves the field
				// null and unregisterGpsStatus then does nothing.
				gpsStatusCallback = callback;
			} else {
				GpsStatus.Listener listener = new GpsStatus.Listener() {
					@Override
					public void onGpsStatusChanged(int event) {
						if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
							// Passing null makes getGpsStatus allocate a new GpsStatus object on
							// each event.
							GpsStatus status = locationManager.getGpsStatus(null);
							int numSatellites = 0;
							int numSatellitesInFix = 0;
							for (GpsSatellite satellite : status.getSatellites()) {
								numSatellites++;
								if (satellite.usedInFix()) {
									numSatellitesInFix++;
								}
							}
							onSatellitesUpdate(numSatellites, numSatellitesInFix);
						} else if (event == GpsStatus.GPS_EVENT_STOPPED) {
							gpsAvailable = false;
						}
					}
				};
				locationManager.addGpsStatusListener(listener);
				gpsStatusCallback = listener;
			}
		} catch (SecurityException e) {
			Log.e(TAG, "No permission for the GPS status", e);
		}
	}

	@SuppressWarnings("deprecation")
	private void unregisterGpsStatus() {
		if (gpsStatusCallback == null) {
			return;
		}
		// The same SDK test as at registration selects the cast, so it always matches the type of
		// the stored object.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gpsStatusCallback);
		} else {
			locationManager.removeGpsStatusListener((GpsStatus.Listener) gpsStatusCallback);
		}
		gpsStatusCallback = null;
	}

	private void onSatellitesUpdate(int numSatellites, int numSatellitesInFix) {
		// Without any satellite in the fix the GPS gives no position.
		if (numSatellitesInFix == 0) {
			// Satellite counts only ever lower this flag; only a later GPS fix raises it again.
			gpsAvailable = false;
		}
		Intent intent = new Intent(ACTION_GPS_STATUS_UPDATE);
		intent.putExtra("numSatellites", numSatellites);
		intent.putExtra("numSatellitesInFix", numSatellitesInFix);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
