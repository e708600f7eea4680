/*
 * Wraps a weather_data row and reads its columns on demand; only the timestamp and the source URI
 * are pulled out at construction.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider;

import android.content.ContentValues;

/**
 * The weather last fetched for a weather panel, in both units.
 */
public class WeatherData {
	public final long timestamp;
	/** The request that the weather answers, as WeatherApi built it. */
	public final String sourceUri;
	private final ContentValues values;

	public WeatherData(ContentValues values) {
		this.values = values;
		Long time = values.getAsLong("timestamp");
		// A row without a timestamp gives 0 instead of failing when the null Long is unboxed.
		this.timestamp = time == null ? 0 : time;
		this.sourceUri = values.getAsString("source_uri");
	}

	public String getLocationName() {
		return values.getAsString("location_name");
	}

	/** The current temperature in the unit, 0 for Celsius and 1 for Fahrenheit. */
	public String getTemperature(int displayUnit) {
		// Any unit other than 1, such as 0 or an unexpected 2, reads the Celsius column.
		return values.getAsString(displayUnit == 1 ? "temperature_f" : "temperature_c");
	}

	/** The condition with today's range in the unit, 0 for Celsius and 1 for Fahrenheit. */
	public String getCondition(int displayUnit) {
		return values.getAsString(displayUnit == 1 ? "condition_f" : "condition_c");
	}
}
