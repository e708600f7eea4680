/*
 * Declares the weather database schema for DatabaseProvider: a settings table and a fetched-data
 * table, each keyed by widget id in _id so ContentRows can address one row per widget.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider;

import dk.database.DatabaseProvider;

/**
 * {@link android.content.ContentProvider} for the settings of each weather panel and the weather
 * last fetched for it, one row per widget id.
 */
public class WeatherContentProvider extends DatabaseProvider {

	public static final String AUTHORITY = "dk.example.glasswidgets.weather";

	@Override
	protected void configure() {
		setAuthority(AUTHORITY);
		setDatabaseName("weather.db");
		setDatabaseVersion(1);

		addTable("weather_settings")
				.addColumn("_id", "INTEGER PRIMARY KEY")
				.addColumn("location", "TEXT")
				.addColumn("display_unit", "INTEGER")
				.addColumn("update_frequency", "INTEGER")
				.addColumn("request_option", "INTEGER")
				.addColumn("click_action", "TEXT");

		// Temperature and condition are kept once per unit, as text, so WeatherData can pick the
		// column for the display unit without converting.
		addTable("weather_data")
				.addColumn("_id", "INTEGER PRIMARY KEY")
				.addColumn("timestamp", "INTEGER")
				.addColumn("source_uri", "TEXT")
				.addColumn("location_name", "TEXT")
				.addColumn("temperature_c", "TEXT")
				.addColumn("temperature_f", "TEXT")
				.addColumn("condition_c", "TEXT")
				.addColumn("condition_f", "TEXT");
	}
}
