/*
 * Turns a weather JSON response into a flat ContentValues of display-ready strings. The result
 * holds a "timestamp" of parse time, the current temperature, and the current condition followed
 * by today's min/max range. It also holds a day name, min/max and condition for each of the next
 * three days. It reads data.current_condition[0] and the first four entries of data.weather. A
 * missing key or entry throws JSONException and an unparsable date throws ParseException, so no
 * partial result is returned.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.weather;

import android.content.ContentValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorldWeatherOnlineParser {

	public static final String PROVIDER_NAME = "weather";

	/**
	 * For example, "7" with unit "C" gives "7°C".
	 */
	private static final String CURRENT_TEMPERATURE_FORMAT = "%1$s°%2$s";
	
	/**
	 * For example, min "5", max "12" and unit "C" give "5°/12°C".
	 */
	private static final String MIN_MAX_TEMPERATURE_FORMAT = "%1$s°/%2$s°%3$s";

	private static final SimpleDateFormat FORECAST_DATE_JSON_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Gives the full weekday name in the default locale, such as "Tuesday"; both formats are
	 * static and shared by all calls.
	 */
	private static final SimpleDateFormat FORECAST_DATE_OUTPUT_FORMAT = new SimpleDateFormat("EEEE");
	
	public static ContentValues parseResponse(String json, String temperatureUnit) throws JSONException, ParseException {
	    ContentValues result = new ContentValues();	    
	    JSONObject data = new JSONObject(json).getJSONObject("data");
	    JSONObject currentCondition = data.getJSONArray("current_condition").getJSONObject(0);
	    JSONArray forecasts = data.getJSONArray("weather");
	    JSONObject forecast0 = forecasts.getJSONObject(0);
	    JSONObject forecast1 = forecasts.getJSONObject(1);
	    JSONObject forecast2 = forecasts.getJSONObject(2);
	    JSONObject forecast3 = forecasts.getJSONObject(3);
        
	    result.put("timestamp", new Date().getTime());
	    result.put("current_temperature", getCurrentTemperature(currentCondition, temperatureUnit));
	    // The current condition line carries today's range from weather[0], for example "Sunny
	    // 5°/12°C"; weather[0] is used only here, and the forecast fields start at weather[1].
	    result.put("current_condition", getConditionText(currentCondition) + " " + getMinMaxTemperature(forecast0, temperatureUnit));
	    
	    result.put("forecast_1_day", getWeekDay(forecast1));
	    result.put("forecast_1_temp", getMinMaxTemperature(forecast1, temperatureUnit));
	    result.put("forecast_1_condition", getConditionText(forecast1));
	    
	    result.put("forecast_2_day", getWeekDay(forecast2));
	    result.put("forecast_2_temp", getMinMaxTemperature(forecast2, temperatureUnit));
	    result.put("forecast_2_condition", getConditionText(forecast2));

	    result.put("forecast_3_day", getWeekDay(forecast3));
	    result.put("forecast_3_temp", getMinMaxTemperature(forecast3, temperatureUnit));
	    result.put("forecast_3_condition", getConditionText(forecast3));
	    
	    return result;
	}

	private static String getConditionText(JSONObject weather) throws JSONException {
	    // Takes the "value" text of the first description entry.
	    JSONObject weatherDesc = weather.getJSONArray("weatherDesc").getJSONObject(0);
	    return weatherDesc.getString("value");
	}

	private static String getCurrentTemperature(JSONObject currentCondition, String temperatureUnit)
			throws JSONException {
		String currentTemperature;
		// Only "C" selects the Celsius fields; any other unit reads the Fahrenheit fields but
		// still prints the unit string it was given.
		if (temperatureUnit.equals("C")) {
			currentTemperature = currentCondition.getString("temp_C");
		} else {
			currentTemperature = currentCondition.getString("temp_F");
		}
		return String.format(CURRENT_TEMPERATURE_FORMAT, currentTemperature, temperatureUnit);
	}

	private static String getMinMaxTemperature(JSONObject forecast, String temperatureUnit)
			throws JSONException {
		String lowTemp;
		String highTemp;
		if (temperatureUnit.equals("C")) {
			lowTemp = forecast.getString("tempMinC");
			highTemp = forecast.getString("tempMaxC");
		} else {
			lowTemp = forecast.getString("tempMinF");
			highTemp = forecast.getString("tempMaxF");
		}
		return String.format(MIN_MAX_TEMPERATURE_FORMAT, lowTemp, highTemp, temperatureUnit);
	}

	private static String getWeekDay(JSONObject forecast) throws ParseException, JSONException {
		String dateString = forecast.getString("date");
		Date date = FORECAST_DATE_JSON_FORMAT.parse(dateString);
		return FORECAST_DATE_OUTPUT_FORMAT.format(date);
	}
		
}
