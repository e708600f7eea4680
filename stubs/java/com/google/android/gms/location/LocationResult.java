/*
 * Stand-in for Google Play Services' LocationResult (not served by any package registry): the
 * location that Android's LocationManager delivered to a PendingIntent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public class LocationResult {

	private final Location location;

	private LocationResult(Location location) {
		this.location = location;
	}

	public static boolean hasResult(Intent intent) {
		// This checks for LocationManager's location extra, whereas Play Services checks for its
		// own location-result extra.
		return intent != null && intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED);
	}

	public static LocationResult extractResult(Intent intent) {
		return hasResult(intent) ? new LocationResult((Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED)) : null;
	}

	public Location getLastLocation() {
		return location;
	}
}
