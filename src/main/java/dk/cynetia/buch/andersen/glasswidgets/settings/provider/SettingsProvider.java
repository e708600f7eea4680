/*
 * Declares the settings database schema for DatabaseProvider: three tables, each keyed by widget
 * id in _id, which SettingsStore reads and writes through ContentRows.
 */
package dk.cynetia.buch.andersen.glasswidgets.settings.provider;

import dk.database.DatabaseProvider;

/**
 * {@link android.content.ContentProvider} for the settings of each panels widget, one row per
 * widget id in each table: its panel layout, its colours and its hot spots.
 */
public class SettingsProvider extends DatabaseProvider {

	public static final String AUTHORITY = "dk.example.glasswidgets.settings";

	@Override
	protected void configure() {
		setAuthority(AUTHORITY);
		setDatabaseName("settings.db");
		setDatabaseVersion(1);

		// Slot columns hold panel class names, which SettingsStore reads into PanelConfig and
		// which are instantiated by reflection; rows is the row count.
		addTable("panel_settings")
				.addColumn("_id", "INTEGER PRIMARY KEY")
				.addColumn("rows", "INTEGER")
				.addColumn("top_panel_left", "TEXT")
				.addColumn("top_panel_right", "TEXT")
				.addColumn("center_panel_left", "TEXT")
				.addColumn("center_panel_right", "TEXT")
				.addColumn("bottom_panel_left", "TEXT")
				.addColumn("bottom_panel_right", "TEXT");

		// Colours are stored as ints, so ColorSettings can fall back per column to the default
		// colour resources.
		addTable("color_settings")
				.addColumn("_id", "INTEGER PRIMARY KEY")
				.addColumn("text_color", "INTEGER")
				.addColumn("background_color", "INTEGER")
				.addColumn("divider_color", "INTEGER");

		addTable("hot_spot_settings")
				.addColumn("_id", "INTEGER PRIMARY KEY")
				.addColumn("upper_left", "TEXT")
				.addColumn("upper_right", "TEXT")
				.addColumn("lower_left", "TEXT")
				.addColumn("lower_right", "TEXT");
	}
}
