/*
 * Picks a calendar implementation by platform version. getInstance creates a LegacyCalendarAPI
 * below Ice Cream Sandwich and an ICSCalendarAPI otherwise, stores it in a static field, and
 * returns that same object on later calls. Subclasses list calendars, fetch upcoming events (all
 * of them or a page from startIndex), and supply the event URI and the begin and end extra names.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.calendars;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.List;

public abstract class CalendarAPI
{
    private static CalendarAPI instance;

    public static CalendarAPI getInstance()
    {
        if (instance != null)   return instance;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            instance = new LegacyCalendarAPI();
        }
        else
        {
            instance = new ICSCalendarAPI();
        }

        return instance;
    }

    public abstract AvailableCalendars fetchCalendars(Context context);

    public abstract List<CalendarEvent> fetchAllCalendarEvents(Context context, String[] calendarIds);

    public abstract List<CalendarEvent> fetchNextCalendarEvents(Context context, String[] calendarIds, int startIndex, int number);

    public abstract Uri getEventURI();

    public abstract String getEventExtraBeginTime();

    public abstract String getEventExtraEndTime();
}
