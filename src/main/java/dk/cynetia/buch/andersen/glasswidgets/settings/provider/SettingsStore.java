/*
 * Gives one accessor object per settings table, each loading a widget's row through ContentRows
 * and turning it into a value object. Panel and colour loads always return an object, filling
 * defaults per column, while the hot-spot load returns null when the widget has no row, so callers
 * must handle that case. Only panel settings can be saved here, and deleteSettings removes the
 * widget's row from all three tables.
 */
package dk.cynetia.buch.andersen.glasswidgets.settings.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.utilities.ContentRows;

/**
 * Reads and writes the settings of a panels widget in {@link SettingsProvider}, by widget id.
 */
public final class SettingsStore {

	public static final PanelSettings panelSettings = new PanelSettings();
	public static final ColorSettings colorSettings = new ColorSettings();
	public static final HotSpotSettingsDao hotSpotSettings = new HotSpotSettingsDao();

	private static final Uri PANELS = ContentRows.tableUri(SettingsProvider.AUTHORITY, "panel_settings");
	private static final Uri COLORS = ContentRows.tableUri(SettingsProvider.AUTHORITY, "color_settings");
	private static final Uri HOT_SPOTS = ContentRows.tableUri(SettingsProvider.AUTHORITY, "hot_spot_settings");

	private SettingsStore() {
	}

	/** Deletes every setting of the widget. */
	public static void deleteSettings(Context context, int appWidgetId) {
		// Runs a delete on each table whether or not that table holds a row for the widget.
		for (Uri table : new Uri[] {PANELS, COLORS, HOT_SPOTS}) {
			ContentRows.delete(context, table, appWidgetId);
		}
	}

	public static class PanelSettings {
		/** The widget's panel layout; with none stored, one row without panels. */
		public PanelConfig load(Context context, int appWidgetId) {
			ContentValues row = ContentRows.load(context, PANELS, appWidgetId);
			// With no stored row every slot is null, so getPanels returns an empty list and every
			// row is GONE.
			return new PanelConfig(ContentRows.getInt(row, "rows", 1),
					ContentRows.getString(row, "top_panel_left", null), ContentRows.getString(row, "top_panel_right", null),
					ContentRows.getString(row, "center_panel_left", null), ContentRows.getString(row, "center_panel_right", null),
					ContentRows.getString(row, "bottom_panel_left", null), ContentRows.getString(row, "bottom_panel_right", null));
		}

		public void save(Context context, int appWidgetId, ContentValues values) {
			ContentRows.save(context, PANELS, appWidgetId, values);
		}
	}

	public static class ColorSettings {
		/** The widget's colours; a colour not stored is the default one. */
		public WidgetStyle load(Context context, int appWidgetId) {
			ContentValues row = ContentRows.load(context, COLORS, appWidgetId);
			// The default colours are read from resources on every load, even when the row holds
			// all three.
			return new WidgetStyle(
					ContentRows.getInt(row, "text_color", context.getResources().getColor(R.color.default_text_color)),
					ContentRows.getInt(row, "background_color", context.getResources().getColor(R.color.default_background_color)),
					ContentRows.getInt(row, "divider_color", context.getResources().getColor(R.color.default_divider_color)));
		}
	}

	public static class HotSpotSettingsDao {
		/** The widget's hot spots, or null when none are stored. */
		public HotSpotSettings load(Context context, int appWidgetId) {
			ContentValues row = ContentRows.load(context, HOT_SPOTS, appWidgetId);
			// Columns are read directly, so a missing column in an existing row is null rather
			// than a default.
			return row == null ? null : new HotSpotSettings(row.getAsString("upper_left"),
					row.getAsString("upper_right"), row.getAsString("lower_left"), row.getAsString("lower_right"));
		}
	}
}
