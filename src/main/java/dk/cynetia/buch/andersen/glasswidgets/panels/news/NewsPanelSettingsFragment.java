/*
 * Builds the news panel's settings controls from the stored NewsPanelSettings and saves edits
 * through NewsStore.NewsPanelSettingsDao. Each feed's definition string is both the value stored
 * for it and the input NewsFeed parses to get its title. A chosen feed therefore round-trips as
 * the same string that load decodes back into a NewsFeed.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.news;

import android.content.ContentValues;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.provider.NewsPanelSettings;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.provider.NewsStore;
import dk.cynetia.buch.andersen.glasswidgets.settings.PanelSettingsFragment;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The news panel's settings: the feeds, chosen from the three lists of feeds, detail level,
 * update frequency, auto scroll and text size.
 */
public class NewsPanelSettingsFragment extends PanelSettingsFragment {

	public static NewsPanelSettingsFragment newInstance(int appWidgetId, WidgetStyle config) {
		return withArguments(new NewsPanelSettingsFragment(), appWidgetId, config);
	}

	@Override
	protected void addControls() {
		List<String> definitions = new ArrayList<>();
		// The feeds of the three resource arrays are joined in this order, so titles[i] and the
		// definition at index i stay paired.
		for (int feeds : new int[] {R.array.google_news_feeds, R.array.other_news_feeds, R.array.local_news_feeds}) {
			definitions.addAll(Arrays.asList(getResources().getStringArray(feeds)));
		}
		String[] titles = new String[definitions.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = new NewsFeed(definitions.get(i)).title;
		}
		// Loaded with feeds, since the multi-choice control must preselect the feeds already
		// chosen.
		NewsPanelSettings settings = NewsStore.NewsPanelSettingsDao.load(getActivity(), appWidgetId, true);
		List<String> chosen = new ArrayList<>();
		for (NewsFeed feed : settings.feeds) {
			chosen.add(feed.newsFeedDefinition);
		}
		addMultiChoice("news_sources", R.string.news_preferences_news_feed_title, titles,
				definitions.toArray(new String[0]), ListPreferenceMultiSelect.encodeStoredValueForAllEntries(chosen.toArray(new String[0])));
		addChoice("detail_level", R.string.news_preferences_details_title, getResources().getStringArray(R.array.news_panel_detail_levels),
				new String[] {"0", "1", "2"}, Integer.toString(settings.detailLevel));
		// The values "0" to "5" are the refreshInterval codes: 0 is daily, 4 is quarter-hourly and
		// 5 is never.
		addChoice("update_frequency", R.string.news_preferences_refresh_interval_title,
				getResources().getStringArray(R.array.news_panel_update_frequencies), new String[] {"0", "1", "2", "3", "4", "5"},
				Integer.toString(settings.refreshInterval));
		addCheckBox("auto_scroll", R.string.fragment_settings_news_auto_scroll, settings.isAutoScrollEnabled());
		addNumber("text_size", R.string.fragment_settings_text_size, settings.textSizeDp);
	}

	@Override
	protected void save(ContentValues values) {
		NewsStore.NewsPanelSettingsDao.save(getActivity(), appWidgetId, values);
	}
}
