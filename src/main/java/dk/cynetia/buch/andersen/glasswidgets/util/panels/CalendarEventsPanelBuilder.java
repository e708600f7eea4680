/*
 * Builds the right calendar panel: four text lines filled from the first four events in the list
 * set by setEvents, plus back and forward buttons wired to the scroll intents. Each event line is
 * picked by how near its start is (today, this week, this year, otherwise), giving an upper-cased
 * date/time prefix followed by the title. setDateOptions must run before building, since its
 * formats and flags feed every event line, and the shared text color applies to all four lines.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeUtilities;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarEvent;

import java.util.List;
import java.util.Locale;

public class CalendarEventsPanelBuilder extends AbstractPanelBuilder {

    /**
     * Clicked from calendar_button_1 and calendar_button_2; null until setScrollPendingIntents is
     * called.
     */
    private PendingIntent scrollBackPendingIntent;
    private PendingIntent scrollForwardPendingIntent;
    private String timeFormat;
    private String dateFormat;
    /**
     * True uses the device's default locale for day and time names, false forces Locale.US.
     */
    private boolean translateDates;
    /**
     * When false, events outside this week show only their date, without a time.
     */
    private boolean showTimeForAllEvents;
    private List<CalendarEvent> events;

    public CalendarEventsPanelBuilder(Context context) {
        super(context);
    }

    public void setScrollPendingIntents(PendingIntent back,
            PendingIntent forward) {
        this.scrollBackPendingIntent = back;
        this.scrollForwardPendingIntent = forward;
    }

    public void setDateOptions(String timeFormat, String dateFormat,
            boolean translateDates, boolean showTimeForAllEvents) {
        this.timeFormat = timeFormat;
        this.dateFormat = dateFormat;
        this.translateDates = translateDates;
        this.showTimeForAllEvents = showTimeForAllEvents;
    }

    public void setEvents(List<CalendarEvent> events) {
        this.events = events;
    }

    /**
     * Always fills exactly four lines; with no events the no-future-events message goes on the
     * second line and the others are blank. With fewer than four events the missing positions come
     * back null from getFormattedEventText, so for example two events leave lines three and four
     * without text.
     */
    public RemoteViews buildViews() {
        CharSequence eventText1;
        CharSequence eventText2;
        CharSequence eventText3;
        CharSequence eventText4;

        if (events == null || events.isEmpty()) {
            eventText1 = "";
            eventText2 = context.getString(R.string.calendar_no_future_events);
            eventText3 = "";
            eventText4 = "";
        } else {
            eventText1 = this.getFormattedEventText(0);
            eventText2 = this.getFormattedEventText(1);
            eventText3 = this.getFormattedEventText(2);
            eventText4 = this.getFormattedEventText(3);
        }

        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.panel_right_calendar_events);
        rv.setOnClickPendingIntent(R.id.calendar_button_1, this.scrollBackPendingIntent);
        rv.setOnClickPendingIntent(R.id.calendar_button_2, this.scrollForwardPendingIntent);
        this.buildEventLine(rv, R.id.calendar_event_1, eventText1);
        this.buildEventLine(rv, R.id.calendar_event_2, eventText2);
        this.buildEventLine(rv, R.id.calendar_event_3, eventText3);
        this.buildEventLine(rv, R.id.calendar_event_4, eventText4);
        return rv;
    }

    /**
     * Returns null when the list has no entry at position; otherwise picks one of four formatters,
     * and the first matching time test wins, so the today check is made before the week and year
     * checks.
     */
    private CharSequence getFormattedEventText(int position) {
        CharSequence eventText = null;
        Locale locale;

        if (events != null && events.size() > position) {

            CalendarEvent event = events.get(position);

            if (translateDates) {
                locale = Locale.getDefault();
            } else {
                locale = Locale.US;
            }

            String title = event.title;
            // A null title becomes empty so appending it below never writes the text "null".
            if (title == null) { title = ""; }
            Time eventTime = event.beginTime;

            if (eventTime == null) {
                // An event without a start time still gets a line, with a placeholder in place of
                // the time.
                eventText = "??.?? " + title;
            } else {
                if (TimeUtilities.isToday(eventTime)) {
                    eventText = this.getEventTextForToday(locale, title, eventTime);
                } else if (TimeUtilities.isThisWeek(eventTime)) {
                    eventText = this.getEventTextForThisWeek(locale, title, eventTime);
                } else if (TimeUtilities.isThisYear(eventTime)) {
                    eventText = this.getEventTextForThisYear(locale, title, eventTime);
                } else {
                    // Everything that fails the three earlier tests lands here, and it is the only
                    // branch whose date call passes true.
                    eventText = this.getEventTextForNextYear(locale, title, eventTime);
                }
            }
        }
        return eventText;
    }

    /**
     * Today's events show only the time, or nothing for all-day events, before the title.
     */
    private CharSequence getEventTextForToday(Locale locale,
            String title, Time eventTime) {
        String finalTitle;
        String time = "";
        if (!eventTime.allDay) {
            time += TimeUtilities.getFormattedTime(locale, timeFormat,
                    eventTime) + " ";
        }

        finalTitle = time.toUpperCase();
        SpannableStringBuilder eventText = new SpannableStringBuilder();
        eventText.append(finalTitle);
        eventText.append(title);
        // Unlike the other formatters, the bold span covers the whole line, title included.
        eventText.setSpan(new StyleSpan(Typeface.BOLD), 0,
                eventText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return eventText;

    }

    /**
     * Both branches add the short weekday; only timed events also get the time, so an all-day
     * event reads weekday then title.
     */
    private CharSequence getEventTextForThisWeek(Locale locale,
            String title, Time eventTime) {
        String finalTitle;
        String time = "";
        if (eventTime.allDay) {
            time += TimeUtilities.getFormattedDayOfWeekShort(locale, eventTime) + " ";
        } else {
            time += TimeUtilities.getFormattedDayOfWeekShort(locale, eventTime) + " ";
            time += TimeUtilities.getFormattedTime(locale, timeFormat, eventTime) + " ";
        }
        finalTitle = time.toUpperCase();
        SpannableStringBuilder eventText = new SpannableStringBuilder();
        eventText.append(finalTitle);
        eventText.append(title);
        // The span stops at the prefix length, so only the date/time part is bold and the title
        // stays plain.
        eventText.setSpan(new StyleSpan(Typeface.BOLD), 0, time.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return eventText;

    }

    private CharSequence getEventTextForThisYear(Locale locale,
            String title, Time eventTime) {
        String finalTitle;
        // The date comes first here, and the time is added only for timed events when
        // showTimeForAllEvents is set.
        String time = TimeUtilities.getFormattedDate(locale, dateFormat, false,
                eventTime) + " ";
        if (!eventTime.allDay && this.showTimeForAllEvents) {
            time += TimeUtilities.getFormattedTime(locale, timeFormat, eventTime) + " ";
        }
        finalTitle = time.toUpperCase();
        SpannableStringBuilder eventText = new SpannableStringBuilder();
        eventText.append(finalTitle);
        eventText.append(title);
        eventText.setSpan(new StyleSpan(Typeface.BOLD), 0, time.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return eventText;

    }

    private CharSequence getEventTextForNextYear(Locale locale,
            String title, Time eventTime) {
        String finalTitle = "";
        String time = TimeUtilities.getFormattedDate(locale, dateFormat, true,
                eventTime) + " ";
        if (!eventTime.allDay && this.showTimeForAllEvents) {
            time += TimeUtilities.getFormattedTime(locale, timeFormat, eventTime) + " ";
        }
        finalTitle = time.toUpperCase();
        SpannableStringBuilder eventText = new SpannableStringBuilder();
        eventText.append(finalTitle);
        eventText.append(title);
        eventText.setSpan(new StyleSpan(Typeface.BOLD), 0, time.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return eventText;

    }

    /**
     * Applies the shared text color and the text to one of the four event lines.
     */
    private void buildEventLine(RemoteViews views, int viewId,
            CharSequence text) {
        views.setTextColor(viewId, textColor);
        views.setTextViewText(viewId, text);
    }

}
