/*
 * Edits only the news label panel's tap action, which is kept in the same per-widget news settings
 * row that NewsPanelSettingsFragment writes.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.news;

import android.content.ContentValues;

import dk.cynetia.buch.andersen.glasswidgets.panels.news.provider.NewsStore;
import dk.cynetia.buch.andersen.glasswidgets.settings.PanelSettingsFragment;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;

/**
 * The news label panel's settings: its tap action.
 */
public class NewsLabelPanelSettingsFragment extends PanelSettingsFragment {

	public static NewsLabelPanelSettingsFragment newInstance(int appWidgetId, WidgetStyle config) {
		return withArguments(new NewsLabelPanelSettingsFragment(), appWidgetId, config);
	}

	@Override
	protected void addControls() {
		// Loads without feeds, so the stored feed list is not decoded; only hotSpot is needed
		// here.
		addTapAction("intent", NewsStore.NewsPanelSettingsDao.load(getActivity(), appWidgetId, false).hotSpot);
	}

	@Override
	protected void save(ContentValues values) {
		NewsStore.NewsPanelSettingsDao.save(getActivity(), appWidgetId, values);
	}
}
