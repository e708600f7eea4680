/*
 * Builds the calendar panel's settings controls from its stored settings and writes edited values
 * back through CalendarLoader.CalendarSettingsStore. The key given to each control is the column
 * name that CalendarSettingsStore.load reads. Renaming a key on either side makes that setting
 * fall back to its default.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.calendar;

import android.content.ContentValues;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider.CalendarLoader;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider.CalendarSettings;
import dk.cynetia.buch.andersen.glasswidgets.settings.PanelSettingsFragment;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.AvailableCalendars;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarAPI;

/**
 * The calendar panel's settings: the calendars chosen from the device's list (none for all),
 * range, list style, time format, text size and show colour.
 */
public class CalendarSettingsFragment extends PanelSettingsFragment {

	public static CalendarSettingsFragment newInstance(int appWidgetId, WidgetStyle config) {
		return withArguments(new CalendarSettingsFragment(), appWidgetId, config);
	}

	@Override
	protected void addControls() {
		CalendarSettings settings = CalendarLoader.CalendarSettingsStore.load(getActivity(), appWidgetId);
		AvailableCalendars calendars = CalendarAPI.getInstance().fetchCalendars(getActivity());
		// When CalendarAPI returns no calendar list (null), the calendars control is left out of
		// the screen.
		if (calendars != null) {
			addMultiChoice("calendars", R.string.calendar_preferences_calendars_title, calendars.getCalendarNames(),
					calendars.getCalendarIds(), settings.calendars);
		}
		addNumber("range", R.string.fragment_settings_calendar_range, settings.range);
		// The choice values "0" to "2" are the stored listStyle numbers as strings, in the order
		// of the calendar_list_styles entries. settings.listStyle is turned into the same string
		// form so the current style is preselected.
		addChoice("style", R.string.fragment_settings_calendar_style, getResources().getStringArray(R.array.calendar_list_styles),
				new String[] {"0", "1", "2"}, Integer.toString(settings.listStyle));
		// Stored under date_format, which load reads back as timeFormat: "1" is the 24-hour clock,
		// "2" the 12-hour clock and "0" the device's choice.
		addChoice("date_format", R.string.date_and_time_format_preferences_time_format_title,
				getResources().getStringArray(R.array.calendar_time_formats), new String[] {"0", "1", "2"},
				Integer.toString(settings.timeFormat));
		addNumber("text_size", R.string.fragment_settings_text_size, settings.fontSize);
		addCheckBox("show_color", R.string.fragment_settings_calendar_show_color, settings.showColor);
	}

	@Override
	protected void save(ContentValues values) {
		CalendarLoader.CalendarSettingsStore.save(getActivity(), appWidgetId, values);
	}
}
