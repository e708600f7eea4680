/*
 * Stand-in for Google Play Services' LocationServices (not served by any package registry): the
 * fused location API answered by Android's LocationManager.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

	public static final Object API = new Object();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}

	public static class FusedLocationProviderApi {
		/** Asks the best enabled provider for the device's location, to be delivered to the intent. */
		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
			// Here the fastest interval and the expiration are ignored and nothing is returned,
			// unlike Play Services, which gives back a PendingResult.
			LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setPowerRequirement(request.priority == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
					? Criteria.POWER_MEDIUM : Criteria.NO_REQUIREMENT);
			String provider = locationManager.getBestProvider(criteria, true);
			if (provider == null) {
				return;
			}
			if (request.numUpdates == 1) {
				locationManager.requestSingleUpdate(provider, callbackIntent);
			} else {
				locationManager.requestLocationUpdates(provider, request.interval, 0, callbackIntent);
			}
		}
	}
}
