/*
 * Stand-in for the dk.database library's helper: creates the tables of a DatabaseProvider's
 * schema, and on a version change drops and creates them again.
 */
package dk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	private final List<DatabaseProvider.Table> tables;

	public DatabaseHelper(Context context, String name, int version, List<DatabaseProvider.Table> tables) {
		super(context, name, null, version);
		this.tables = tables;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (DatabaseProvider.Table table : tables) {
			db.execSQL(table.createStatement());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (DatabaseProvider.Table table : tables) {
			db.execSQL("DROP TABLE IF EXISTS " + table.name);
		}
		onCreate(db);
	}
}
