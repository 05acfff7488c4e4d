package com.dalvavan.microserver.modules.location.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dalvavan.microserver.MicroServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's position for the location modules: one subscription to location updates, held while
 * any observer is registered, whose updates go to every observer.
 */
public class LocationEngine {

	private static final String TAG = "LocationEngine";
	private static final long MIN_TIME_MILLIS = 1000;

	public interface IObserver {
		void onPermissionError();

		void onLocationChanged(Location location);

		/**
		 * The location provider went off while observed.
		 */
		void onDisconnected();

		void onConnectionFailed(String message);
	}

	private static LocationEngine sInstance;

	private final List<IObserver> mObservers = new CopyOnWriteArrayList<IObserver>();
	private volatile Location mLastLocation;

	private final LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLastLocation = location;
			for (IObserver observer : mObservers) {
				observer.onLocationChanged(location);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			for (IObserver observer : mObservers) {
				observer.onDisconnected();
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public static synchronized LocationEngine getInstance() {
		if (sInstance == null) {
			sInstance = new LocationEngine();
		}
		return sInstance;
	}

	private LocationEngine() {
	}

	/**
	 * @return the newest known position, or null
	 */
	public Location getLastLocation() {
		Location best = mLastLocation;
		if (hasPermission()) {
			LocationManager lm = getLocationManager();
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		}
		return best;
	}

	/**
	 * Registers an observer of position updates; without the location permission it is told so
	 * and not registered.
	 */
	public synchronized void addObserver(IObserver observer) {
		if (!hasPermission()) {
			observer.onPermissionError();
			return;
		}
		mObservers.add(observer);
		if (mObservers.size() > 1) {
			return;
		}
		LocationManager lm = getLocationManager();
		String provider = lm.getBestProvider(new Criteria(), true);
		if (provider == null) {
			for (IObserver o : mObservers) {
				o.onConnectionFailed("No location provider is enabled");
			}
			mObservers.clear();
			return;
		}
		MicroServer.Logger.d(TAG, "request updates from " + provider);
		lm.requestLocationUpdates(provider, MIN_TIME_MILLIS, 0, mListener, Looper.getMainLooper());
	}

	public synchronized void removeObserver(IObserver observer) {
		if (mObservers.remove(observer) && mObservers.isEmpty()) {
			getLocationManager().removeUpdates(mListener);
		}
	}

	public boolean hasObserver(IObserver observer) {
		return mObservers.contains(observer);
	}

	private static LocationManager getLocationManager() {
		return (LocationManager) MicroServer.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	private static boolean hasPermission() {
		Context context = MicroServer.getInstance().getContext();
		return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
}
