/*
 * Builds the date panel's two controls from its stored settings and writes edits back through
 * DatePanelStore.DatePanelSettingsDao. The control keys abbreviate_date and intent are the columns
 * the loader reads. A key that differs from its column leaves the panel on that setting's default.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.date;

import android.content.ContentValues;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.date.provider.DatePanelSettings;
import dk.cynetia.buch.andersen.glasswidgets.panels.date.provider.DatePanelStore;
import dk.cynetia.buch.andersen.glasswidgets.settings.PanelSettingsFragment;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;

/**
 * The date panel's settings: abbreviate date and tap action.
 */
public class DatePanelSettingsFragment extends PanelSettingsFragment {

	public static DatePanelSettingsFragment newInstance(int appWidgetId, WidgetStyle config) {
		return withArguments(new DatePanelSettingsFragment(), appWidgetId, config);
	}

	@Override
	protected void addControls() {
		DatePanelSettings settings = DatePanelStore.DatePanelSettingsDao.load(getActivity(), appWidgetId);
		addCheckBox("abbreviate_date", R.string.fragment_settings_abbreviate_date, settings.abbreviateDate);
		// A missing stored tap action shows as HotSpotIntents.DEFAULT_HOT_SPOT, the loader's
		// fallback.
		addTapAction("intent", settings.hotSpot);
	}

	@Override
	protected void save(ContentValues values) {
		DatePanelStore.DatePanelSettingsDao.save(getActivity(), appWidgetId, values);
	}
}
