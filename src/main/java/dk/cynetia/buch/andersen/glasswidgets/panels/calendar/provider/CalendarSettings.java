/*
 * Holds one calendar panel's stored settings and turns them into the Instances query. getSelection
 * and getSelectionArgs must be used together: both decode the same calendars string, and the
 * placeholders of one line up with the arguments of the other.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider;

import android.content.Context;
import android.provider.CalendarContract;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a calendar panel, and the selection of the events that it lists.
 */
public class CalendarSettings {
	/** The selected calendars' ids in ListPreferenceMultiSelect's stored form; null or empty for all. */
	public final String calendars;
	/** How many days ahead the list reaches. */
	public final int range;
	/** 0 compact, 1 detailed, 2 grouped under date headers. */
	public final int listStyle;
	/** 1 for the 24-hour clock, 2 for the 12-hour clock, 0 for the device's choice. */
	public final int timeFormat;
	/** The text size in dp. */
	public final int fontSize;
	/**
	 * Whether each event shows its calendar's colour.
	 */
	public final boolean showColor;

	public CalendarSettings(String calendars, int range, int listStyle, int timeFormat, int fontSize, boolean showColor) {
		this.calendars = calendars;
		this.range = range;
		this.listStyle = listStyle;
		this.timeFormat = timeFormat;
		this.fontSize = fontSize;
		this.showColor = showColor;
	}

	/** The events not yet over that start within the range, of the selected calendars. */
	public String getSelection() {
		StringBuilder selection = new StringBuilder(CalendarContract.Instances.END + " >= ? AND "
				+ CalendarContract.Instances.BEGIN + " <= ?");
		String[] ids = ListPreferenceMultiSelect.decodeStoredValue(calendars);
		// When decoding gives no ids, no calendar clause is added and every calendar matches.
		// Otherwise there is one placeholder per id; for example, two ids give CALENDAR_ID IN (?,
		// ?).
		if (ids != null) {
			selection.append(" AND ").append(CalendarContract.Instances.CALENDAR_ID).append(" IN (");
			for (int i = 0; i < ids.length; i++) {
				selection.append(i == 0 ? "?" : ", ?");
			}
			selection.append(')');
		}
		return selection.toString();
	}

	public String[] getSelectionArgs() {
		long now = System.currentTimeMillis();
		List<String> args = new ArrayList<>();
		args.add(Long.toString(now));
		// The long factor keeps the product from overflowing int: a 30-day range is 2,592,000,000
		// ms, past int's 2,147,483,647. The arguments follow the placeholders in order: now for
		// END, now plus the range for BEGIN, then the ids.
		args.add(Long.toString(now + range * 24L * 3600 * 1000));
		String[] ids = ListPreferenceMultiSelect.decodeStoredValue(calendars);
		if (ids != null) {
			for (String id : ids) {
				args.add(id);
			}
		}
		return args.toArray(new String[0]);
	}

	/** The text that the empty list shows. */
	public CharSequence getEmptyText(Context context) {
		return context.getResources().getQuantityString(R.plurals.fragment_panel_calendar_empty, range, range);
	}
}
