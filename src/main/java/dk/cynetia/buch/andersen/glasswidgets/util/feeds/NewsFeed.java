/*
 * Describes one news feed parsed from a "title|label|url" definition string, with a Registry
 * giving the feed a new news panel starts with. A malformed definition leaves every field as
 * "ERROR", which isValid rejects because the URL lacks an http or https prefix. Equality and
 * hashing use only the definition string, so isCustomFeed plays no part in them.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import android.content.Context;

import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class NewsFeed {
	
	public final String newsFeedDefinition;
	public final String title;
	public final String label;
	public final String url;

	/**
	 * Package-visible and mutable, unlike the other fields.
	 */
	boolean isCustomFeed;
	
	public NewsFeed(String newsFeedDefinition) {
		this(newsFeedDefinition, false);
	}

	public NewsFeed(String newsFeedDefinition, boolean isCustomFeed) {
		String title = "ERROR";
		String label = "ERROR";
		String url = "ERROR";

		if ( newsFeedDefinition!=null ) {
			// The pipe is escaped because split takes a regex; trailing empty parts are dropped,
			// so "a|b|" yields two parts and stays all "ERROR".
			String[] newsParts = newsFeedDefinition.split("\\|");
			if ( newsParts.length==3 ) {
				title = newsParts[0];
				label = newsParts[1];
				url = newsParts[2];
			}
		}

		this.newsFeedDefinition = newsFeedDefinition;
		this.title = title;
		this.label = label.trim();
		this.url = url.trim();
		this.isCustomFeed = isCustomFeed;
	}
	
	public boolean isValid() {
		// After construction title, label and url are never null, so the test depends on the
		// definition being non-null and the URL prefix.
		return (newsFeedDefinition!=null) &&
				(title!=null) &&
				(label!=null) &&
				(url!=null) &&
				(url.startsWith("http://") || url.startsWith("https://"));
	}
	
	public String getLabel() {
		return ((label!=null) && (!label.equals(""))) ? label : "RSS";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((newsFeedDefinition == null) ? 0 : newsFeedDefinition.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof NewsFeed))
			return false;
		NewsFeed other = (NewsFeed) obj;
		if (newsFeedDefinition == null) {
			if (other.newsFeedDefinition != null)
				return false;
		} else if (!newsFeedDefinition.equals(other.newsFeedDefinition))
			return false;
		return true;
	}

	/** The feeds that a new news panel starts with. */
	public static final Registry registry = new Registry();

	/**
	 * Stateless; getDefaultSources wraps the default feed string resource in a one-element array
	 * before encoding it.
	 */
	public static class Registry {
		/** The default feed, in the stored form of a news panel's news_sources. */
		public String getDefaultSources(Context context) {
			return ListPreferenceMultiSelect.encodeStoredValueForAllEntries(
					new String[] {context.getString(R.string.news_feed_picker_default)});
		}
	}
}
