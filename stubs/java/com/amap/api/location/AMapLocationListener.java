/*
 * Stand-in for AMapLocationListener of the AMap location SDK (com.amap.api.location), which is not
 * on Maven Central.
 */
package com.amap.api.location;

import android.location.LocationListener;

/**
 * Receives the fixes of LocationManagerProxy.
 */
public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
