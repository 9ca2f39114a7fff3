/*
 * Stand-in for AMapLocation of the AMap location SDK (com.amap.api.location), which is not on
 * Maven Central.
 */
package com.amap.api.location;

import android.location.Location;

/**
 * A location fix together with its error state (error code 0 = a good fix).
 */
public class AMapLocation extends Location {

	private final AMapLocException mException;

	/**
	 * A good fix copied from a platform location.
	 */
	public AMapLocation(Location location) {
		super(location);
		mException = new AMapLocException(0);
	}

	/**
	 * A failed attempt without coordinates.
	 */
	public AMapLocation(String provider, int errorCode) {
		super(provider);
		mException = new AMapLocException(errorCode);
	}

	public AMapLocException getAMapException() {
		return mException;
	}

	/**
	 * Error state of a fix.
	 */
	public static class AMapLocException {
		private final int mErrorCode;

		public AMapLocException(int errorCode) {
			mErrorCode = errorCode;
		}

		public int getErrorCode() {
			return mErrorCode;
		}
	}
}
