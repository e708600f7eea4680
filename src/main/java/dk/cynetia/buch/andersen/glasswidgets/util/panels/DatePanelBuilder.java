/*
 * Builds the left date panel as three text lines (top, large center, bottom) for today's date in
 * the configured time zone. The dateFormat string chooses which of year, month and weekday go on
 * the top and bottom lines; the center always holds the day of the month. setDateOptions must run
 * before building because dateFormat is compared directly.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeUtilities;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeZoneUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePanelBuilder extends AbstractPanelBuilder {

    private String dateFormat;
    private boolean translateDates;
    private String timezone;

    public DatePanelBuilder(Context context) {
        super(context);
    }

    public void setDateOptions(String dateFormat, boolean translateDates, String timezone) {
        this.dateFormat = dateFormat;
        this.translateDates = translateDates;
        this.timezone = timezone;
    }

    @Override
    protected RemoteViews buildViews() {
        // Today is taken in the configured zone, so near midnight the shown date can differ from
        // the device's local date.
        Calendar calendartime = Calendar.getInstance(TimeZoneUtility.getTimeZone(timezone));
        Date time = calendartime.getTime();

        Locale timeLocale;

        // Only the weekday calls take this locale; the month calls receive translateDates itself.
        if (this.translateDates) {
            timeLocale = Locale.getDefault();
        } else {
            timeLocale = Locale.US;
        }

        String leftPanelTop;
        String leftPanelCenter;
        String leftPanelBottom;

        // Short month formats (DDMMYYYY, MMDDYYYY, YYYYMMDD) and long month formats (DDDMMMYYYY,
        // MMMDDDYYYY) share a layout in pairs. For example "MMDDYYYY" gives top "short month,
        // weekday", center the day number and bottom the year.
        if (dateFormat.equals("DDMMYYYY")) {
            leftPanelTop = TimeUtilities.getFormattedDayOfWeekLong(
                    timeLocale, time);
            leftPanelCenter = TimeUtilities.getFormattedDayOfMonth(time);
            leftPanelBottom = TimeUtilities.getShortFormattedMonth(time,
                    this.translateDates)
                    + ", " + TimeUtilities.getFormattedYear(time);
        } else if (dateFormat.equals("DDDMMMYYYY")) {
            leftPanelTop = TimeUtilities.getFormattedDayOfWeekLong(
                    timeLocale, time);
            leftPanelCenter = TimeUtilities.getFormattedDayOfMonth(time);
            leftPanelBottom = TimeUtilities.getLongFormattedMonth(time,
                    this.translateDates)
                    + ", " + TimeUtilities.getFormattedYear(time);
        } else if (dateFormat.equals("MMDDYYYY")) {
            leftPanelTop = TimeUtilities.getShortFormattedMonth(time,
                    this.translateDates)
                    + ", "
                    + TimeUtilities
                            .getFormattedDayOfWeekLong(timeLocale, time);
            leftPanelCenter = TimeUtilities.getFormattedDayOfMonth(time);
            leftPanelBottom = TimeUtilities.getFormattedYear(time);
        } else if (dateFormat.equals("MMMDDDYYYY")) {
            leftPanelTop = TimeUtilities.getLongFormattedMonth(time,
                    this.translateDates)
                    + ", "
                    + TimeUtilities
                            .getFormattedDayOfWeekLong(timeLocale, time);
            leftPanelCenter = TimeUtilities.getFormattedDayOfMonth(time);
            leftPanelBottom = TimeUtilities.getFormattedYear(time);
        } else if (dateFormat.equals("YYYYMMDD")) {
            leftPanelTop = TimeUtilities.getFormattedYear(time) + ", "
                    + TimeUtilities.getShortFormattedMonth(time, this.translateDates);
            leftPanelCenter = TimeUtilities.getFormattedDayOfMonth(time);
            leftPanelBottom = TimeUtilities.getFormattedDayOfWeekLong(
                    timeLocale, time);

        } else {
            leftPanelTop = TimeUtilities.getFormattedYear(time) + ", "
                    + TimeUtilities.getLongFormattedMonth(time, this.translateDates);
            leftPanelCenter = TimeUtilities.getFormattedDayOfMonth(time);
            leftPanelBottom = TimeUtilities.getFormattedDayOfWeekLong(
                    timeLocale, time);
        }

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.panel_left_date);
        views.setTextColor(R.id.left_panel_top, textColor);
        views.setTextColor(R.id.left_panel_center, textColor);
        views.setTextColor(R.id.left_panel_bottom, textColor);
        views.setTextViewText(R.id.left_panel_top, leftPanelTop);
        views.setTextViewText(R.id.left_panel_center, leftPanelCenter);
        views.setTextViewText(R.id.left_panel_bottom, leftPanelBottom);
        // Tapping anywhere on the left panel fires the shared intent.
        views.setOnClickPendingIntent(R.id.left_panel, pendingIntent);
        return views;
    }

}
