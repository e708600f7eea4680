/*
 * Plain mutable holder for one feed item. The two filling constructors take their strings in
 * different orders, title, link, content versus feed, title, content, link, so a caller must match
 * the one it uses.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

/**
 * One news item of a feed: its title, link and text, and the name of the feed it came from.
 */
public class NewsItem {
	public String title;
	public String link;
	public String content;
	public String feed;

	public NewsItem() {}

	public NewsItem(String title, String link, String content) {
		this.title = title;
		this.link = link;
		this.content = content;
	}

	public NewsItem(String feed, String title, String content, String link) {
		this(title, link, content);
		this.feed = feed;
	}
}
