package dk.cynetia.buch.andersen.glasswidgets.panels.date.provider;

import dk.database.DatabaseProvider;

/**
 * {@link android.content.ContentProvider} for storing date settings
 * related to each individual date panel.
 * <p/>
 * <strong>NOTE:</strong>
 * please increment the database version (using {@link #setDatabaseVersion(int)})
 * if any changes are made (columns renamed or removed etc),
 * and update any other referring classes accordingly.
 */
public class DatePanelContentProvider extends DatabaseProvider {
    @Override
    protected void configure() {
        // Authority and database name are separate from the clock provider's, so date settings
        // keep their own database and version.
        setAuthority("dk.example.glasswidgets.date");
        setDatabaseName("date.db");
        setDatabaseVersion(1);

        addTable("date_panel_settings")
                .addColumn("_id", "INTEGER PRIMARY KEY")
                .addColumn("abbreviate_date", "INTEGER")
                .addColumn("intent", "TEXT");
    }
}
