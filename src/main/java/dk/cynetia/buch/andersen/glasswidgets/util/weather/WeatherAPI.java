/*
 * Fetches weather for a location from an HTTP gateway and decides when cached weather must be
 * refreshed. getWeatherData builds the query URL, reads the whole response with getResponse and
 * hands the JSON to WorldWeatherOnlinePremiumParser. It returns null on any failure.
 * isWeatherDataOld compares a cached "timestamp" against a one-hour limit.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.weather;

import android.content.ContentValues;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;

public class WeatherAPI {

	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	private static final int WEATHER_CACHE_TIMEOUT = 60 * 60 * 1000;
	
	private static final String WEATHER_GATEWAY_URL = "http://weathergw.example";
	
	/**
	 * Used as both the connect timeout and the read timeout, 4,000 ms each.
	 */
	private static final int WEATHER_NETWORK_TIMEOUT = 4 * 1000;
	
	/**
	 * The gateway's address: the system property weather.gateway.url, else the given host.
	 */
	public static String getGatewayUrl() {
		return System.getProperty("weather.gateway.url", WEATHER_GATEWAY_URL);
	}

	public static boolean isWeatherDataOld(ContentValues cachedWeatherData) {
		if(cachedWeatherData == null) {
			return true;
		} else {
			long now = (new Date()).getTime();
			long timestamp = cachedWeatherData.getAsLong("timestamp");
			// The comparison is strictly greater, so data exactly one hour old still counts as
			// fresh.
			return (now - timestamp > WEATHER_CACHE_TIMEOUT);
		}
	}

	public static ContentValues getWeatherData(String location, String temperatureUnit) {
		ContentValues weatherData = null;
		try {
			// Spaces and commas are escaped, so "New York" becomes "New+York"; on
			// UnsupportedEncodingException the raw location is kept.
			location = URLEncoder.encode(location, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If it doesn't work, it doesn't work - not much to do about it
		}
		String queryUrl = getGatewayUrl() + "/wwo-premium-json?location=" + location;
	    try {
	    	URL url = new URL(queryUrl);
	    	URLConnection urlConnection = url.openConnection();
	    	urlConnection.setConnectTimeout(WEATHER_NETWORK_TIMEOUT);
	    	urlConnection.setReadTimeout(WEATHER_NETWORK_TIMEOUT);
	    	String json = getResponse(urlConnection);
	    	weatherData = WorldWeatherOnlinePremiumParser.parseResponse(json, temperatureUnit);
	    } catch (MalformedURLException e) {
	    	Log.e("GlassWidgets", "Invalid URL: " + queryUrl, e);
	    } catch (Exception e) {
	    	Log.e("GlassWidgets", "Fetching weather data failed for URL: " + queryUrl, e);
	    }
	    return weatherData;
	}

	private static String getResponse(URLConnection urlConnection) throws IOException {
		StringBuffer result = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		try {
			// Lines are joined without their line breaks, which JSON does not need.
			for(;;) {
				String inputLine = in.readLine();
				if(inputLine == null) {
					break;
				}
				result.append(inputLine);
			}
		} finally {
			in.close();
		}
		return result.toString();
	}
	
}
