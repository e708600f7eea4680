/*
 * Caches per-widget data for weather, news items and positions in a local SQLite database, and
 * exposes it as a content provider. Every operation maps the URI to one of three tables and takes
 * the widget id from the URI's trailing number. It then limits the work to rows whose appwidgetid
 * equals that id, joining any caller selection with AND. insert deletes the matching rows before
 * adding one, so each widget keeps a single row, or for positions a single row per position_type.
 * bulkInsert replaces all of a widget's rows inside one transaction. Writes notify observers on
 * the URI that queries register on.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.cache;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

public class CacheProvider extends ContentProvider
{
    /**
     * Match codes returned by uriMatcher; each one selects a table name in every switch below.
     */
    private static final int URI_WEATHER = 1;
    private static final int URI_NEWS_ITEMS = 3;
    private static final int URI_POSITIONS = 4;

    /**
     * Built once when the class loads and shared by all provider instances.
     */
    private static final UriMatcher uriMatcher = createUriMatcher();
    private static final HashMap<String,String> newsItemsProjectionMap = createNewsItemsProjectionMap();

    private DatabaseHelper databaseHelper;

    private static UriMatcher createUriMatcher()
    {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "#" matches one numeric path segment, which is the widget id that ContentUris.parseId
        // reads later.
        matcher.addURI("dk.example.glasswidgets.cache", "weather/#", URI_WEATHER);
        matcher.addURI("dk.example.glasswidgets.cache", "news_items/#", URI_NEWS_ITEMS);
        matcher.addURI("dk.example.glasswidgets.cache", "position/#", URI_POSITIONS);
        return matcher;
    }

    private static HashMap<String, String> createNewsItemsProjectionMap()
    {
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("_id", "_id");
        // Asking for _count turns the query into an aggregate, and because query passes no
        // groupBy, all matching news items collapse into one row.
        final String countStatement = "COUNT(*) as _count";
        map.put("_count", countStatement);
        map.put("news_item_index", "news_item_index");
        map.put("news_item_title", "news_item_title");
        map.put("news_item_link", "news_item_link");
        map.put("news_item_content", "news_item_content");
        return map;
    }


    @Override
    public boolean onCreate()
    {
        // Only constructs the helper; SQLiteOpenHelper opens or creates the database file on the
        // first getReadableDatabase or getWritableDatabase call.
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        // All three types use the dir form, although each URI names a single widget.
        switch (uriMatcher.match(uri))
        {
            case URI_WEATHER:
                return "vnd.android.cursor.dir/dk.glasswidgets.weather";
            case URI_NEWS_ITEMS:
                return "vnd.android.cursor.dir/dk.glasswidgets.newsitems";
            case URI_POSITIONS:
                return "vnd.android.cursor.dir/dk.glasswidgets.position";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder querybuilder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri))
        {
            case URI_WEATHER:
                querybuilder.setTables("weather");
                break;
            case URI_NEWS_ITEMS:
                querybuilder.setTables("news_items");
                // With a projection map set, SQLiteQueryBuilder rewrites the requested column
                // names through newsItemsProjectionMap, so "_count" becomes the COUNT expression.
                querybuilder.setProjectionMap(newsItemsProjectionMap);
                break;
            case URI_POSITIONS:
                querybuilder.setTables("position");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        // parseId reads the last path segment, which the matcher has already required to be
        // numeric.
        final long widgetId = ContentUris.parseId(uri);
        // Example: for weather/42 with selection "timestamp > ?", completeSelection is
        // "appwidgetid=42 AND timestamp > ?", and selectionArgs bind only to the caller's part.
        String completeSelection = "appwidgetid=" + widgetId;
        if (selection != null)
        {
            completeSelection += " AND " + selection;
        }

        // --- perform actual query ---
        Cursor c = querybuilder.query(db, projection, completeSelection, selectionArgs, null /* groupBy */, null /* having */, sortOrder);

        // Registers the cursor on this URI, so the notifyChange calls in insert, update,
        // bulkInsert and delete mark its data as changed.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        String table;
        String typeSelection;

        final long widgetId = ContentUris.parseId(uri);

        switch (uriMatcher.match(uri))
        {
            case URI_WEATHER:
                table = "weather";
                typeSelection = "appwidgetid=" + widgetId;
                break;
            case URI_NEWS_ITEMS:
                table = "news_items";
                typeSelection = "appwidgetid=" + widgetId;
                break;
            case URI_POSITIONS:
                table = "position";
                // Position inserts must include position_type; if the key is missing, getAsInteger
                // returns null and unboxing it throws NullPointerException.
                final int positionType = values.getAsInteger("position_type");
                // Positions are replaced per widget and type, so one widget can hold one row for
                // each position_type.
                typeSelection = "appwidgetid=" + widgetId +
                        " AND " + "position_type" + "=" + positionType;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        // there can be only one
        db.delete(table, typeSelection, null);

        // appwidgetid is NOT NULL in every table, so it is stamped from the URI here, overriding
        // any value the caller put in values.
        values.put("appwidgetid", widgetId);
        // SQLiteDatabase.insert returns -1 when the insert fails, so only a positive row id counts
        // as success.
        long rowId = db.insert(table, null, values);
        if (rowId > 0)
        {
            // The new row id is appended after the widget id, for example weather/42 with row 7
            // gives weather/42/7.
            Uri noteUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(noteUri, null);
            return noteUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        String table;

        switch (uriMatcher.match(uri))
        {
            case URI_WEATHER:
                table = "weather";
                break;
            case URI_NEWS_ITEMS:
                table = "news_items";
                break;
            case URI_POSITIONS:
                table = "position";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        boolean insertSucceeded = false;

        // The delete and every insert commit together; an exception before
        // setTransactionSuccessful rolls all of them back, so the widget's old rows stay in place.
        db.beginTransaction();
        try
        {
            final long widgetId = ContentUris.parseId(uri);

            // replace all existing rows of this widget
            db.delete(table, "appwidgetid=" + widgetId, null);

            String nullColumnHack = null;
            for (ContentValues value : values)
            {
                // Each ContentValues passed by the caller is modified in place to carry the widget
                // id.
                value.put("appwidgetid", widgetId);
                db.insert(table, nullColumnHack, value);
            }

            db.setTransactionSuccessful();
            insertSucceeded = true;
        }
        finally
        {
            db.endTransaction();
        }

        if (!insertSucceeded)
        {
            throw new SQLException("Failed to insert row into " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        // Counts the ContentValues passed in, not the rows confirmed by db.insert.
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String table;

        switch (uriMatcher.match(uri))
        {
            case URI_WEATHER:
                table = "weather";
                break;
            case URI_NEWS_ITEMS:
                table = "news_items";
                break;
            case URI_POSITIONS:
                table = "position";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        final long widgetId = ContentUris.parseId(uri);
        // As in query, the widget id always limits the update, for example "appwidgetid=42 AND
        // _id=?".
        String completeSelection = "appwidgetid=" + widgetId;
        if (selection != null)
        {
            completeSelection += " AND " + selection;
        }


        int count = db.update(table, values, completeSelection, selectionArgs);
        // Observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String table;
        switch (uriMatcher.match(uri))
        {
            case URI_WEATHER:
                table = "weather";
                break;
            case URI_NEWS_ITEMS:
                table = "news_items";
                break;
            case URI_POSITIONS:
                table = "position";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        final long widgetId = ContentUris.parseId(uri);
        // With a null selection, this removes all of the widget's rows in the table.
        String completeSelection = "appwidgetid=" + widgetId;
        if (selection != null)
        {
            completeSelection += " AND " + selection;
        }

        // --- remove any existing items ---
        int count = db.delete(table, completeSelection, selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Creates all tables from scratch - previous schemas are not considered, this is a cache.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * DATABASE_NAME and DATABASE_VERSION are declared at the bottom of the outer class.
         */
        public DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet; it creates all three tables empty.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // --- Weather Table ---
            db.execSQL("CREATE TABLE weather ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "appwidgetid INTEGER NOT NULL,"
                    + "timestamp INTEGER,"
                    + "current_temperature TEXT,"
                    + "current_condition TEXT,"
                    + "forecast_1_day TEXT,"
                    + "forecast_1_temp TEXT,"
                    + "forecast_1_condition TEXT,"
                    + "forecast_2_day TEXT,"
                    + "forecast_2_temp TEXT,"
                    + "forecast_2_condition TEXT,"
                    + "forecast_3_day TEXT,"
                    + "forecast_3_temp TEXT,"
                    + "forecast_3_condition TEXT"
                    + ")");

            // --- News items table ---
            db.execSQL("CREATE TABLE news_items ("
                + "_id INTEGER PRIMARY KEY,"
                + "appwidgetid INTEGER NOT NULL,"
                + "news_item_index INTEGER,"
                + "news_item_title TEXT,"
                + "news_item_link TEXT,"
                + "news_item_content TEXT"
                + ")");

            // --- Positions table ---
            db.execSQL("CREATE TABLE position ("
                + "_id INTEGER PRIMARY KEY,"
                + "appwidgetid INTEGER NOT NULL,"
                + "position_type TEXT,"
                + "position_value TEXT"
                + ")");
        }

        /**
         * Runs when the stored version differs from DATABASE_VERSION and is lower; all cached rows
         * are lost and the tables are rebuilt through onCreate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // --- don't do anything fancy - throw out the old tables and create new ---

            db.execSQL("DROP TABLE IF EXISTS weather");
            db.execSQL("DROP TABLE IF EXISTS news_items");
            db.execSQL("DROP TABLE IF EXISTS position");
            onCreate(db);
        }
    }




    /**
     * Raising DATABASE_VERSION makes the helper call onUpgrade, which discards all cached data on
     * the next open.
     */
    private static final String DATABASE_NAME = "dk.example.glasswidgets.cache.db";
    private static final int DATABASE_VERSION = 3;
}
