/*
 * Builds the right clock panel showing the current hour, a fixed colon, the minute and an AM/PM
 * marker, each in its own text view, for the time zone and time format set through setTimeOptions.
 * Text color and the click intent on the whole panel come from the shared base fields.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeUtilities;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeZoneUtility;

import java.util.Calendar;

public class ClockPanelBuilder extends AbstractPanelBuilder {

    private String timeFormat;
    private String timezone;

    public ClockPanelBuilder(Context context) {
        super(context);
    }

    public void setTimeOptions(String timeFormat, String timezone) {
        this.timeFormat = timeFormat;
        this.timezone = timezone;
    }

    @Override
    protected RemoteViews buildViews() {
        // The time is read once and every piece below comes from that one Calendar, so hour and
        // minute can't straddle a minute change.
        Calendar calendarTime = Calendar.getInstance(TimeZoneUtility
                .getTimeZone(timezone));
        String clockHour = TimeUtilities.getFormattedHour(timeFormat,
                calendarTime);
        // The colon is constant but still set on each build, together with its color.
        String clockColon = ":";
        String clockMinute = TimeUtilities
                .getFormattedMinute(calendarTime);
        // Depends on timeFormat as well, so a format without AM/PM can yield an empty marker.
        String clockAmPm = TimeUtilities.getFormattedAmPm(timeFormat,
                calendarTime);

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.panel_right_time);
        views.setTextColor(R.id.clock_hour, textColor);
        views.setTextColor(R.id.clock_colon, textColor);
        views.setTextColor(R.id.clock_minute, textColor);
        views.setTextColor(R.id.clock_am_pm, textColor);
        views.setTextViewText(R.id.clock_hour, clockHour);
        views.setTextViewText(R.id.clock_colon, clockColon);
        views.setTextViewText(R.id.clock_minute, clockMinute);
        views.setTextViewText(R.id.clock_am_pm, clockAmPm);
        // The click target is the whole right panel, not the individual digits.
        views.setOnClickPendingIntent(R.id.right_panel, pendingIntent);
        return views;
    }

}
