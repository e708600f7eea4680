package dk.cynetia.buch.andersen.glasswidgets.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Location registrations are service PendingIntents keyed by appWidgetId, so each widget has its
 * own.
 */
public class LocationUtility {
	
	private static final long UPDATE_INTERVAL = 0; // ask for update as often as possible
	private static final float UPDATE_DISTANCE = 1000; // only ask for location updates if moved more than 1000 meters

	/**
	 * Registers the intent for location updates from the best
	 * enabled provider with coarse accuracy.
	 */
	public static void requestLocationUpdates(Context context, Intent intent, int appWidgetId) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		
		PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// remove any previous registration of this pending intent before requesting again
		locationManager.removeUpdates(pendingIntent);
		
		// enabledOnly=true returns null when no matching provider is enabled. The previous
		// registration has already been removed by then.
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null) {
			Log.d("GlassWidgets", "Requested location updates for intent "+intent.getAction() + " ["+appWidgetId+"]");
			locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE, pendingIntent);
		} else {
			Log.d("GlassWidgets", "Unable to find location provider. Could not request location updates. "
					+" ["+appWidgetId+"]");
		}
	}
	
	public static void cancelLocationUpdates(Context context, Intent intent, int appWidgetId) {
		// Removes updates only if this widget registered them with the same intent and id.
		PendingIntent pi = PendingIntent.getService(context, appWidgetId, intent, PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			Log.d("GlassWidgets", "Canceled location updates for intent "+intent.getAction() + " ["+appWidgetId+"]");
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(pi);
		}
	}

	/**
	 * Does a reverse geocoder lookup to find the location address.
	 * Falls back to the formatted GPS coordinates if no usable address is found.
	 */
	public static String getAddressForLocation(Context context, Location location) {
		String address;
		
		try {
			// Locale.ENGLISH keeps place names in English whatever the device locale.
			Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
			List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address foundAddress = addresses.get(0);
				if (foundAddress != null 
						&& foundAddress.getCountryCode() != null
						&& foundAddress.getLocality() != null) {
					
					// US and Canada results use "locality, admin area" when an admin area is
					// present. Everything else uses "locality, country code".
					if ((foundAddress.getCountryCode().equals("US")
							|| foundAddress.getCountryCode().equals("CA"))
							&& foundAddress.getAdminArea() != null) {
						address = foundAddress.getLocality() + ", " + foundAddress.getAdminArea();
					} else {
						address = foundAddress.getLocality() + ", " + foundAddress.getCountryCode();
					}
				} else {
					address = getGPSCoordinatesFormattedForWorldWeatherOnline(location);
				}
			} else {
				address = getGPSCoordinatesFormattedForWorldWeatherOnline(location);
			}
		} catch (IOException e) {
			Log.e("GlassWidgets", "Error refreshing the location", e);
			address = getGPSCoordinatesFormattedForWorldWeatherOnline(location);
		} catch (Exception e) {
			Log.e("GlassWidgets", "Error refreshing the location", e);
			address = getGPSCoordinatesFormattedForWorldWeatherOnline(location);
		}
		
		return address;
	}
	
	/**
	 * @return gps coordinates in decimal format as 
	 * used by the World Weather Online service,
	 * rounded to at most 2 decimals and formatted with the English locale.
	 */
	private static String getGPSCoordinatesFormattedForWorldWeatherOnline(Location location) {
		// The English locale forces '.' as the decimal separator, so the comma between latitude
		// and longitude stays unambiguous. For example, 55.676098, 12.568337 gives "55.68,12.57".
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
		nf.setMaximumFractionDigits(2);
		
		return nf.format(location.getLatitude())+","+nf.format(location.getLongitude());
	}

}
