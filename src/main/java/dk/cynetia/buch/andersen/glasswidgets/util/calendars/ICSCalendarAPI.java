/*
 * Reads calendars and events through the CalendarContract provider on Ice Cream Sandwich and
 * later. fetchCalendars loads calendar ids and names into AvailableCalendars. The event methods
 * query the Instances table over a window from one day ago to one year ahead. They keep only
 * instances that end now or later, optionally limited to the given calendars, and build a
 * CalendarEvent from each row. fetchNextCalendarEvents pages through results by adding an SQL
 * limit to the sort order. Both fetch paths return null when no cursor comes back or anything is
 * thrown, and close their cursor in a finally block.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.calendars;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * CalendarContract exists only from API 14; CalendarAPI.getInstance creates this class only on Ice
 * Cream Sandwich or newer.
 */
@SuppressLint("NewApi")
public class ICSCalendarAPI extends CalendarAPI
{
    /**
     * Protected, so instances come from the package or subclasses, such as
     * CalendarAPI.getInstance.
     */
    protected ICSCalendarAPI()
    {
    }

    @Override
    public AvailableCalendars fetchCalendars(Context context)
    {
        AvailableCalendars result = new AvailableCalendars();

        Cursor calendarCursor = null;

        try
        {
            // --- query calendars list ---
            Uri calendars = CalendarContract.Calendars.CONTENT_URI;

            ContentResolver resolver = context.getContentResolver();
            // Columns come back in CALENDARS_PROJECTION order, which the *_INDEX constants below
            // depend on.
            calendarCursor = resolver.query(calendars, CALENDARS_PROJECTION, null, null, null);

            if (calendarCursor == null)
            {
                Log.w("GlassWidgets", "fetchCalendars failed - no cursor returned by the contentResolver");
                // Null signals failure, which callers must handle separately from an empty
                // AvailableCalendars.
                return null;
            }

            // --- extract information from the cursor ---
            while (calendarCursor.moveToNext())
            {
                final String id = calendarCursor.getString(CALENDARS_PROJECTION_ID_INDEX);
                final String name = calendarCursor.getString(CALENDARS_PROJECTION_NAME_INDEX);

                // Looked up for every row, but addCalendar uses it only when the calendar's own
                // name is null or empty.
                String defaultName = context.getString(R.string.calendar_unnamed_calendar_entry);
                result.addCalendar(id, name, defaultName);
            }
        }
        catch (Throwable e)
        {
            Log.w("GlassWidgets", "fetchCalendars failed", e);
            return null;
        }
        finally
        {
            if (calendarCursor != null) calendarCursor.close();
        }

        return result;
    }

    @Override
    public List<CalendarEvent> fetchAllCalendarEvents(Context context, String[] calendarIds)
    {
        return fetchCalendarEvents(context, calendarIds, EVENTS_DEFAULT_SORT_ORDER);
    }

    @Override
    public List<CalendarEvent> fetchNextCalendarEvents(Context context, String[] calendarIds, int startIndex, int number)
    {
        // Example: startIndex 10 and number 5 give "begin, title ASC limit 10,5", which SQLite
        // reads as skipping 10 rows and returning 5.
        final String sortOrder = EVENTS_DEFAULT_SORT_ORDER + " limit " + startIndex + "," + number;
        return fetchCalendarEvents(context, calendarIds, sortOrder);
    }

    @Override
    public Uri getEventURI()
    {
        return CalendarContract.Events.CONTENT_URI;
    }

    @Override
    public String getEventExtraBeginTime()
    {
        return "beginTime";
    }

    @Override
    public String getEventExtraEndTime()
    {
        return "endTime";
    }


