/*
 * Builds weather gateway request URIs for a place name or for coordinates, and fetches the weather
 * for such a request in Celsius and Fahrenheit into one ContentValues row. The place travels in
 * the URI's location parameter, which fetchWeatherData reads back. The URI itself is stored as
 * source_uri.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.weather;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import dk.cynetia.buch.andersen.glasswidgets.util.weather.WeatherAPI;

import java.util.Locale;

/**
 * The weather panel's requests to the weather gateway of {@link WeatherAPI}. A request is a URI
 * naming the place, so that the weather fetched for it tells which place it is for.
 */
public class WeatherApi {

	private WeatherApi() {
	}

	public static Uri buildLocationNameUri(Context context, int requestOption, String locationName) {
		return Uri.parse(WeatherAPI.getGatewayUrl()).buildUpon().appendPath("wwo-premium-json")
				.appendQueryParameter("location", locationName).build();
	}

	public static Uri buildCoordinatesUri(Context context, int requestOption, double latitude, double longitude) {
		// Locale.ENGLISH keeps a decimal point whatever the device's locale; for example, 10.126
		// and -3.5 become "10.13,-3.50".
		return buildLocationNameUri(context, requestOption, String.format(Locale.ENGLISH, "%.2f,%.2f", latitude, longitude));
	}

	/** The weather for the request's place in both units, as stored for a panel, or null when none is had. */
	public static ContentValues fetchWeatherData(Uri request) {
		String location = request.getQueryParameter("location");
		ContentValues celsius = WeatherAPI.getWeatherData(location, "C");
		// Fahrenheit is fetched only after Celsius succeeds, and a failure of either returns null,
		// so a row is never half filled.
		ContentValues fahrenheit = celsius == null ? null : WeatherAPI.getWeatherData(location, "F");
		if (fahrenheit == null) {
			return null;
		}
		ContentValues values = new ContentValues();
		// The timestamp comes from the Celsius answer.
		values.put("timestamp", celsius.getAsLong("timestamp"));
		values.put("source_uri", request.toString());
		values.put("location_name", location);
		values.put("temperature_c", celsius.getAsString("current_temperature"));
		values.put("temperature_f", fahrenheit.getAsString("current_temperature"));
		values.put("condition_c", celsius.getAsString("current_condition"));
		values.put("condition_f", fahrenheit.getAsString("current_condition"));
		return values;
	}
}
