/*
 * Builds the weather panel's settings controls from the stored WeatherConfig and writes them back
 * through WeatherContract. PanelSettingsFragment calls addControls when it creates its view and
 * save with the collected column values when paused, so each control's column name here must match
 * a weather_settings column.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.weather;

import android.content.ContentValues;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider.WeatherConfig;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider.WeatherContract;
import dk.cynetia.buch.andersen.glasswidgets.settings.PanelSettingsFragment;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;

/**
 * The weather panel's settings: location (a place, or GPS for the device's position), display
 * unit, update frequency and tap action.
 */
public class WeatherSettingsFragment extends PanelSettingsFragment {

	public static WeatherSettingsFragment newInstance(int appWidgetId, WidgetStyle config) {
		return withArguments(new WeatherSettingsFragment(), appWidgetId, config);
	}

	@Override
	protected void addControls() {
		WeatherConfig config = WeatherContract.Settings.get(getActivity(), appWidgetId);
		// A missing location is shown as "GPS"; if left unchanged it is saved back as that text,
		// which WeatherConfig.followsDevice treats the same as null.
		addText("location", R.string.fragment_settings_weather_location, config.location == null ? "GPS" : config.location);
		// The stored int is turned into a string so it can be matched against the choice values; a
		// stored value not among them selects the first entry.
		addChoice("display_unit", R.string.fragment_settings_weather_display_unit, getResources().getStringArray(R.array.temperature_units),
				new String[] {"0", "1"}, Integer.toString(config.displayUnit));
		addChoice("update_frequency", R.string.fragment_settings_weather_update_frequency,
				getResources().getStringArray(R.array.weather_update_frequencies), new String[] {"0", "1", "2"},
				Integer.toString(config.updateFrequency));
		addTapAction("click_action", config.clickAction);
	}

	@Override
	protected void save(ContentValues values) {
		WeatherContract.Settings.save(getActivity(), appWidgetId, values);
	}
}
