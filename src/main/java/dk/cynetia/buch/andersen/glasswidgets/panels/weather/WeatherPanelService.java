/*
 * Handles weather refresh intents one at a time on IntentService's worker thread. Fixed-location
 * refreshes read the configured place name, and GPS refreshes read the LocationResult from the
 * fused location request. Both paths build a request URI through WeatherApi and meet in
 * refreshWeather, which checks the cached WeatherData to decide whether to fetch, saves the result
 * and asks GlassWidgetsService to redraw the widget. A user-initiated refresh or a URI that
 * differs from the cached source forces a fetch; otherwise data younger than one day is kept.
 * Reverse geocoding turns coordinates into a "locality,region" name, with raw coordinates as
 * fallback.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.weather;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

import dk.cynetia.buch.andersen.glasswidgets.GlassWidgetsService;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider.WeatherConfig;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider.WeatherContract;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider.WeatherData;
import dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class WeatherPanelService extends IntentService {
	public WeatherPanelService() {
		super(WeatherPanelService.class.getName());
	}
	
	/**
	 * Reverse-geocodes at most one address into locality plus region, e.g. Austin in Texas gives
	 * "Austin,Texas" and Aarhus in Denmark gives "Aarhus,DK". Returns null when nothing is found,
	 * when both locality fields or both region and country code are missing, or on any exception;
	 * the GPS path then uses coordinates.
	 */
	private String getAddressForLocation(Location location) {
		Log.d("GlassWidgets", "WeatherPanelService.getAddressForLocation(" + location + ")");
		String addressName = null;
		try {
			// Locale.ENGLISH keeps place names the same whatever the device language, so the
			// resulting name URI does not change with it.
			Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
			List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				if (address == null) {
					Log.d("GlassWidgets", "No address found for: " + location.getLatitude() + ", " + location.getLongitude());
				} else {
					Log.d("GlassWidgets", "Address found: " + address);
					String locality;
					if (address.getLocality() != null) {
						locality = address.getLocality();
					} else if (address.getSubLocality() != null) {
						locality = address.getSubLocality();
					} else {
						Log.w("GlassWidgets", "No city found for address: " + address);
						return null;
					}
					locality = normalizeLocality(locality);
					String stateOrCountry;
					// Only US and Canadian addresses use the state or province; elsewhere the
					// country code is used.
					if (("US".equals(address.getCountryCode()) || "CA".equals(address.getCountryCode())) && address.getAdminArea() != null) {
						stateOrCountry = address.getAdminArea();
					} else if (address.getCountryCode() != null) {
						stateOrCountry = address.getCountryCode();
					} else {
						Log.w("GlassWidgets", "No state or country found for address: " + address);
						return null;
					}
					addressName = locality + "," + stateOrCountry;
				}
			} else {
				Log.d("GlassWidgets", "No address found for: " + location.getLatitude() + ", " + location.getLongitude());
			}
		} catch (IOException e) {
			Log.e("GlassWidgets", "Error refreshing the location for the weather panel", e);
		} catch (Exception e) {
			Log.e("GlassWidgets", "Error refreshing the location for the weather panel", e);
		}
		return addressName;
	}
	
	private String normalizeLocality(String locality) {
		// Only the exact locality "Aarhus C" is shortened to "Aarhus"; every other name passes
		// unchanged.
		if (locality.equals("Aarhus C")) {
			locality = "Aarhus";
		}
		return locality;
	}
	
	private void saveWeatherData(int appWidgetId, ContentValues weatherData) {
		// A failed fetch gives null and nothing is written; if refreshWeather deleted the cache
		// first, the widget is left without data.
		if (weatherData != null) {
			WeatherContract.Data.save(this, appWidgetId, weatherData);
		}
	}
	
	private void refreshWeather(int appWidgetId, boolean userInitiatedAction, Uri targetUri) {
		WeatherData cachedWeatherData = WeatherContract.Data.get(this, appWidgetId);
		
		// hasDifferentUri is false without a cache, so a first run skips the delete. If the cache
		// came from "Aarhus,DK" and GPS now resolves elsewhere, the URIs differ, and the old data
		// is deleted rather than shown for the wrong place.
		if (userInitiatedAction || hasDifferentUri(cachedWeatherData, targetUri)) {
			WeatherContract.Data.delete(this, appWidgetId);
			cachedWeatherData = null;
		}
		
		// Fetches only without usable data or when it is at least a day old. Data saved 3 hours
		// ago for the same URI on an alarm refresh is kept, and no redraw is requested.
		if (cachedWeatherData == null || isCacheStale(cachedWeatherData)) {
			ContentValues weatherData = WeatherApi.fetchWeatherData(targetUri);
			saveWeatherData(appWidgetId, weatherData);
			Log.i("Statistics/Weather", "performed backend weather call");
			
			// The redraw is requested even when the fetch gave null, so the widget can show its
			// no-data placeholders.
			Intent intent = new Intent(this, GlassWidgetsService.class);
			intent.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_REDRAW_WIDGET");
			intent.setData(WidgetIdIntents.createUri(appWidgetId));
			startService(intent);
		} else {
			Log.d("GlassWidgets", "SKIP WEATHER UPDATE (cache not old)");
		}
	}
	
	private void refreshWeatherFixedLocation(Intent intent) {
		int appWidgetId = WidgetIdIntents.getAppWidgetId(intent);
		boolean userInitiatedAction = WidgetIdIntents.isUserInitiated(intent);
		Log.d("GlassWidgets", "WeatherPanelService.onRefreshWeatherFixedLocation" + " - appWidgetId=" + appWidgetId);
		Log.d("GlassWidgets", "WeatherPanelService.onRefreshWeatherFixedLocation" + " - userInitiatedAction=" + userInitiatedAction);
		
		WeatherConfig weatherConfig = WeatherContract.Settings.get(this, appWidgetId);
		
		String location = weatherConfig.location;
		// "GPS" is rejected along with null and empty, so it is never sent as a place name.
		if (location == null || location.isEmpty() || location.equals("GPS")) {
			Log.e("GlassWidgets", "Unable to update weather - No fixed location provided");
			return;
		}
		
		Uri uri = WeatherApi.buildLocationNameUri(this, weatherConfig.requestOption, location);
		refreshWeather(appWidgetId, userInitiatedAction, uri);
	}
	
	private boolean isCacheStale(WeatherData weatherData) {
		// INTERVAL_DAY is 24 hours in milliseconds; data 25 hours old is stale, 23 hours old is
		// fresh, and exactly one day counts as stale.
		return System.currentTimeMillis() - weatherData.timestamp >= AlarmManager.INTERVAL_DAY;
	}
	
	private boolean hasDifferentUri(WeatherData weatherData, Uri targetUri) {
		// Compares the stored source URI string with the new target; a missing cache counts as not
		// different.
		return (weatherData != null && !weatherData.sourceUri.equals(targetUri.toString()));
	}
	
	private void refreshWeatherGps(Intent intent) {
		int appWidgetId = WidgetIdIntents.getAppWidgetId(intent);
		boolean userInitiatedAction = WidgetIdIntents.isUserInitiated(intent);
		Log.d("GlassWidgets", "WeatherPanelService.onRefreshWeatherGps" + " - appWidgetId=" + appWidgetId);
		Log.d("GlassWidgets", "WeatherPanelService.onRefreshWeatherGps" + " - userInitiatedAction=" + userInitiatedAction);
		
		WeatherConfig weatherConfig = WeatherContract.Settings.get(this, appWidgetId);
		
		// An intent without a LocationResult is ignored, so nothing is fetched or redrawn.
		if (LocationResult.hasResult(intent)) {
			LocationResult locations = LocationResult.extractResult(intent);
			// Only the most recent location in the result is used.
			Location location = locations.getLastLocation();
			if (location == null) {
				Log.e("GlassWidgets", "Unable to update weather - No GPS location in the location result provided by the GPS");
				return;
			}
			String locationName = getAddressForLocation(location);
			Uri uri;
			// Falls back to coordinates when geocoding gave no usable name.
			if (locationName == null || locationName.isEmpty()) {
				uri = WeatherApi.buildCoordinatesUri(this, weatherConfig.requestOption, location.getLatitude(), location.getLongitude());
			} else {
				uri = WeatherApi.buildLocationNameUri(this, weatherConfig.requestOption, locationName);
			}
			refreshWeather(appWidgetId, userInitiatedAction, uri);
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		switch (intent.getAction()) {
			case "com.example.glasswidgets.panels.weather.ACTION_REFRESH_WEATHER_FIXED_LOCATION":
				Log.i("Statistics/Weather", "ACTION_REFRESH_WEATHER_FIXED_LOCATION");
				refreshWeatherFixedLocation(intent);
				break;
			case "com.example.glasswidgets.panels.weather.ACTION_REFRESH_WEATHER_GPS":
				Log.i("Statistics/Weather", "ACTION_REFRESH_WEATHER_GPS");
				refreshWeatherGps(intent);
				break;
			default:
				Log.e("GlassWidgets", "WeatherPanelService.onHandleIntent - unknown action: " + intent.getAction());
				break;
		}
	}
}
