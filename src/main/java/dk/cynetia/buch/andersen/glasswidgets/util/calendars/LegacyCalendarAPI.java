/*
 * Reads the device's calendars and upcoming event instances from the calendar content provider
 * described by LegacyCalendarContract, turning rows into AvailableCalendars and CalendarEvent
 * lists. Both public event fetches go through fetchCalendarEvents, which queries an instances URI
 * spanning one day back to one year ahead (buildQueryUri). It filters with buildWhereClause to
 * instances not yet ended, optionally restricted to given calendars, and sorts by begin then
 * title. Each fetch closes its cursor in finally and returns null when the resolver gives no
 * cursor or anything throws.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.calendars;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LegacyCalendarAPI extends CalendarAPI {

	protected LegacyCalendarAPI() {
	}
	
	@Override
	public AvailableCalendars fetchCalendars(Context context) {
		AvailableCalendars calendars = new AvailableCalendars();
		Cursor cursor = null;
		try {
			Uri uri = LegacyCalendarContract.Calendars.CONTENT_URI;
			ContentResolver resolver = context.getContentResolver();
			// Columns are read by position, so PROJECTION_ID_INDEX and PROJECTION_NAME_INDEX must
			// match PROJECTION order; index 1 reads the calendar_displayName column.
			cursor = resolver.query(uri, LegacyCalendarContract.Calendars.PROJECTION, null, null, null);
			if ( cursor==null ) {
				Log.w("GlassWidgets", "fetchCalendars failed - no cursor returned by the contentResolver");
				// A missing cursor returns null, while a cursor with no rows returns an empty
				// AvailableCalendars.
				return null;
			}
			while ( cursor.moveToNext() ) {
				String id = cursor.getString(LegacyCalendarContract.Calendars.PROJECTION_ID_INDEX);
				String name = cursor.getString(LegacyCalendarContract.Calendars.PROJECTION_NAME_INDEX);
				// The same localized string resource is passed for every row, independent of the
				// row's own name.
				String englishName = context.getString(R.string.calendar_unnamed_calendar_entry);
				calendars.addCalendar(id, name, englishName);
			}
			return calendars;
		}
		catch (Throwable t) {
			Log.w("GlassWidgets", "fetchCalendars failed", t);
			return null;
		}
		finally {
			if ( cursor!=null )
				cursor.close();
		}
	}

	@Override
	public List<CalendarEvent> fetchAllCalendarEvents(Context context, String[] calendarIDs) {
		return fetchCalendarEvents(context, calendarIDs, LegacyCalendarContract.Instances.DEFAULT_SORT_ORDER);
	}

	@Override
	public List<CalendarEvent> fetchNextCalendarEvents(Context context, String[] calendarIDs, int offset, int limit) {
		// The paging is appended in SQLite's "limit offset,count" form: offset 10 and limit 5 give
		// "begin, title ASC limit 10,5", which skips ten instances and returns up to five.
		String sortOrderAndLimit = LegacyCalendarContract.Instances.DEFAULT_SORT_ORDER + " limit " + offset + "," + limit;
		return fetchCalendarEvents(context, calendarIDs, sortOrderAndLimit);
	}

	@Override
	public Uri getEventURI() {
		return LegacyCalendarContract.Events.CONTENT_URI;
	}

	@Override
	public String getEventExtraBeginTime() {
		return LegacyCalendarContract.EXTRA_EVENT_BEGIN_TIME;
	}
	
	@Override
	public String getEventExtraEndTime() {
		return LegacyCalendarContract.EXTRA_EVENT_END_TIME;
	}

	private List<CalendarEvent> fetchCalendarEvents(Context context, String[] calendarIDs, String sortOrderAndLimit) {
		List<CalendarEvent> events = new ArrayList<CalendarEvent>();
		Time currentTime = new Time();
		currentTime.setToNow();
		Cursor cursor = null;
		try {
			Uri uri = buildQueryUri();
			String whereClause = buildWhereClause(calendarIDs);
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(uri, LegacyCalendarContract.Instances.PROJECTION, whereClause, null, sortOrderAndLimit);
			if ( cursor==null ) {
				Log.w("GlassWidgets", "fetchCalendarEvents failed - no cursor returned by the contentResolver");
				return null;
			}
			while ( cursor.moveToNext() ) {
				long id = cursor.getLong(LegacyCalendarContract.Instances.PROJECTION_EVENT_ID_INDEX);
				String title = cursor.getString(LegacyCalendarContract.Instances.PROJECTION_TITLE_INDEX);
				String location = cursor.getString(LegacyCalendarContract.Instances.PROJECTION_LOCATION_INDEX);
				int allDay = cursor.getInt(LegacyCalendarContract.Instances.PROJECTION_ALL_DAY_INDEX);
				long begin = cursor.getLong(LegacyCalendarContract.Instances.PROJECTION_BEGIN_INDEX);
				long end = cursor.getLong(LegacyCalendarContract.Instances.PROJECTION_END_INDEX);
				int startDay = cursor.getInt(LegacyCalendarContract.Instances.PROJECTION_START_DAY_INDEX);
				int startMinute = cursor.getInt(LegacyCalendarContract.Instances.PROJECTION_START_MINUTE_INDEX);
				int endDay = cursor.getInt(LegacyCalendarContract.Instances.PROJECTION_END_DAY_INDEX);
				int endMinute = cursor.getInt(LegacyCalendarContract.Instances.PROJECTION_END_MINUTE_INDEX);
				Time startTime = new Time();
				// setJulianDay puts the time at local midnight of that day; the minute of day is
				// then stored in the minute field and normalize carries the excess into hours, so
				// startMinute 570 becomes 09:30.
				startTime.setJulianDay(startDay);
				startTime.minute = startMinute;
				startTime.normalize(/* ignoreDaylightSavings */ false);
				Time endTime = new Time();
				endTime.setJulianDay(endDay);
				endTime.minute = endMinute;
				endTime.normalize(/* ignoreDaylightSavings */ false);
				
				// Only the value 1 marks an all-day instance; any other value is treated as a
				// timed event.
				if ( allDay == 1 ) {
					// All day event: reset the time of day to zero
					startTime.allDay = true;
					startTime.hour = 0;
					startTime.minute = 0;
					startTime.second = 0;
					endTime.allDay = true;
					endTime.hour = 0;
					endTime.minute = 0;
					endTime.second = 0;
				}
				else {
					startTime.allDay = false;
					endTime.allDay = false;
				}
				
				// Both the local Time fields and the provider's raw begin and end milliseconds are
				// handed to the event.
				events.add(new CalendarEvent(id, title, location, startTime, endTime, begin, end));
			}
			// No matching rows give an empty list; only failures give null.
			return events;
		}
		catch (Throwable t) {
			Log.e("GlassWidgets", "fetchCalendarEvents failed", t);
			return null;
		}
		finally {
			if ( cursor!=null )
				cursor.close();
		}
	}

	private Uri buildQueryUri() {
		// Each bound comes from a fresh Calendar at the current time: the start is one calendar
		// day earlier, the end one calendar year later.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -1);	// we go 24 hours into the past
		long startTime = calendar.getTimeInMillis();
		calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, 1);
		long endTime = calendar.getTimeInMillis();

		Uri.Builder uriBuilder = LegacyCalendarContract.Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(uriBuilder, startTime);
		ContentUris.appendId(uriBuilder, endTime);
		return uriBuilder.build();
	}	
	
	private String buildWhereClause(String[] calendarIDs) {
		Time currentTime = new Time();
		currentTime.setToNow();
		long now = currentTime.toMillis(true);
		// gmtoff is the local offset in seconds, so the Julian day is the local day, matching the
		// provider's endDay column.
		int currentJulianDay = Time.getJulianDay(now, currentTime.gmtoff);
		// For example 14:05 gives 845, so an instance ending today at 14:05 still matches because
		// of the >= test.
		int currentMinutesOfDay = currentTime.hour * 60 + currentTime.minute;

		// Select all events where the end time is in the future,
		// using the "endDay" and "endMinute" columns
		String whereClause = "(" + LegacyCalendarContract.Instances.END_DAY + " > " + currentJulianDay + 
				" or (" + LegacyCalendarContract.Instances.END_DAY + " = " + currentJulianDay + 
				" and " + LegacyCalendarContract.Instances.END_MINUTE + " >= " + currentMinutesOfDay + 
				"))";

		// A null or empty array adds no calendar filter, so instances from every calendar are
		// returned.
		if ( calendarIDs!=null && calendarIDs.length>0 ) {
			// Add $whereClause and calendar_id in (x, y, z)
			whereClause += " and " + LegacyCalendarContract.Instances.CALENDAR_ID + " in (" + calendarIDs[0];
			for (int i=1; i<calendarIDs.length; i++ ) {
				whereClause += ", " + calendarIDs[i];
			}
			whereClause += ")";
		}

		return whereClause;
	}

}
