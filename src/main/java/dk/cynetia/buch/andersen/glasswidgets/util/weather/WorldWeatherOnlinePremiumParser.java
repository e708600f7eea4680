/*
 * Turns a JSON weather response into a flat ContentValues record of display strings. parseResponse
 * takes the current condition and the first four entries of data.weather, then passes each JSON
 * object to the private helpers. Those helpers read either the Celsius or the Fahrenheit fields
 * and format them with the unit. A missing key or a too-short array throws JSONException, and a
 * bad date throws ParseException, so no partial record is returned.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.weather;

import android.content.ContentValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorldWeatherOnlinePremiumParser {

	public final static String PROVIDER_NAME = "wwo-premium-json";

	private static final String CURRENT_TEMPERATURE_FORMAT = "%1$s°%2$s";
	/**
	 * With min 10, max 18 and unit "C" this yields "10°/18°C", with the unit printed once, after
	 * the max.
	 */
	private static final String MIN_MAX_TEMPERATURE_FORMAT = "%1$s°/%2$s°%3$s";

	/**
	 * Both formatters use the default locale, so the weekday name follows the device language.
	 */
	private static final SimpleDateFormat FORECAST_DATE_JSON_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static final SimpleDateFormat FORECAST_DATE_OUTPUT_FORMAT = new SimpleDateFormat(
			"EEEE");

	public static ContentValues parseResponse(final String response,
			String temperatureUnit) throws JSONException, ParseException {

		JSONObject jsonObject = new JSONObject(response);

		JSONObject jsonData = jsonObject.getJSONObject("data");
		JSONObject currentCondition = jsonData.getJSONArray("current_condition").getJSONObject(0);
		JSONArray weather = jsonData.getJSONArray("weather");
		// Index 0 is treated as today and indexes 1 to 3 become forecasts 1 to 3, so fewer than
		// four entries throw.
		JSONObject todayWeather = weather.getJSONObject(0);
		JSONObject forecastW1 = weather.getJSONObject(1);
		JSONObject forecastW2 = weather.getJSONObject(2);
		JSONObject forecastW3 = weather.getJSONObject(3);
		
		ContentValues values = new ContentValues();
		// Stores the parse time in milliseconds since the epoch, not a time taken from the
		// response.
		values.put("timestamp", new Date().getTime());
		values.put("current_temperature", getCurrentTemperature(currentCondition, temperatureUnit));
		// Combines the current description with today's range, such as "Sunny 10°/18°C".
		values.put("current_condition", getCurrentConditionText(currentCondition) + " " + getMinMaxTemperature(todayWeather, temperatureUnit));
		values.put("forecast_1_day", getWeekDay(forecastW1));
		values.put("forecast_1_temp", getMinMaxTemperature(forecastW1, temperatureUnit));
		values.put("forecast_1_condition", getConditionText(forecastW1));
		values.put("forecast_2_day", getWeekDay(forecastW2));
		values.put("forecast_2_temp", getMinMaxTemperature(forecastW2, temperatureUnit));
		values.put("forecast_2_condition", getConditionText(forecastW2));		
		values.put("forecast_3_day", getWeekDay(forecastW3));
		values.put("forecast_3_temp", getMinMaxTemperature(forecastW3, temperatureUnit));
		values.put("forecast_3_condition", getConditionText(forecastW3));
		
		return values;
	}

	private static String getCurrentConditionText(JSONObject currentWeather) throws JSONException {
		return currentWeather.getJSONArray("weatherDesc").getJSONObject(0).getString("value");
	}
	
	private static String getConditionText(JSONObject forecast) throws JSONException {
		// Uses the description of the first hourly entry as the day's condition.
		return forecast.getJSONArray("hourly").getJSONObject(0).getJSONArray("weatherDesc").getJSONObject(0).getString("value");
	}
	
	private static String getCurrentTemperature(JSONObject currentCondition,
			String temperatureUnit) throws JSONException {
		String temp;
		// Any unit other than "C" reads the Fahrenheit field but still prints the given unit
		// string, so "F" with temp_F "68" gives "68°F".
		if (temperatureUnit.equals("C")) {
			temp = currentCondition.getString("temp_C");
		} else {
			temp = currentCondition.getString("temp_F");
		}
		return String.format(CURRENT_TEMPERATURE_FORMAT, temp, temperatureUnit);
	}
	
	private static String getMinMaxTemperature(JSONObject forecast,
			String temperatureUnit) throws JSONException {
		String minTemp, maxTemp;
		
		if (temperatureUnit.equals("C")) {
			minTemp = forecast.getString("mintempC");
			maxTemp = forecast.getString("maxtempC");
		} else {
			minTemp = forecast.getString("mintempF");
			maxTemp = forecast.getString("maxtempF");
		}

		return String.format(MIN_MAX_TEMPERATURE_FORMAT, minTemp, maxTemp, temperatureUnit);
	}
	
	private static String getWeekDay(JSONObject forecast) throws ParseException, JSONException {
		String dateString = forecast.getString("date");
		// The yyyy-MM-dd date field is parsed and then printed as the full weekday name, such as
		// Monday.
		Date date = FORECAST_DATE_JSON_FORMAT.parse(dateString);
		return FORECAST_DATE_OUTPUT_FORMAT.format(date);
	}
	
}
