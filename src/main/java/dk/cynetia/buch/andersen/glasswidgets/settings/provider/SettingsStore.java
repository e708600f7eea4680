package dk.cynetia.buch.andersen.glasswidgets.settings.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import dk.cynetia.buch.andersen.glasswidgets.R;

/**
 * Reads and writes the settings of a panels widget in {@link SettingsProvider}, by widget id.
 */
public final class SettingsStore {

	public static final PanelSettings panelSettings = new PanelSettings();
	public static final ColorSettings colorSettings = new ColorSettings();
	public static final HotSpotSettingsDao hotSpotSettings = new HotSpotSettingsDao();

	private static final String[] TABLES = {"panel_settings", "color_settings", "hot_spot_settings"};

	private SettingsStore() {
	}

	private static Uri tableUri(String table) {
		return Uri.parse("content://" + SettingsProvider.AUTHORITY + "/" + table);
	}

	private static Uri uri(String table, int appWidgetId) {
		return ContentUris.withAppendedId(tableUri(table), appWidgetId);
	}

	/** The widget's row of the table as values, or null when it has none. */
	private static ContentValues loadRow(Context context, String table, int appWidgetId) {
		try (Cursor cursor = context.getContentResolver().query(uri(table, appWidgetId), null, null, null, null)) {
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			ContentValues values = new ContentValues();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				values.put(cursor.getColumnName(i), cursor.getString(i));
			}
			return values;
		}
	}

	private static int color(ContentValues row, String column, Context context, int defaultColorId) {
		Integer color = row == null ? null : row.getAsInteger(column);
		return color != null ? color : context.getResources().getColor(defaultColorId);
	}

	/** Deletes every setting of the widget. */
	public static void deleteSettings(Context context, int appWidgetId) {
		for (String table : TABLES) {
			context.getContentResolver().delete(uri(table, appWidgetId), null, null);
		}
	}

	public static class PanelSettings {
		/** The widget's panel layout; with none stored, one row without panels. */
		public PanelConfig load(Context context, int appWidgetId) {
			ContentValues row = loadRow(context, "panel_settings", appWidgetId);
			if (row == null) {
				return new PanelConfig(1, null, null, null, null, null, null);
			}
			Integer rows = row.getAsInteger("rows");
			return new PanelConfig(rows == null ? 1 : rows,
					row.getAsString("top_panel_left"), row.getAsString("top_panel_right"),
					row.getAsString("center_panel_left"), row.getAsString("center_panel_right"),
					row.getAsString("bottom_panel_left"), row.getAsString("bottom_panel_right"));
		}

		public void save(Context context, int appWidgetId, ContentValues values) {
			ContentValues row = new ContentValues(values);
			row.put("_id", appWidgetId);
			context.getContentResolver().insert(tableUri("panel_settings"), row);
		}
	}

	public static class ColorSettings {
		/** The widget's colours; a colour not stored is the default one. */
		public PanelConfig2 load(Context context, int appWidgetId) {
			ContentValues row = loadRow(context, "color_settings", appWidgetId);
			return new PanelConfig2(color(row, "text_color", context, R.color.default_text_color),
					color(row, "background_color", context, R.color.default_background_color),
					color(row, "divider_color", context, R.color.default_divider_color));
		}
	}

	public static class HotSpotSettingsDao {
		/** The widget's hot spots, or null when none are stored. */
		public HotSpotSettings load(Context context, int appWidgetId) {
			ContentValues row = loadRow(context, "hot_spot_settings", appWidgetId);
			return row == null ? null : new HotSpotSettings(row.getAsString("upper_left"),
					row.getAsString("upper_right"), row.getAsString("lower_left"), row.getAsString("lower_right"));
		}
	}
}
