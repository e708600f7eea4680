package dk.cynetia.buch.andersen.glasswidgets.panels.clock.provider;

import dk.database.DatabaseProvider;

/**
 * {@link android.content.ContentProvider} for storing clock settings
 * related to each individual clock panel.
 * <p/>
 * <strong>NOTE:</strong>
 * please increment the database version (using {@link #setDatabaseVersion(int)})
 * if any changes are made (columns renamed or removed etc),
 * and update any other referring classes accordingly.
 */
public class ClockPanelContentProvider extends DatabaseProvider {
    @Override
    protected void configure() {
        // The authority names this provider to content resolvers. It differs from the date
        // provider's, so each panel type keeps its own database file and version.
        setAuthority("dk.example.glasswidgets.clock");
        setDatabaseName("clock.db");
        setDatabaseVersion(2);

        addTable("clock_panel_settings")
                .addColumn("_id", "INTEGER PRIMARY KEY")
                .addColumn("show_date", "INTEGER")
                .addColumn("show_alarm", "INTEGER")
                .addColumn("text_size", "INTEGER")
                .addColumn("timezone", "TEXT")
                .addColumn("intent", "TEXT");
    }
}
