/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), a host service.
 * Calendars, events and their instances over SQLite; queries honour projection, selection and
 * sort order, and the instances URI's begin and end. Events do not recur: each has one instance.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class DeviceCalendar extends ContentProvider {

	private SQLiteOpenHelper helper;

	/** Registers the provider as the device's calendar. */
	public static void install() {
		Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
	}

	public static long addCalendar(Context context, String name, int color) {
		ContentValues values = new ContentValues();
		// a synced calendar's internal name is its account's, not the name the user sees
		values.put(CalendarContract.Calendars.NAME, name.toLowerCase() + "@example.org");
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
		values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
		return ContentUris.parseId(context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values));
	}

	public static long addEvent(Context context, long calendarId, String title, String location, long begin, long end, boolean allDay) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		values.put(CalendarContract.Events.TITLE, title);
		values.put(CalendarContract.Events.EVENT_LOCATION, location);
		values.put(CalendarContract.Events.DTSTART, begin);
		values.put(CalendarContract.Events.DTEND, end);
		values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
		return ContentUris.parseId(context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values));
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "device-calendar.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, calendar_displayName TEXT, calendar_color INTEGER)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, eventLocation TEXT,"
						+ " dtstart INTEGER, dtend INTEGER, allDay INTEGER)");
				// Here displayColor is always the calendar's colour, while on the device it is the
				// event's own colour when the event has one.
				db.execSQL("CREATE VIEW instances_view AS SELECT i._id AS _id, i.event_id AS event_id, i.begin AS begin, i.end AS end,"
						+ " i.startDay AS startDay, i.startMinute AS startMinute, i.endDay AS endDay, i.endMinute AS endMinute,"
						+ " e.calendar_id AS calendar_id, e.title AS title, e.eventLocation AS eventLocation, e.allDay AS allDay,"
						+ " c.calendar_displayName AS calendar_displayName, c.calendar_color AS calendar_color,"
						+ " c.calendar_color AS displayColor"
						+ " FROM instances i JOIN events e ON i.event_id = e._id JOIN calendars c ON e.calendar_id = c._id");
				db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, event_id INTEGER, begin INTEGER, end INTEGER,"
						+ " startDay INTEGER, startMinute INTEGER, endDay INTEGER, endMinute INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		String path = uri.getPathSegments().get(0);
		switch (path) {
			case "calendars":
			case "events":
				return path;
			case "instances":
				return "instances_view";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Queries need no calendar permission here, unlike the device's provider, which requires
		// READ_CALENDAR.
		String table = table(uri);
		List<String> args = new ArrayList<>(selectionArgs == null ? new ArrayList<String>() : Arrays.asList(selectionArgs));
		if (table.equals("instances_view")) {
			// instances/when/<begin>/<end>: the instances that overlap the range
			List<String> segments = uri.getPathSegments();
			selection = (selection == null ? "" : "(" + selection + ") AND ") + "begin <= ? AND end >= ?";
			args.add(segments.get(3));
			args.add(segments.get(2));
		} else if (uri.getPathSegments().size() > 1) {
			selection = (selection == null ? "" : "(" + selection + ") AND ") + "_id = ?";
			args.add(uri.getLastPathSegment());
		}
		Cursor cursor = helper.getReadableDatabase().query(table, projection, selection, args.toArray(new String[0]), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Nothing is checked before inserting, unlike the device's provider, which rejects an
		// event without a start time or without an event time zone.
		long id = db.insert(table, null, values);
		if (table.equals("events")) {
			db.insert("instances", null, instance(id, values));
		}
		getContext().getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null);
		return ContentUris.withAppendedId(uri, id);
	}

	/** The one instance of an event, with its days and minutes in local time (UTC for all-day events). */
	private static ContentValues instance(long eventId, ContentValues event) {
		long begin = event.getAsLong(CalendarContract.Events.DTSTART);
		long end = event.getAsLong(CalendarContract.Events.DTEND);
		boolean allDay = event.getAsInteger(CalendarContract.Events.ALL_DAY) == 1;
		ContentValues values = new ContentValues();
		values.put("event_id", eventId);
		values.put("begin", begin);
		values.put("end", end);
		values.put("startDay", julianDay(begin, allDay));
		values.put("startMinute", minuteOfDay(begin, allDay));
		values.put("endDay", julianDay(end, allDay));
		values.put("endMinute", minuteOfDay(end, allDay));
		return values;
	}

	private static long offsetSeconds(long millis, boolean allDay) {
		return allDay ? 0 : TimeZone.getDefault().getOffset(millis) / 1000;
	}

	private static int julianDay(long millis, boolean allDay) {
		return Time.getJulianDay(millis, offsetSeconds(millis, allDay));
	}

	private static int minuteOfDay(long millis, boolean allDay) {
		long local = millis + offsetSeconds(millis, allDay) * 1000;
		return (int) ((local % 86400000L + 86400000L) % 86400000L / 60000);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Only the row whose id ends the URI is removed, and the selection and its arguments are
		// ignored, whereas the device's provider honours them.
		long id = ContentUris.parseId(uri);
		int count = db.delete(table(uri), "_id = ?", new String[] {String.valueOf(id)});
		if (table(uri).equals("events")) {
			db.delete("instances", "event_id = ?", new String[] {String.valueOf(id)});
		}
		getContext().getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The device's provider updates calendars and events, but here every update throws.
		throw new UnsupportedOperationException("the widgets only read the calendar");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
