/*
 * Builds the clock panel's settings controls from the stored ClockSettings and saves edits through
 * ClockProvider.ClockSettingsLoader. The time zone makes a round trip: a null stored zone is shown
 * as TimeZoneUtility.DEFAULT_TIMEZONE_ID, and save turns that id back into null.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.clock;

import android.content.ContentValues;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.clock.provider.ClockProvider;
import dk.cynetia.buch.andersen.glasswidgets.panels.clock.provider.ClockSettings;
import dk.cynetia.buch.andersen.glasswidgets.settings.PanelSettingsFragment;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeZoneUtility;

import java.util.HashMap;
import java.util.List;

/**
 * The clock panel's settings: show date, show alarm, text size, time zone and tap action.
 */
public class ClockSettingsFragment extends PanelSettingsFragment {

	public static ClockSettingsFragment newInstance(int appWidgetId, WidgetStyle config) {
		return withArguments(new ClockSettingsFragment(), appWidgetId, config);
	}

	@Override
	protected void addControls() {
		ClockSettings settings = ClockProvider.ClockSettingsLoader.load(getActivity(), appWidgetId);
		addCheckBox("show_date", R.string.fragment_settings_show_date, settings.showDate);
		addCheckBox("show_alarm", R.string.fragment_settings_show_alarm, settings.showAlarm);
		addNumber("text_size", R.string.fragment_settings_text_size, settings.textSize);
		List<HashMap<String, Object>> zones = TimeZoneUtility.getTimeZoneList(getActivity());
		// Splits the zone list's maps into parallel arrays of display names and ids, so names[i]
		// labels ids[i].
		String[] names = new String[zones.size()];
		String[] ids = new String[zones.size()];
		for (int i = 0; i < zones.size(); i++) {
			names[i] = (String) zones.get(i).get("name");
			ids[i] = (String) zones.get(i).get("id");
		}
		addChoice("timezone", R.string.fragment_settings_time_zone, names, ids,
				settings.timeZone == null ? TimeZoneUtility.DEFAULT_TIMEZONE_ID : settings.timeZone);
		// The tap action is stored under the intent column, the one that ClockSettingsLoader.load
		// reads with DEFAULT_HOT_SPOT as its fallback.
		addTapAction("intent", settings.hotSpot);
	}

	@Override
	protected void save(ContentValues values) {
		// The device's zone is stored as no zone.
		if (TimeZoneUtility.DEFAULT_TIMEZONE_ID.equals(values.getAsString("timezone"))) {
			// Null is what load hands back as timeZone for the device's zone.
			values.putNull("timezone");
		}
		ClockProvider.ClockSettingsLoader.save(getActivity(), appWidgetId, values);
	}
}