    /**
     * @param calendarIds null means all calendars
     */
    private List<CalendarEvent> fetchCalendarEvents(Context context, String[] calendarIds, String sortOrder)
    {
        List<CalendarEvent> result = new ArrayList<CalendarEvent>();

        // --- query nearest events ---
        Cursor eventCursor = null;

        Time now = new Time();
        now.setToNow();

        try
        {
            // The URI bounds the instance window; the where clause then drops instances that have
            // already ended.
            Uri eventsUri = buildQueryUri();
            String selection = buildWhereClause(calendarIds);

            ContentResolver resolver = context.getContentResolver();
            eventCursor = resolver.query(eventsUri, EVENTS_PROJECTION, selection, null, sortOrder);

            if (eventCursor == null)
            {
                Log.w("GlassWidgets", "fetchCalendarEvents failed - no cursor returned by the contentResolver");
                return null;
            }

            // --- extract information from the cursor ---
            while (eventCursor.moveToNext())
            {
                final long id = eventCursor.getLong(EVENTS_PROJECTION_EVENT_ID_INDEX);
                final String title = eventCursor.getString(EVENTS_PROJECTION_TITLE_INDEX);
                final String location = eventCursor.getString(EVENTS_PROJECTION_LOCATION_INDEX);

                final int allDay = eventCursor.getInt(ICSCalendarAPI.EVENTS_PROJECTION_ALL_DAY_INDEX);
                final long beginInMillis = eventCursor.getLong(ICSCalendarAPI.EVENTS_PROJECTION_BEGIN_INDEX);
                final long endInMillis = eventCursor.getLong(ICSCalendarAPI.EVENTS_PROJECTION_END_INDEX);
                // START_DAY and END_DAY are Julian day numbers, and START_MINUTE and END_MINUTE
                // are minutes since local midnight.
                int startDay = eventCursor.getInt(ICSCalendarAPI.EVENTS_PROJECTION_START_DAY_INDEX);
                int startMinute = eventCursor.getInt(ICSCalendarAPI.EVENTS_PROJECTION_START_MINUTE_INDEX);
                int endDay = eventCursor.getInt(ICSCalendarAPI.EVENTS_PROJECTION_END_DAY_INDEX);
                int endMinute = eventCursor.getInt(ICSCalendarAPI.EVENTS_PROJECTION_END_MINUTE_INDEX);

                Time startTime;
                startTime = new Time();
                // setJulianDay sets the date at midnight; normalize then carries the extra minutes
                // into hours, so a minute value of 570 becomes 09:30.
                startTime.setJulianDay(startDay);
                startTime.minute = startMinute;
                startTime.normalize(false);
                Time endTime;
                endTime = new Time();
                endTime.setJulianDay(endDay);
                endTime.minute = endMinute;
                endTime.normalize(false);
                // All-day instances are pinned to midnight on both ends with allDay set.
                if (allDay == 1)
                {
                    startTime.allDay = true;
                    startTime.hour = 0;
                    startTime.minute = 0;
                    startTime.second = 0;

                    endTime.allDay = true;
                    endTime.hour = 0;
                    endTime.minute = 0;
                    endTime.second = 0;
                }
                else
                {
                    startTime.allDay = false;
                    endTime.allDay = false;
                }

                CalendarEvent event = new CalendarEvent(id, title, location, startTime, endTime, beginInMillis, endInMillis);
                result.add(event);
            }
            // An empty list means no matching instances, which is different from the null returned
            // on failure.
            return result;
        }
        catch (Throwable e)
        {
            Log.e("GlassWidgets", "fetchCalendarEvents failed", e);
            return null;
        }
        finally
        {
            if (eventCursor != null)   eventCursor.close();
        }
    }

