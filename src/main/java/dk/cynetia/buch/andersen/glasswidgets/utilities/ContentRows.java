/*
 * Shared helpers for the one-row-per-widget tables: a row is addressed by appending the widget id
 * to the table URI, loaded into ContentValues, and saved by update-then-insert. getInt and
 * getString accept a null row, so callers can turn a missing row straight into defaults.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads and writes the one row that a panels widget has in a settings table, keyed by its widget
 * id in the _id column.
 */
public class ContentRows {

	private ContentRows() {
	}

	public static Uri tableUri(String authority, String table) {
		return Uri.parse("content://" + authority + "/" + table);
	}

	/** The widget's row as values, or null when it has none. */
	public static ContentValues load(Context context, Uri tableUri, int appWidgetId) {
		// The cursor is closed by try-with-resources on every path; a null cursor or an empty
		// result gives null.
		try (Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(tableUri, appWidgetId), null, null, null, null)) {
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			ContentValues values = new ContentValues();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// Every column is read as a string, so later typed reads rely on ContentValues
				// converting the text, e.g. "1" to 1.
				values.put(cursor.getColumnName(i), cursor.getString(i));
			}
			return values;
		}
	}

	/** Writes the values into the widget's row, creating it when it has none. */
	public static void save(Context context, Uri tableUri, int appWidgetId, ContentValues values) {
		// An update that touches no row means the widget has none yet, so the values are inserted
		// with _id set to the widget id.
		if (context.getContentResolver().update(ContentUris.withAppendedId(tableUri, appWidgetId), values, null, null) == 0) {
			// The caller's values are copied so adding _id leaves them unchanged.
			ContentValues row = new ContentValues(values);
			row.put("_id", appWidgetId);
			context.getContentResolver().insert(tableUri, row);
		}
	}

	public static void delete(Context context, Uri tableUri, int appWidgetId) {
		context.getContentResolver().delete(ContentUris.withAppendedId(tableUri, appWidgetId), null, null);
	}

	/** The column as an int, or the default when the row or the value is missing. */
	public static int getInt(ContentValues row, String column, int defaultValue) {
		// Text that can't be converted to an int also comes back null from getAsInteger and gives
		// the default.
		Integer value = row == null ? null : row.getAsInteger(column);
		return value == null ? defaultValue : value;
	}

	/** The column as a string, or the default when the row or the value is missing. */
	public static String getString(ContentValues row, String column, String defaultValue) {
		String value = row == null ? null : row.getAsString(column);
		return value == null ? defaultValue : value;
	}
}
