/*
 * SAX callbacks that turn an RSS or Atom document into a list of NewsItem objects, read afterwards
 * through getEntries. startElement detects the format from the root element, opens an entry on
 * each item or entry element and resets the text buffer. characters fills that buffer, and
 * endElement copies the buffered text into the open entry's title, link or content. The fields
 * carry state across callbacks, so one handler holds the state of one parse.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewsFeedSAXHandler extends DefaultHandler {

	private static final String RSS_ROOT_TAG = "channel";
	private static final String RSS_ITEM_TAG = "item";
	private static final String RSS_DESCRIPTION_TAG = "description";
	private static final String RSS_LINK_TAG = "link";

	private static final String ATOM_ROOT_TAG = "feed";
	private static final String ATOM_ENTRY_TAG = "entry";
	private static final String ATOM_CONTENT_TAG = "content";
	private static final String ATOM_SUMMARY_TAG = "summary";
	private static final String ATOM_LINK_TAG = "link";
	private static final String ATOM_SOURCE_TAG = "source";
	
	private static final String TITLE_TAG = "title";
	
	/**
	 * State shared across all callbacks; getEntries stays null if neither a channel nor a feed
	 * element is ever seen.
	 */
	FeedType feedType;
	List<NewsItem> entries = null;
	NewsItem currentEntry = null;
	StringBuilder text = null;
	
	private boolean inAtomSourceTag;

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		// The root element fixes the format for every later decision and starts a fresh entry
		// list.
		if (localName.equals(RSS_ROOT_TAG)) {
			feedType = FeedType.RSS;
			entries = new ArrayList<NewsItem>();
			
		} else if (localName.equals(ATOM_ROOT_TAG)) {
			feedType = FeedType.ATOM;
			entries = new ArrayList<NewsItem>();
			
		} else if (localName.equals(RSS_ITEM_TAG) || localName.equals(ATOM_ENTRY_TAG)) {
			currentEntry = new NewsItem();
			
		} else if (feedType == FeedType.ATOM && !inAtomSourceTag && localName.equals(ATOM_LINK_TAG)) {
			// Atom links are taken from href when rel is absent, "self" or "alternate"; a later
			// matching link overwrites an earlier one.
			if (currentEntry != null && (atts.getValue("rel") == null || atts.getValue("rel").equals("self") || atts.getValue("rel").equals("alternate"))) {
				currentEntry.link = atts.getValue("href");
			}
		} else if (localName.equals(ATOM_SOURCE_TAG)){
			inAtomSourceTag = true;
		}
		
		// The buffer is reset at every start tag, so an element's text is only what arrived after
		// the last start tag inside it.
		text = new StringBuilder();
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

		if (localName.equals(RSS_ITEM_TAG) || localName.equals(ATOM_ENTRY_TAG)) {
			entries.add(currentEntry);
			currentEntry = null;
		
		} else if (!inAtomSourceTag && localName.equals(TITLE_TAG)) {
			if (currentEntry != null) {
				currentEntry.title = text.toString().trim();
			}
			
		} else if (feedType == FeedType.RSS && localName.equals(RSS_LINK_TAG)) {
			// For RSS, only the first link inside an item is kept.
			if (currentEntry != null && currentEntry.link == null) {
				currentEntry.link = text.toString().trim();
			}
		} else if (localName.equals(RSS_DESCRIPTION_TAG) || localName.equals(ATOM_SUMMARY_TAG)) {
			if (currentEntry != null) {
				currentEntry.content = text.toString().trim();
			}
			
		} else if (feedType == FeedType.ATOM && localName.equals(ATOM_CONTENT_TAG)) {
			if (currentEntry != null && currentEntry.content == null) {
				currentEntry.content = text.toString().trim();
			}
		} else if (localName.equals(ATOM_SOURCE_TAG)){
			inAtomSourceTag = false;
		}
	}

	// Append to the current character buffer
	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		String s = new String(ch, start, length);
		text.append(s);
	}

	public List<NewsItem> getEntries() {
		return entries;
	}

	

	private enum FeedType {
		RSS, ATOM;
	}
}
