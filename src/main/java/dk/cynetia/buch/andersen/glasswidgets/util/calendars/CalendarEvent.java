/*
 * Holds one calendar event instance read from a provider: its id, title and location, plus its
 * begin and end both as Time objects and as epoch milliseconds. Every field except location is
 * final.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.calendars;

import android.text.format.Time;

public class CalendarEvent
{
    /** the event id */
    public final long id;

    public final String title;
    public String location;

    /**
     * ICSCalendarAPI sets these to midnight with allDay true for all-day events, while beginMillis
     * and endMillis keep the provider's raw values.
     */
    public final Time beginTime;
    public final Time endTime;

    public final long beginMillis;
    public final long endMillis;


    public CalendarEvent(long eventId, String eventTitle, String location, Time beginTime, Time endTime,
                         long beginMillis, long endMillis)
    {
        this.id = eventId;
        this.title = eventTitle;
        this.location = location;
        this.beginTime = beginTime;
        this.endTime = endTime;

        this.beginMillis = beginMillis;
        this.endMillis = endMillis;
    }
}
