/*
 * Wraps one calendar event instance with its calendar's display colour and turns its begin and end
 * into the texts of the three list styles. CalendarLoader builds each one with Time values whose
 * allDay flag it sets, and every text method branches on that flag. The calendar provider keeps
 * all-day instances at UTC midnight, so their dates are formatted with FORMAT_UTC. Timed events
 * use the local zone and the timeFormat flags.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

/**
 * An event instance of the calendar panel: the calendar event of util.calendars with the colour
 * of its calendar, and the texts that the list styles show for its time.
 */
public class CalendarEvent extends dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarEvent {

	/** When the event starts. */
	public final Time startTime;
	/** When the event leaves the list: when it ends. */
	public final Time refreshTime;
	/**
	 * The instance's display colour, as read by CalendarLoader.
	 */
	public final int color;

	public CalendarEvent(long eventId, String eventTitle, String location, Time beginTime, Time endTime,
			long beginMillis, long endMillis, int color) {
		super(eventId, eventTitle, location, beginTime, endTime, beginMillis, endMillis);
		this.startTime = beginTime;
		this.refreshTime = endTime;
		this.color = color;
	}

	/** 1 for the 24-hour clock, 2 for the 12-hour clock, else the device's choice. */
	private static int timeFlags(int timeFormat) {
		// With neither flag set, DateUtils follows the device's 12/24-hour setting. For example,
		// timeFormat 1 adds FORMAT_24HOUR, so a start at half past two in the afternoon shows as
		// 14:30.
		return timeFormat == 1 ? DateUtils.FORMAT_24HOUR : timeFormat == 2 ? DateUtils.FORMAT_12HOUR : 0;
	}

	private boolean isAllDay() {
		return startTime.allDay;
	}

	/** The time today, else the weekday and the time; the weekday alone for an all-day event. */
	public String getCompactTimeText(Context context, int timeFormat) {
		int flags = timeFlags(timeFormat);
		if (isAllDay()) {
			// An all-day event today needs no time text. On another day only its abbreviated
			// weekday is shown, formatted in UTC so the local zone cannot shift it to the day
			// before.
			return DateUtils.isToday(beginMillis) ? "" : DateUtils.formatDateTime(context, beginMillis, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_UTC);
		}
		if (!DateUtils.isToday(beginMillis)) {
			// Events that do not start today get the abbreviated weekday before the time, so a
			// later day is not taken for today.
			flags |= DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY;
		}
		return DateUtils.formatDateTime(context, beginMillis, flags | DateUtils.FORMAT_SHOW_TIME);
	}

	/** The date and the time from start to end. */
	public String getDetailedTimeText(Context context, int timeFormat) {
		if (isAllDay()) {
			return DateUtils.formatDateTime(context, beginMillis, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_UTC);
		}
		return DateUtils.formatDateRange(context, beginMillis, endMillis, timeFlags(timeFormat) | DateUtils.FORMAT_SHOW_WEEKDAY
				| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
	}

	/** The time of the event under its date's header; none for an all-day event. */
	public String getGroupedTimeText(Context context, int timeFormat) {
		return isAllDay() ? "" : DateUtils.formatDateTime(context, beginMillis, timeFlags(timeFormat) | DateUtils.FORMAT_SHOW_TIME);
	}

	/** The date's header: the weekday and the date. */
	public String getDateText(Context context, int timeFormat) {
		return DateUtils.formatDateTime(context, beginMillis, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
				| (isAllDay() ? DateUtils.FORMAT_UTC : 0));
	}
}
