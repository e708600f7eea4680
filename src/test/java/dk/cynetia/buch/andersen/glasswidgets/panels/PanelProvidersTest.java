/*
 * Tests reach the panel settings providers through the app's ContentResolver. The clock, date,
 * calendar and news providers each keep one row per widget id, and a calendar database at schema
 * version 3 is upgraded in place on first query.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PanelProvidersTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Reads one column of the first row, or null when the URI matches no row; the cursor closes
	 * with the try block.
	 */
	private String read(Uri uri, String column) {
		try (Cursor cursor = resolver.query(uri, new String[] {column}, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	@Test
	public void eachPanelProviderStoresRowsByWidgetId() {
		// Each entry holds a provider authority, a table, and a text column of that table.
		String[][] tables = {
				{"dk.example.glasswidgets.clock", "clock_panel_settings", "timezone"},
				{"dk.example.glasswidgets.date", "date_panel_settings", "intent"},
				{"dk.example.glasswidgets.calendar", "calendar_panel_settings", "calendars"},
				{"dk.example.glasswidgets.news", "news_panel_settings", "news_sources"},
		};
		for (String[] table : tables) {
			Uri tableUri = Uri.parse("content://" + table[0] + "/" + table[1]);
			Uri row = ContentUris.withAppendedId(tableUri, 7);
			ContentValues values = new ContentValues();
			values.put("_id", 7);
			values.put(table[2], "first");
			// The row id is given explicitly, as a widget id, and insert answers with the URI of
			// that same id.
			assertEquals(row, resolver.insert(tableUri, values));
			// A second row, 8, with the same text shows that the update and delete below touch
			// only row 7.
			values.put("_id", 8);
			resolver.insert(tableUri, values);
			assertEquals("first", read(row, table[2]));

			values.clear();
			values.put(table[2], "second");
			assertEquals(1, resolver.update(row, values, null, null));
			assertEquals("second", read(row, table[2]));
			assertEquals("first", read(ContentUris.withAppendedId(tableUri, 8), table[2]));

			assertEquals(1, resolver.delete(row, null, null));
			assertEquals(null, read(row, table[2]));
			assertEquals("first", read(ContentUris.withAppendedId(tableUri, 8), table[2]));
		}
	}

	@Test
	public void calendarDatabaseUpgradeFromVersion3AddsDateFormatAndKeepsRows() {
		// Builds calendar.db by hand in the version 3 schema, without date_format, with one row
		// for widget 3, and closes it before the provider opens the file.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("calendar.db"), null);
		old.execSQL("CREATE TABLE calendar_panel_settings (_id INTEGER PRIMARY KEY, calendars TEXT, range INTEGER,"
				+ " style INTEGER, text_size INTEGER, show_color INTEGER)");
		old.execSQL("INSERT INTO calendar_panel_settings (_id, calendars, range) VALUES (3, '1;;;2;;;', 14)");
		old.setVersion(3);
		old.close();

		Uri row = Uri.parse("content://dk.example.glasswidgets.calendar/calendar_panel_settings/3");
		// A null projection returns every column, so the names show the upgraded schema. The old
		// row keeps its values and has null date_format, and no row is added.
		try (Cursor cursor = resolver.query(row, null, null, null, null)) {
			assertTrue(Arrays.asList(cursor.getColumnNames()).contains("date_format"));
			assertTrue(cursor.moveToFirst());
			assertEquals("1;;;2;;;", cursor.getString(cursor.getColumnIndex("calendars")));
			assertEquals(14, cursor.getInt(cursor.getColumnIndex("range")));
			assertTrue(cursor.isNull(cursor.getColumnIndex("date_format")));
			assertFalse(cursor.moveToNext());
		}
	}
}
