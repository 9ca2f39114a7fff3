/*
 * Stand-in for LocationManagerProxy of the AMap location SDK (com.amap.api.location), which is not
 * on Maven Central. It hands on one fix from the platform LocationManager (the last known fix, or
 * else a single update) instead of AMap's network location.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Delivers one location to an AMapLocationListener on the main thread.
 */
public class LocationManagerProxy {

	/** Error code of a failed request: no provider, no permission or no fix. */
	public static final int ERROR_NO_LOCATION = 12;

	private final LocationManager mLocationManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mGpsEnable;
	private AMapLocationListener mListener;
	private Runnable mRequest;

	private final LocationListener mSingleUpdateListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(new AMapLocation(location));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (mListener != null) {
				mListener.onProviderDisabled(provider);
			}
		}
	};

	private LocationManagerProxy(Context context) {
		mLocationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * Asks for one fix; provider, minTime and minDistance are accepted as the SDK takes them. The
	 * lookup runs on the next main-loop turn, so setGpsEnable called right after still applies.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		mListener = listener;
		mRequest = new Runnable() {
			@Override
			public void run() {
				mRequest = null;
				locate();
			}
		};
		mHandler.post(mRequest);
	}

	public void setGpsEnable(boolean enable) {
		mGpsEnable = enable;
	}

	private void locate() {
		try {
			String[] providers = mGpsEnable
					? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
					: new String[] { LocationManager.NETWORK_PROVIDER };
			for (String p : providers) {
				Location last = mLocationManager.getLastKnownLocation(p);
				if (last != null) {
					deliver(new AMapLocation(last));
					return;
				}
			}
			for (String p : providers) {
				if (mLocationManager.isProviderEnabled(p)) {
					mLocationManager.requestSingleUpdate(p, mSingleUpdateListener, Looper.getMainLooper());
					return;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			// The device has no such provider.
			e.printStackTrace();
		}
		deliver(new AMapLocation("lbs", ERROR_NO_LOCATION));
	}

	private void deliver(AMapLocation location) {
		if (mListener != null) {
			mListener.onLocationChanged(location);
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		if (mRequest != null) {
			mHandler.removeCallbacks(mRequest);
			mRequest = null;
		}
		mLocationManager.removeUpdates(mSingleUpdateListener);
		if (mListener == listener) {
			mListener = null;
		}
	}

	public void destory() {
		removeUpdates(mListener);
	}
}
