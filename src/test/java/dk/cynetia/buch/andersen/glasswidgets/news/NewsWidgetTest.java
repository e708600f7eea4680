/*
 * Exercises the news widget against a local FeedServer that serves fixed RSS and Atom files, using
 * the same HomeScreenHost actions a home screen would. A feed is chosen either by writing a
 * definition string into the widget's preference key before the first tap, or through the
 * configure screen and its feed picker, whose result is handed back by hand. The cases check the
 * item line format, manual and timed scrolling, link opening, refresh with the server up and down,
 * the picker's add, delete and reject paths, and cleanup when a widget is deleted.
 */
package dk.cynetia.buch.andersen.glasswidgets.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.HomeScreenHost;
import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeedPickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class NewsWidgetTest {

	private HomeScreenHost host;
	private FeedServer feeds;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		host = new HomeScreenHost(RuntimeEnvironment.getApplication());
		// Each case gets a new server, and tearDown stops it, so one case's server never answers
		// another case.
		feeds = FeedServer.start();
		prefs = host.app.getSharedPreferences(NewsConfigureActivity.SHARED_PREFERENCES_NAME, 0);
	}

	@After
	public void tearDown() {
		feeds.stop();
	}

	/**
	 * The definition is written before the first panel tap so the initial load already fetches
	 * this feed. Its fields are separated by '|' and the last field is the feed URL.
	 */
	private int addNews(String definition) {
		int id = host.addWidget(NewsAppWidgetProvider.class, R.layout.glass_widget);
		prefs.edit().putString("news_feeds_key" + id, definition).commit();
		host.tap(id, "left_panel");
		return id;
	}

	private String item(int id) {
		return ((TextView) host.find(id, "news_item")).getText().toString();
	}

	@Test
	public void hintTapShowsLabelAndStrippedItemFromRssAndAtom() {
		int id = host.addWidget(NewsAppWidgetProvider.class, R.layout.glass_widget);
		assertEquals(Arrays.asList("Tap to show the feed", "Tap to show the news"), host.texts(id));
		prefs.edit().putString("news_feeds_key" + id, "World|WORLD|" + feeds.url("world.rss")).commit();
		host.tap(id, "right_panel");
		// An item line is "position/count: " followed by the headline and, by default, the
		// description with markup stripped. Here it is item 1 of the three RSS items.
		assertEquals(Arrays.asList("WORLD", "1/3: Harbour bridge opens The new bridge opened to traffic this morning.", "Back", "Next"),
				host.texts(id));

		prefs.edit().putString("news_feeds_key" + id, "Tech Today|TECH|" + feeds.url("tech.atom")).commit();
		// After the stored definition changes, a refresh tap fetches the Atom feed, which has two
		// entries.
		host.tap(id, "widget_button_refresh");
		assertEquals("1/2: New phone released Faster and lighter.", item(id));
	}

	/** Opens the feed picker from the configure screen's feed preference. */
	private ActivityController<NewsFeedPickerActivity> openPicker(NewsConfigureActivity configure) {
		Preference feedPreference = configure.findPreference("news_feeds_key");
		feedPreference.getOnPreferenceClickListener().onPreferenceClick(feedPreference);
		ShadowActivity.IntentForResult request = shadowOf(configure).getNextStartedActivityForResult();
		return Robolectric.buildActivity(NewsFeedPickerActivity.class, request.intent).setup();
	}

	/**
	 * Clicks the list row at the given position to open the custom-feed dialog, fills its label
	 * and URL-or-subject fields, and confirms. Idling the main looper then runs the work posted by
	 * the confirm, so the list is updated before this returns. As the calls below show, row 0
	 * takes a URL and row 1 a search subject.
	 */
	private static void addCustomFeed(NewsFeedPickerActivity picker, int button, String label, String urlOrSubject) {
		shadowOf(picker.getListView()).performItemClick(button);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.custom_label)).setText(label);
		((EditText) dialog.findViewById(R.id.custom_url_or_subject)).setText(urlOrSubject);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static NewsFeed feedAt(NewsFeedPickerActivity picker, int position) {
		return (NewsFeed) picker.getListView().getAdapter().getItem(position);
	}

	@Test
	public void feedPickerAddsPicksDeletesAndRefusesFeeds() {
		int id = addNews("Tech Today|TECH|" + feeds.url("tech.atom"));
		host.tap(id, "widget_button_configure");
		ActivityController<NewsConfigureActivity> configure = host.startNextActivity(NewsConfigureActivity.class);
		ActivityController<NewsFeedPickerActivity> pickerController = openPicker(configure.get());
		NewsFeedPickerActivity picker = pickerController.get();
		ListView list = picker.getListView();

		addCustomFeed(picker, 1, "Aarhus", "Aarhus Denmark");
		// Custom feeds are inserted at row 3, above earlier custom feeds. A subject becomes a
		// search feed URL with spaces encoded as "+".
		assertEquals("https://news.google.com/news?output=rss&q=Aarhus+Denmark", feedAt(picker, 3).url);
		// The ftp URL is accepted into the list, but picking it shows the invalid-URL toast and
		// leaves the picker open.
		addCustomFeed(picker, 0, "Bad", "ftp://feeds.example/bad");
		shadowOf(list).performItemClick(3);
		assertEquals(picker.getString(R.string.news_feed_picker_error_invalid_feed_url), ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());

		// Deleting row 3 removes the rejected feed and moves the earlier custom feed back to row
		// 3.
		picker.onDeleteFeedClick(list.getAdapter().getView(3, null, list).findViewById(R.id.news_feed_delete_button));
		assertEquals("Aarhus", feedAt(picker, 3).label);
		addCustomFeed(picker, 0, "World", feeds.url("world.rss"));
		shadowOf(list).performItemClick(3);
		assertTrue(picker.isFinishing());
		pickerController.pause().stop();
		// The picker's result is passed into the configure screen. Then leave saves the settings
		// and runServices redraws, so the widget title becomes the custom label.
		shadowOf(configure.get()).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		host.leave(configure, id);
		host.runServices();
		assertEquals("World", host.texts(id).get(0));
		assertTrue(item(id).startsWith("1/3: Harbour bridge opens"));

		host.tap(id, "widget_button_configure");
		picker = openPicker(host.startNextActivity(NewsConfigureActivity.class).get()).get();
		// Custom feeds persist across picker openings, newest first. Row 6 is a built-in entry
		// whose stored definition must come back unchanged in the result extra.
		assertEquals(Arrays.asList("World", "Aarhus"), Arrays.asList(feedAt(picker, 3).label, feedAt(picker, 4).label));
		NewsFeed listed = feedAt(picker, 6);
		shadowOf(picker.getListView()).performItemClick(6);
		assertEquals(listed.newsFeedDefinition,
				shadowOf(picker).getResultIntent().getStringExtra(NewsFeedPickerActivity.EXTRA_NEWS_FEED_DEFINITION));
	}

	@Test
	public void detailsScrollingAndAutoScroll() {
		int id = addNews("World|WORLD|" + feeds.url("world.rss"));
		// Headlines mode shows only the title and content mode only the description, both after
		// the same position prefix.
		host.configure(id, "widget_button_configure", NewsConfigureActivity.class, "details_key=headlines");
		assertEquals("1/3: Harbour bridge opens", item(id));
		host.configure(id, "widget_button_configure", NewsConfigureActivity.class, "details_key=content");
		assertEquals("1/3: The new bridge opened to traffic this morning.", item(id));

		// Button 1 steps back and wraps from item 1 to item 3; button 2 steps forward.
		host.tap(id, "news_button_1");
		assertEquals("3/3: The city library reopens after renovation.", item(id));
		host.tap(id, "news_button_2");
		assertEquals("1/3: The new bridge opened to traffic this morning.", item(id));
		host.tap(id, "news_button_2");
		assertEquals("2/3: Heavy snow is expected in the north.", item(id));

		// Right after a manual step, an auto-scroll alarm leaves the item where it is. Once 31
		// seconds of main-looper time have passed, each alarm advances one item and wraps from 3/3
		// to 1/3.
		host.fireAlarms(NewsService.ACTION_AUTO_SCROLL_NEWS);
		assertTrue(item(id).startsWith("2/3"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		host.fireAlarms(NewsService.ACTION_AUTO_SCROLL_NEWS);
		assertTrue(item(id).startsWith("3/3"));
		host.fireAlarms(NewsService.ACTION_AUTO_SCROLL_NEWS);
		assertTrue(item(id).startsWith("1/3"));
	}

	@Test
	public void labelOpensLinkRefreshFetchesAndFailedRefreshKeepsItems() {
		int id = addNews("World|WORLD|" + feeds.url("world.rss"));
		// After one step forward, tapping the left panel opens the current item's link, here the
		// second RSS item's.
		host.tap(id, "news_button_2");
		host.tap(id, "left_panel");
		Intent browser = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://news.example/world/snow", browser.getDataString());

		prefs.edit().putString("news_feeds_key" + id, "Tech Today|TECH|" + feeds.url("tech.atom")).commit();
		host.tap(id, "widget_button_refresh");
		assertTrue(item(id).startsWith("1/2: New phone released"));

		// With the server down, a background refresh keeps the cached items, while a manual
		// refresh replaces them with the empty text.
		feeds.stop();
		host.fireAlarms(NewsService.ACTION_REFRESH_NEWS_BACKGROUND);
		assertTrue(item(id).startsWith("1/2: New phone released"));
		host.tap(id, "widget_button_refresh");
		assertEquals("No news items", item(id));
	}

	@Test
	public void deletingClearsCachePreferencesAndAlarms() {
		int id = addNews("World|WORLD|" + feeds.url("world.rss"));
		// A live widget has three cached items and two alarms. Deleting it clears all of them and
		// removes its preference.
		assertEquals(3, CacheFacade.countNewsItems(host.app, id));
		assertEquals(2, host.scheduledAlarmIntents().size());
		host.deleteWidget(NewsAppWidgetProvider.class, id);
		assertEquals(0, CacheFacade.countNewsItems(host.app, id));
		assertNull(prefs.getString("news_feeds_key" + id, null));
		assertTrue(host.scheduledAlarmIntents().isEmpty());
	}
}
