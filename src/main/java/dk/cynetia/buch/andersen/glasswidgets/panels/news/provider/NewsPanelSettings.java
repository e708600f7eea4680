/*
 * Holds a widget's news panel settings and derives the panel's label from the chosen feeds'
 * labels.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.news.provider;

import android.content.Context;
import android.text.TextUtils;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The settings of a widget's news panels.
 */
public class NewsPanelSettings {
	/** The chosen feeds; empty unless the settings were loaded with them. */
	public final List<NewsFeed> feeds;
	/** 0 daily, 1 twice a day, 2 hourly, 3 half-hourly, 4 quarter-hourly (not at night), else never. */
	public final int refreshInterval;
	/** 0 headline and text, 1 headline, 2 text. */
	public final int detailLevel;
	/** 0 for no auto scroll. */
	public final int autoScroll;
	/**
	 * Text size in dp; 14 when none is stored.
	 */
	public final int textSizeDp;
	/**
	 * Tap action from the intent column, shared with the news label panel's settings.
	 */
	public final String hotSpot;

	public NewsPanelSettings(List<NewsFeed> feeds, int refreshInterval, int detailLevel, int autoScroll, int textSizeDp, String hotSpot) {
		this.feeds = feeds;
		this.refreshInterval = refreshInterval;
		this.detailLevel = detailLevel;
		this.autoScroll = autoScroll;
		this.textSizeDp = textSizeDp;
		this.hotSpot = hotSpot;
	}

	public boolean isAutoScrollEnabled() {
		return autoScroll != 0;
	}

	/** The labels of the chosen feeds, each once, in order. */
	public Set<String> getFeedNames() {
		// A LinkedHashSet drops repeated labels but keeps first-seen order; for example, feeds
		// labelled A, B, A give A, B.
		Set<String> names = new LinkedHashSet<>();
		for (NewsFeed feed : feeds) {
			names.add(feed.getLabel());
		}
		return names;
	}

	/** The feeds' labels joined, or the panel's name when no feed is chosen. */
	public String getLabel(Context context, Set<String> feedNames) {
		// With the set from getFeedNames, labels A and B give "A, B". An empty set, as when the
		// settings were loaded without feeds, gives the generic panel name.
		return feedNames.isEmpty() ? context.getString(R.string.fragment_panel_news_items_name) : TextUtils.join(", ", feedNames);
	}
}
