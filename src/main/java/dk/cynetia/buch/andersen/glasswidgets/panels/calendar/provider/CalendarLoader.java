/*
 * Reads and writes the calendar panels' settings rows by widget id through ContentRows, and
 * queries the device calendar's Instances table for the events a panel lists. loadEvents takes the
 * selection and arguments that CalendarSettings builds and queries a wider window than they cover.
 * It turns each row into a CalendarEvent carrying the instance's display colour.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.calendars.ICSCalendarAPI;
import dk.cynetia.buch.andersen.glasswidgets.utilities.ContentRows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The calendar panels' settings in {@link CalendarPanelContentProvider}, and the device calendar's
 * event instances that a panel lists.
 */
public class CalendarLoader {

	public static final Uri SETTINGS = ContentRows.tableUri("dk.example.glasswidgets.calendar", "calendar_panel_settings");

	/**
	 * The display colour is appended after the shared ICSCalendarAPI projection, so its column
	 * index equals that projection's length.
	 */
	private static final int COLOR_INDEX = ICSCalendarAPI.EVENTS_PROJECTION.length;

	private CalendarLoader() {
	}

	public static void delete(Context context, int appWidgetId) {
		ContentRows.delete(context, SETTINGS, appWidgetId);
	}

	/**
	 * The event instances that the selection picks, from yesterday to a year ahead, in time order;
	 * null when the calendar cannot be read.
	 */
	public static List<CalendarEvent> loadEvents(Context context, String selection, String[] selectionArgs) {
		long now = System.currentTimeMillis();
		Uri.Builder instances = CalendarContract.Instances.CONTENT_URI.buildUpon();
		// An Instances query needs a begin and an end in the URI. The window runs from one day
		// back to 366 days ahead, and the selection then narrows it to the panel's range.
		ContentUris.appendId(instances, now - 24L * 3600 * 1000);
		ContentUris.appendId(instances, now + 366L * 24 * 3600 * 1000);
		List<String> projection = new ArrayList<>(Arrays.asList(ICSCalendarAPI.EVENTS_PROJECTION));
		projection.add(CalendarContract.Instances.DISPLAY_COLOR);
		try (Cursor cursor = context.getContentResolver().query(instances.build(), projection.toArray(new String[0]),
				selection, selectionArgs, ICSCalendarAPI.EVENTS_DEFAULT_SORT_ORDER)) {
			// A null cursor is reported as null rather than an empty list, so callers can tell an
			// unreadable calendar from one with no events.
			if (cursor == null) {
				return null;
			}
			List<CalendarEvent> events = new ArrayList<>();
			while (cursor.moveToNext()) {
				boolean allDay = cursor.getInt(ICSCalendarAPI.EVENTS_PROJECTION_ALL_DAY_INDEX) == 1;
				long begin = cursor.getLong(ICSCalendarAPI.EVENTS_PROJECTION_BEGIN_INDEX);
				long end = cursor.getLong(ICSCalendarAPI.EVENTS_PROJECTION_END_INDEX);
				events.add(new CalendarEvent(cursor.getLong(ICSCalendarAPI.EVENTS_PROJECTION_EVENT_ID_INDEX),
						cursor.getString(ICSCalendarAPI.EVENTS_PROJECTION_TITLE_INDEX),
						cursor.getString(ICSCalendarAPI.EVENTS_PROJECTION_LOCATION_INDEX),
						time(begin, allDay), time(end, allDay), begin, end, cursor.getInt(COLOR_INDEX)));
			}
			return events;
		} catch (RuntimeException e) {
			Log.e("GlassWidgets", "Unable to read the calendar", e);
			return null;
		}
	}

	/**
	 * All-day instances get a UTC Time so their midnight boundary keeps its date; timed instances
	 * take the device's current zone.
	 */
	private static Time time(long millis, boolean allDay) {
		Time time = new Time(allDay ? Time.TIMEZONE_UTC : Time.getCurrentTimezone());
		time.set(millis);
		time.allDay = allDay;
		return time;
	}

	public static class CalendarSettingsStore {
		/** The panel's settings; with none stored, all calendars for a week, compact, in the device's time format. */
		public static CalendarSettings load(Context context, int appWidgetId) {
			ContentValues row = ContentRows.load(context, SETTINGS, appWidgetId);
			// A missing text_size gives 14 and a missing show_color counts as on. show_color is an
			// int column in which any non-zero value means true.
			return new CalendarSettings(ContentRows.getString(row, "calendars", null), ContentRows.getInt(row, "range", 7),
					ContentRows.getInt(row, "style", 0), ContentRows.getInt(row, "date_format", 0),
					ContentRows.getInt(row, "text_size", 14), ContentRows.getInt(row, "show_color", 1) != 0);
		}

		public static void save(Context context, int appWidgetId, ContentValues values) {
			ContentRows.save(context, SETTINGS, appWidgetId, values);
		}
	}
}
