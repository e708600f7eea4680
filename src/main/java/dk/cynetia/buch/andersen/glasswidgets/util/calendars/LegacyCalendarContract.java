/*
 * Names the calendar provider's URIs, column names and projections, all under the
 * com.android.calendar authority. Each PROJECTION_*_INDEX constant is the position of a column in
 * its class's PROJECTION array, so reordering or inserting columns requires updating those indexes
 * and the readers in LegacyCalendarAPI.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.calendars;

import android.net.Uri;

/**
 * Contract for the internal Android calendar content provider.
 */
@Deprecated
public final class LegacyCalendarContract {

	private static final String AUTHORITY = "com.android.calendar";
	
	public static final class Calendars {

		public static final Uri CONTENT_URI =
			Uri.parse("content://" + AUTHORITY + "/calendars");
		
		public final static String _ID = "_id";
		public final static String NAME = "name";
		public final static String CALENDAR_DISPLAY_NAME = "calendar_displayName";

		public static final String[] PROJECTION = {
			_ID,
			CALENDAR_DISPLAY_NAME,
		};

		/**
		 * Position of _ID in PROJECTION.
		 */
		public static final int PROJECTION_ID_INDEX = 0;
		/**
		 * Position of CALENDAR_DISPLAY_NAME in PROJECTION; NAME itself is not projected.
		 */
		public static final int PROJECTION_NAME_INDEX = 1;

	}
	
	public static final class Instances {
		
		/**
		 * Callers append begin and end milliseconds as two further path segments to select the
		 * instances in that window.
		 */
		public static final Uri CONTENT_URI =
			Uri.parse("content://" + AUTHORITY + "/instances/when");

		public final static String EVENT_ID = "event_id";
		public final static String ALL_DAY = "allDay";
		public final static String BEGIN = "begin";
		public final static String END = "end";
		public final static String START_DAY = "startDay";
		public final static String END_DAY = "endDay";
		public final static String START_MINUTE = "startMinute";
		public final static String END_MINUTE = "endMinute";
		public final static String TITLE = "title";
		public final static String EVENT_LOCATION = "eventLocation";
		/**
		 * Used in the where clause to filter by calendar, not read from the cursor.
		 */
		public final static String CALENDAR_ID = "calendar_id";
		
		public static final String[] PROJECTION = {
			EVENT_ID,
			TITLE,
			EVENT_LOCATION,
			ALL_DAY,
			BEGIN,
			END,
			START_DAY,
			START_MINUTE,
			END_DAY,
			END_MINUTE,
		};
		
		/**
		 * ASC binds to title only; begin gets SQL's default ascending order, so instances sort by
		 * begin time, ties by title.
		 */
		public final static String DEFAULT_SORT_ORDER = BEGIN + ", " + TITLE + " ASC";

		/**
		 * These ten indexes follow PROJECTION order from 0 to 9.
		 */
		public static final int PROJECTION_EVENT_ID_INDEX = 0;
		public static final int PROJECTION_TITLE_INDEX = 1;
		public static final int PROJECTION_LOCATION_INDEX = 2;
		public static final int PROJECTION_ALL_DAY_INDEX = 3;
		public static final int PROJECTION_BEGIN_INDEX = 4;
		public static final int PROJECTION_END_INDEX = 5;
		public static final int PROJECTION_START_DAY_INDEX = 6;
		public static final int PROJECTION_START_MINUTE_INDEX = 7;
		public static final int PROJECTION_END_DAY_INDEX = 8;
		public static final int PROJECTION_END_MINUTE_INDEX = 9;

	}

	public static final class Events {

		public static final Uri CONTENT_URI =
			Uri.parse("content://" + AUTHORITY + "/events");

	}

	/**
	 * Intent extra keys carrying an event's begin and end times, exposed through
	 * getEventExtraBeginTime and getEventExtraEndTime.
	 */
	public static final String EXTRA_EVENT_BEGIN_TIME = "beginTime";

	public static final String EXTRA_EVENT_END_TIME = "endTime";

}
