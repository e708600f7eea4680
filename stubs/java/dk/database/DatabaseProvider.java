/*
 * Stand-in for the dk.database library, which no package registry serves: a ContentProvider base
 * over SQLite. A subclass names its authority, database and tables in configure(); each table is
 * then reached as content://<authority>/<table>, and a row by its _id as .../<table>/<_id>.
 */
package dk.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public abstract class DatabaseProvider extends ContentProvider {

	/** A table of the schema: its name and its columns with their SQL types, in order. */
	public static class Table {
		public final String name;
		public final Map<String, String> columns = new LinkedHashMap<>();

		public Table(String name) {
			this.name = name;
		}

		public Table addColumn(String column, String type) {
			columns.put(column, type);
			return this;
		}

		String createStatement() {
			StringJoiner definitions = new StringJoiner(", ", "CREATE TABLE " + name + " (", ")");
			for (Map.Entry<String, String> column : columns.entrySet()) {
				definitions.add(column.getKey() + " " + column.getValue());
			}
			return definitions.toString();
		}
	}

	protected final List<Table> tables = new ArrayList<>();
	private String authority;
	private String databaseName;
	private int databaseVersion = 1;
	private SQLiteOpenHelper helper;

	/** Names the authority, database and tables, and may set a helper of its own. */
	protected abstract void configure();

	protected void setAuthority(String authority) {
		this.authority = authority;
	}

	protected void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	protected void setDatabaseVersion(int databaseVersion) {
		this.databaseVersion = databaseVersion;
	}

	protected Table addTable(String name) {
		Table table = new Table(name);
		tables.add(table);
		return table;
	}

	protected void setHelper(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	@Override
	public boolean onCreate() {
		configure();
		if (helper == null) {
			helper = new DatabaseHelper(getContext(), databaseName, databaseVersion, tables);
		}
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	/** The selection narrowed to the row that the URI names, if it names one. */
	private static String selection(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
	}

	/** The selection's arguments, followed by the id of the row that the URI names, if it names one. */
	private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2) {
			return selectionArgs;
		}
		String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
		args[args.length - 1] = String.valueOf(ContentUris.parseId(uri));
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection(uri, selection), selectionArgs(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/** Inserts the row, replacing a row with the same _id. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		getContext().getContentResolver().notifyChange(uri, null);
		return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://" + authority + "/" + table(uri)), id);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				if (db.insertWithOnConflict(table(uri), null, value, SQLiteDatabase.CONFLICT_REPLACE) >= 0) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, selection(uri, selection), selectionArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), selection(uri, selection), selectionArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return (uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + authority + "." + table(uri);
	}
}
