/*
 * Downloads a news feed over HTTP, parses its XML with NewsFeedSAXHandler, and strips HTML from
 * each item's title and content before returning the list. fetchNewsItems wraps the connection in
 * ROME's XmlReader, which picks the character encoding, then runs parseNews and stripHTML in turn
 * and always closes the reader. The openBrowser overloads resolve a feed or item to its URL and
 * launch a viewing activity. A single instance is created on first getInstance call and reused.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.sun.syndication.io.XmlReader;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class NewsAPI {

	/**
	 * Applied to both connecting and reading, so a stalled server fails the fetch after four
	 * seconds at each stage.
	 */
	private static final int NEWS_TIMEOUT = 4000; // 4 seconds

	private static NewsAPI instance;


	private NewsAPI() {
	}
	
	public static NewsAPI getInstance() {
		if ( instance==null ) {
			instance = new NewsAPI();
		}
		return instance;
	}
	
	public List<NewsItem> fetchNewsItems(String url) {
		XmlReader reader = null;
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(NEWS_TIMEOUT);
			connection.setReadTimeout(NEWS_TIMEOUT);
			// Send a browser user agent
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			reader = new XmlReader(connection);
			List<NewsItem> newsItems = parseNews(reader);
			stripHTML(newsItems);
			return newsItems;
		}
		catch (MalformedURLException e) {
			Log.e("GlassWidgets", "Invalid URL: " + url, e);
			return null;
		}
		catch (Exception e) {
			Log.e("GlassWidgets", "Fetching news failed for URL: " + url, e);
			return null;
		}
		finally {
			close(reader);
		}
	}

	public void openBrowser(Context context, NewsFeed newsFeed) {
		// A null feed or item is ignored without logging.
		if (newsFeed != null) {
			openBrowser(context, newsFeed.url);
		}
	}

	public void openBrowser(Context context, NewsItem newsItem) {
		if (newsItem != null) {
			openBrowser(context, newsItem.link);
		}
	}

	public void openBrowser(Context context, String url) {
		if (url == null || url.length() <= 0) {
			Log.w("GlassWidgets", "Cannot open news. The link is empty.");
			return;
		}

		Uri uri = Uri.parse(url);
		Log.i("GlassWidgets", "Open news with URI: " + uri.toString());
		Intent browseIntent = new Intent(Intent.ACTION_VIEW, uri);
		// Required when the context is not an Activity, such as an application or widget context,
		// otherwise startActivity throws.
		browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(browseIntent);
		} catch (ActivityNotFoundException e) {
			// With no app able to view the URI, the user sees a short toast instead of a crash.
			Toast.makeText(context, context.getString(R.string.news_error_no_browser), Toast.LENGTH_SHORT).show();
		}
	}

	private List<NewsItem> parseNews(XmlReader reader) throws
		ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// The flags are set on the XMLReader that this SAXParser wraps, so they apply to the later
		// sp.parse call.
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		// Do not resolve external entities; unsupported features are ignored
		XMLReader parserReader = sp.getXMLReader();
		try {
			parserReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		}
		catch (SAXException e) {
		}
		try {
			parserReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException e) {
		}
		NewsFeedSAXHandler rssSAXHandler = new NewsFeedSAXHandler();
		InputSource inStream = new InputSource(reader);
		sp.parse(inStream, rssSAXHandler);
		return rssSAXHandler.getEntries();
	}

	private void stripHTML(List<NewsItem> newsItems) {
		// Items are updated in place; a null list is left as is.
		if (newsItems != null) {
			for (NewsItem item : newsItems) {
				item.title = stripHTML(item.title);
				item.content = stripHTML(item.content);
			}
		}
	}

	private String stripHTML(String s) {
		String stripped = "";
		// Null input becomes an empty string, so stripped fields are never null.
		if (s != null) {
			// With no image getter, each img tag turns into a placeholder character, which the
			// next step removes.
			Spanned spanned = Html.fromHtml(s, null, null);
			if (spanned!=null) {
				stripped = spanned.toString();

				// remove unicode OBJECT REPLACEMENT characters
				stripped = stripped.replaceAll("\uFFFC", "");

				stripped = stripped.trim();
			}
		}
		return stripped;
	}

	/**
	 * An IOException on close is swallowed so it cannot replace the result or exception from
	 * fetchNewsItems.
	 */
	private void close(XmlReader reader) {
		try {
			if (reader!=null)
				reader.close();
		}
		catch (IOException e) {
		}
	}

}
