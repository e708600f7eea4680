/*
 * Reads, writes and deletes one date settings row per widget id through ContentRows; delete drops
 * that widget's row.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.date.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import dk.cynetia.buch.andersen.glasswidgets.utilities.ContentRows;
import dk.cynetia.buch.andersen.glasswidgets.utilities.HotSpotIntents;

/**
 * The date panels' settings in {@link DatePanelContentProvider}, by widget id.
 */
public class DatePanelStore {

	/**
	 * Table of date settings rows, keyed by widget id.
	 */
	public static final Uri SETTINGS = ContentRows.tableUri("dk.example.glasswidgets.date", "date_panel_settings");

	private DatePanelStore() {
	}

	public static void delete(Context context, int appWidgetId) {
		ContentRows.delete(context, SETTINGS, appWidgetId);
	}

	public static class DatePanelSettingsDao {
		/** The panel's settings; with none stored, the date in full. */
		public static DatePanelSettings load(Context context, int appWidgetId) {
			ContentValues row = ContentRows.load(context, SETTINGS, appWidgetId);
			// abbreviate_date is an int column, with non-zero meaning true, and defaults to 0. A
			// missing intent gives the default hot spot.
			return new DatePanelSettings(ContentRows.getInt(row, "abbreviate_date", 0) != 0,
					ContentRows.getString(row, "intent", HotSpotIntents.DEFAULT_HOT_SPOT));
		}

		public static void save(Context context, int appWidgetId, ContentValues values) {
			ContentRows.save(context, SETTINGS, appWidgetId, values);
		}
	}
}
