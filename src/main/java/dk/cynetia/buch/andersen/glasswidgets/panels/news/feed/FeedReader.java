/*
 * Fetches one feed's items through NewsAPI and turns a null answer into an IOException, so callers
 * handle every failure as that one exception.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.news.feed;

import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsAPI;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsItem;

import java.io.IOException;
import java.util.List;

/**
 * Reads the items of a news feed for the news panel, through {@link NewsAPI}.
 */
public class FeedReader {

	private FeedReader() {
	}

	/** The feed's items; throws when the feed cannot be fetched or read. */
	public static List<NewsItem> read(String url) throws IOException {
		List<NewsItem> items = NewsAPI.getInstance().fetchNewsItems(url);
		if (items == null) {
			// The URL goes into the message so a log shows which feed failed.
			throw new IOException("Unable to read the feed " + url);
		}
		return items;
	}
}
