/*
 * A content provider stores calendar panel settings in a SQLite database. configure() sets its
 * authority, database name and version 4, defines the calendar_panel_settings table, and then
 * installs a helper built from those tables. The helper upgrades a version 3 database by adding
 * only the date_format column, and passes every other old version to the base upgrade.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import dk.database.DatabaseProvider;
import dk.database.DatabaseHelper;

import java.util.List;

public class CalendarPanelContentProvider extends DatabaseProvider {
	
	@Override
	protected void configure() {
		setAuthority("dk.example.glasswidgets.calendar");
		setDatabaseName("calendar.db");
		setDatabaseVersion(4);

		addTable("calendar_panel_settings")
				.addColumn("_id", "INTEGER PRIMARY KEY")
				.addColumn("calendars", "TEXT")
				.addColumn("range", "INTEGER")
				.addColumn("style", "INTEGER")
				.addColumn("date_format", "INTEGER")
				.addColumn("text_size", "INTEGER")
				.addColumn("show_color", "INTEGER");

		// This runs after addTable, so the helper receives the list that already holds the
		// settings table.
		setHelper(new SettingsDatabaseHelper(getContext(), tables));
	}
	
	private static class SettingsDatabaseHelper extends DatabaseHelper {
		SettingsDatabaseHelper(Context context, List<Table> tables) {
			// The name and version here repeat the values passed in configure().
			super(context, "calendar.db", 4, tables);
		}
		
		private void addDateFormatColumn(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE calendar_panel_settings ADD COLUMN date_format INTEGER");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			switch (oldVersion) {
				// Version 3 databases only lack the date_format column
				case 3:
					addDateFormatColumn(db);
					// The break skips the base upgrade, so a version 3 database keeps its rows and
					// gains only the new column.
					break;
				default:
					super.onUpgrade(db, oldVersion, newVersion);
					break;
			}
		}
	}
	
}
