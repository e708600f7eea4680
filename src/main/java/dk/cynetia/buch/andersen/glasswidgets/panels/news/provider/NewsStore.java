/*
 * Keeps three per-widget tables under one content authority: the news settings row, the fetched
 * items and the auto-scroll position. Settings and scroll position go through ContentRows by
 * widget id. Items are written and queried directly on the appwidgetid column, so each item row
 * must carry that column to be found again. NewsStore.delete clears all three tables for a widget.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.news.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsItem;
import dk.cynetia.buch.andersen.glasswidgets.utilities.ContentRows;
import dk.cynetia.buch.andersen.glasswidgets.utilities.HotSpotIntents;

import java.util.ArrayList;
import java.util.List;

/**
 * The news panels' settings, fetched items and scroll positions in
 * {@link NewsPanelContentProvider}, by widget id.
 */
public class NewsStore {

	private static final String AUTHORITY = "dk.example.glasswidgets.news";
	public static final Uri SETTINGS = ContentRows.tableUri(AUTHORITY, "news_panel_settings");
	public static final Uri ITEMS = ContentRows.tableUri(AUTHORITY, "news_panel_cache");
	public static final Uri SCROLL_POSITIONS = ContentRows.tableUri(AUTHORITY, "news_panel_auto_scroll_position");

	private NewsStore() {
	}

	/** Deletes the widget's news settings, items and scroll position. */
	public static void delete(Context context, int appWidgetId) {
		ContentRows.delete(context, SETTINGS, appWidgetId);
		NewsFeedDao.delete(context, appWidgetId);
		ContentRows.delete(context, SCROLL_POSITIONS, appWidgetId);
	}

	public static class NewsPanelSettingsDao {
		/**
		 * The widget's news settings, with the chosen feeds when withFeeds. With none stored: no
		 * feeds, hourly refresh, headline and text, auto scroll.
		 */
		public static NewsPanelSettings load(Context context, int appWidgetId, boolean withFeeds) {
			ContentValues row = ContentRows.load(context, SETTINGS, appWidgetId);
			List<NewsFeed> feeds = new ArrayList<>();
			// Without withFeeds the stored news_sources string is never decoded, so feeds stays
			// empty and getFeedNames gives an empty set.
			String[] definitions = withFeeds ? ListPreferenceMultiSelect.decodeStoredValue(ContentRows.getString(row, "news_sources", null)) : null;
			for (String definition : definitions == null ? new String[0] : definitions) {
				feeds.add(new NewsFeed(definition));
			}
			// A missing text_size gives 14; the other fallbacks are the ones listed above.
			return new NewsPanelSettings(feeds, ContentRows.getInt(row, "update_frequency", 2), ContentRows.getInt(row, "detail_level", 0),
					ContentRows.getInt(row, "auto_scroll", 1), ContentRows.getInt(row, "text_size", 14),
					ContentRows.getString(row, "intent", HotSpotIntents.DEFAULT_HOT_SPOT));
		}

		public static void save(Context context, int appWidgetId, ContentValues values) {
			ContentRows.save(context, SETTINGS, appWidgetId, values);
		}
	}

	public static class NewsFeedDao {
		/** Replaces the widget's items with the given ones; returns how many were stored. */
		public static int insert(Context context, int appWidgetId, ContentValues[] items) {
			// Old items are removed first, so after a successful call only the new batch remains;
			// the count from bulkInsert is returned.
			delete(context, appWidgetId);
			return context.getContentResolver().bulkInsert(ITEMS, items);
		}

		public static int count(Context context, int appWidgetId) {
			// Counts by reading every item row, so it costs as much as getNewsItems.
			return getNewsItems(context, appWidgetId).size();
		}

		/** The widget's items in the order they were stored. */
		public static List<NewsItem> getNewsItems(Context context, int appWidgetId) {
			List<NewsItem> items = new ArrayList<>();
			// The column order here must match NewsItem's constructor: feed, title, content, link.
			// Sorting by _id returns the rows in insertion order.
			try (Cursor cursor = context.getContentResolver().query(ITEMS, new String[] {"feed", "title", "content", "link"},
					"appwidgetid = ?", new String[] {Integer.toString(appWidgetId)}, "_id")) {
				// A null cursor leaves the list empty.
				while (cursor != null && cursor.moveToNext()) {
					items.add(new NewsItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
				}
			}
			return items;
		}

		/**
		 * Package-private and used by insert and by NewsStore.delete; removes every item row of
		 * the widget.
		 */
		static void delete(Context context, int appWidgetId) {
			context.getContentResolver().delete(ITEMS, "appwidgetid = ?", new String[] {Integer.toString(appWidgetId)});
		}
	}

	public static class ScrollPositionDao {
		public static int getPosition(Context context, int appWidgetId) {
			// A widget with no stored position starts at 0.
			return ContentRows.getInt(ContentRows.load(context, SCROLL_POSITIONS, appWidgetId), "scroll_position", 0);
		}

		public static void setPosition(Context context, int appWidgetId, int position) {
			ContentValues values = new ContentValues();
			values.put("scroll_position", position);
			// Saves only the scroll_position column under the widget id.
			ContentRows.save(context, SCROLL_POSITIONS, appWidgetId, values);
		}
	}
}
