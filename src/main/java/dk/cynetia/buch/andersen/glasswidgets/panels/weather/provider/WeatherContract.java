/*
 * Names the two weather tables as content URIs and wraps ContentRows to read, write and delete a
 * widget's row in each. Settings.get always returns a WeatherConfig, filling defaults column by
 * column, while Data.get returns null when nothing has been fetched, so callers must check for it.
 * deleteAll clears both tables for the widget.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import dk.cynetia.buch.andersen.glasswidgets.utilities.ContentRows;
import dk.cynetia.buch.andersen.glasswidgets.utilities.HotSpotIntents;

/**
 * The weather panels' settings and data in {@link WeatherContentProvider}, by widget id.
 */
public class WeatherContract {

	/**
	 * Both URIs point at WeatherContentProvider's tables; ContentRows appends the widget id to
	 * reach one row.
	 */
	public static final Uri SETTINGS = ContentRows.tableUri(WeatherContentProvider.AUTHORITY, "weather_settings");
	public static final Uri DATA = ContentRows.tableUri(WeatherContentProvider.AUTHORITY, "weather_data");

	private WeatherContract() {
	}

	/** Deletes the panel's settings and data. */
	public static void deleteAll(Context context, int appWidgetId) {
		ContentRows.delete(context, SETTINGS, appWidgetId);
		Data.delete(context, appWidgetId);
	}

	public static class Settings {
		/** The panel's settings; with none stored, the device's position, Celsius and the default interval. */
		public static WeatherConfig get(Context context, int appWidgetId) {
			ContentValues row = ContentRows.load(context, SETTINGS, appWidgetId);
			// Each column falls back on its own: e.g. a row holding only display_unit 1 gives
			// location null (the device's position), Fahrenheit, update frequency 1, request
			// option 0 and the default hot spot.
			return new WeatherConfig(ContentRows.getString(row, "location", null), ContentRows.getInt(row, "display_unit", 0),
					ContentRows.getInt(row, "update_frequency", 1), ContentRows.getInt(row, "request_option", 0),
					ContentRows.getString(row, "click_action", HotSpotIntents.DEFAULT_HOT_SPOT));
		}

		public static void save(Context context, int appWidgetId, ContentValues values) {
			ContentRows.save(context, SETTINGS, appWidgetId, values);
		}
	}

	public static class Data {
		/** The weather last fetched for the panel, or null when there is none. */
		public static WeatherData get(Context context, int appWidgetId) {
			ContentValues row = ContentRows.load(context, DATA, appWidgetId);
			return row == null ? null : new WeatherData(row);
		}

		public static void save(Context context, int appWidgetId, ContentValues values) {
			ContentRows.save(context, DATA, appWidgetId, values);
		}

		public static void delete(Context context, int appWidgetId) {
			ContentRows.delete(context, DATA, appWidgetId);
		}
	}
}
