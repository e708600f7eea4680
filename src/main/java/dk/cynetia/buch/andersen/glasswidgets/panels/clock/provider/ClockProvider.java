/*
 * Stores the clock panels' settings rows by widget id through ContentRows, and reads the device's
 * next-alarm text for panels that show it.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.clock.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import dk.cynetia.buch.andersen.glasswidgets.utilities.ContentRows;
import dk.cynetia.buch.andersen.glasswidgets.utilities.HotSpotIntents;

/**
 * The clock panels' settings in {@link ClockPanelContentProvider}, by widget id.
 */
public class ClockProvider {

	/**
	 * Table of clock settings rows, one per widget id.
	 */
	public static final Uri SETTINGS = ContentRows.tableUri("dk.example.glasswidgets.clock", "clock_panel_settings");

	/**
	 * Text size used when a widget has no text_size stored.
	 */
	public static final int DEFAULT_TEXT_SIZE = 48;

	private ClockProvider() {
	}

	/** The text of the device's next alarm, or "" when none is set. */
	@SuppressWarnings("deprecation")
	public static String getAlarmText(Context context) {
		// NEXT_ALARM_FORMATTED is deprecated in Settings.System, hence the suppression. It can be
		// unset, in which case it reads as null.
		String alarm = Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
		return alarm == null ? "" : alarm;
	}

	public static void delete(Context context, int appWidgetId) {
		ContentRows.delete(context, SETTINGS, appWidgetId);
	}

	public static class ClockSettingsLoader {
		/** The panel's settings; with none stored, the date shown, no alarm, the device's zone. */
		public static ClockSettings load(Context context, int appWidgetId) {
			ContentValues row = ContentRows.load(context, SETTINGS, appWidgetId);
			// The booleans are stored as ints, with any non-zero value meaning true. A missing
			// text_size gives DEFAULT_TEXT_SIZE and a missing intent gives the default hot spot.
			return new ClockSettings(ContentRows.getInt(row, "show_date", 1) != 0, ContentRows.getInt(row, "show_alarm", 0) != 0,
					ContentRows.getInt(row, "text_size", DEFAULT_TEXT_SIZE), ContentRows.getString(row, "timezone", null),
					ContentRows.getString(row, "intent", HotSpotIntents.DEFAULT_HOT_SPOT));
		}

		public static void save(Context context, int appWidgetId, ContentValues values) {
			ContentRows.save(context, SETTINGS, appWidgetId, values);
		}
	}
}