    private Uri buildQueryUri()
    {
        // --- query begin time (yesterday) ---
        Calendar calendarBeginTime = Calendar.getInstance();
        // The window starts one day back, so instances that began yesterday can still match if
        // they have not ended.
        calendarBeginTime.add(Calendar.DATE, -1);
        final long startMillis = calendarBeginTime.getTimeInMillis();

        // --- query end time (one year from now) ---
        Calendar calendarEndTime = Calendar.getInstance();
        calendarEndTime.add(Calendar.YEAR, 1);
        final long endMillis = calendarEndTime.getTimeInMillis();

        // --- build uri ---
        Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // appendId adds begin, then end, as path segments, the order that the Instances URI
        // expects.
        ContentUris.appendId(eventsUriBuilder, startMillis);
        ContentUris.appendId(eventsUriBuilder, endMillis);

        Uri eventsUri = eventsUriBuilder.build();
        return eventsUri;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private String buildWhereClause(String[] requestedCalendarIds)
    {
        // --- filter older events
        // Only events ending at or after "now" are selected
        Time beginTimeTime = new Time();
        beginTimeTime.setToNow();
        final long nowInMillis = beginTimeTime.toMillis(true);
        // Using the local gmtoff gives today's Julian day in local time, matching the END_DAY
        // column.
        final int nowAsJulianDay = Time.getJulianDay(nowInMillis, beginTimeTime.gmtoff);
        // Holds minutes since local midnight, so 14:05 gives 14 * 60 + 5 = 845, which is compared
        // against END_MINUTE.
        final int nowAsHourSinceMidnight = beginTimeTime.hour * 60 + beginTimeTime.minute;

        // An instance passes if it ends on a later day, or ends today at or after the current
        // minute.
        String beginTimeFilter = "(" +
                CalendarContract.Instances.END_DAY+ " > " + nowAsJulianDay +
                " or (" + CalendarContract.Instances.END_DAY + " = " + nowAsJulianDay + " and " + CalendarContract.Instances.END_MINUTE + " >= " + nowAsHourSinceMidnight + ")" +
                ")";

        String result = beginTimeFilter;
        // A null or empty array adds no calendar filter, so all calendars are included; ids {"1",
        // "4"} add " and calendar_id in (1, 4)".
        if (requestedCalendarIds != null && requestedCalendarIds.length != 0)
        {
            result +=
                " and " + CalendarContract.Instances.CALENDAR_ID + " in (" + requestedCalendarIds[0];

            for (int i = 1; i < requestedCalendarIds.length; i++)
            {
                result += ", " + requestedCalendarIds[i];
            }

            result += ")";
        }


        return result;
    }

    /**
     * The indices for the projection and query array
     */
    public static final int CALENDARS_PROJECTION_ID_INDEX = 0;
    /**
     * Must match the column order of CALENDARS_PROJECTION.
     */
    public static final int CALENDARS_PROJECTION_NAME_INDEX = 1;

    private static final String[] CALENDARS_PROJECTION =
        new String[]
                {
                        CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
                };

    /**
     * The indices for the projection and query array
     */
    public static final int EVENTS_PROJECTION_EVENT_ID_INDEX = 0;
    /**
     * Must match the column order of EVENTS_PROJECTION.
     */
    public static final int EVENTS_PROJECTION_TITLE_INDEX = 1;
    public static final int EVENTS_PROJECTION_LOCATION_INDEX = 2;
    public static final int EVENTS_PROJECTION_ALL_DAY_INDEX = 3;
    public static final int EVENTS_PROJECTION_BEGIN_INDEX = 4;
    public static final int EVENTS_PROJECTION_END_INDEX = 5;
    public static final int EVENTS_PROJECTION_START_DAY_INDEX = 6;
    public static final int EVENTS_PROJECTION_START_MINUTE_INDEX = 7;
    public static final int EVENTS_PROJECTION_END_DAY_INDEX = 8;
    public static final int EVENTS_PROJECTION_END_MINUTE_INDEX = 9;

    public static final String[] EVENTS_PROJECTION =
        new String[]
            {
                    CalendarContract.Instances.EVENT_ID,
                    CalendarContract.Instances.TITLE,
                    CalendarContract.Instances.EVENT_LOCATION,
                    CalendarContract.Instances.ALL_DAY,
                    CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.END,
                    CalendarContract.Instances.START_DAY,
                    CalendarContract.Instances.START_MINUTE,
                    CalendarContract.Instances.END_DAY,
                    CalendarContract.Instances.END_MINUTE
            };

    /**
     * Orders by begin time, then by title; begin also sorts ascending because that is SQL's
     * default.
     */
    public static final String EVENTS_DEFAULT_SORT_ORDER =
            CalendarContract.Instances.BEGIN + ", " + CalendarContract.Instances.TITLE + " ASC";

}
