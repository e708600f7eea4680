/*
 * Drives the all-in-one widget through HomeScreenHost and checks the results in the rendered
 * texts, the cache, the shared preferences and the scheduled alarms. Each test adds a widget and
 * writes its location and news feed under keys that end in the widget id. A tap then leaves the
 * hint state, and the test goes on to taps, configure screens, alarm firings and broadcasts. setUp
 * starts the weather and feed sources and fills a Work calendar with five events a month apart.
 * tearDown stops them and the service observer so nothing carries into the next test.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.HomeScreenHost;
import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.DeviceCalendar;
import standin.FeedServer;
import standin.WeatherGateway;

@RunWith(RobolectricTestRunner.class)
public class AllInOneWidgetTest {

	/**
	 * One hour in milliseconds, the unit for every event time below.
	 */
	private static final long HOUR = 3600000L;

	private HomeScreenHost host;
	private WeatherGateway weather;
	private FeedServer feeds;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		host = new HomeScreenHost(RuntimeEnvironment.getApplication());
		weather = WeatherGateway.start();
		feeds = FeedServer.start();
		DeviceCalendar.install();
		long work = DeviceCalendar.addCalendar(host.app, "Work", 0xFF2196F3);
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 5; i++) {
			// Event i starts i*30 days from now and lasts one hour, so Event 1 is about 30 days
			// ahead and Event 5 about 150. With four lines to a page, Event 5 lands alone on the
			// second page.
			DeviceCalendar.addEvent(host.app, work, "Event " + i, null, now + i * 30 * 24 * HOUR, now + i * 30 * 24 * HOUR + HOUR, false);
		}
		// Mode 0 is private mode; this is the same preferences file the configure activity writes.
		prefs = host.app.getSharedPreferences(AllInOneConfigureActivity.SHARED_PREFERENCES_NAME, 0);
	}

	@After
	public void tearDown() {
		weather.stop();
		feeds.stop();
		// The observer is static, so it has to be stopped here or its registrations would outlive
		// the test.
		AllInOneService.stopObserver();
	}

	/**
	 * Returns a widget that already shows data, because the left_panel tap takes it out of the
	 * hint state after its preferences are committed.
	 */
	private int addAllInOne() {
		int id = host.addWidget(AllInOneAppWidgetProvider.class, R.layout.all_in_one_widget);
		// The feed value is three fields split by '|'; the second one, WORLD, is the text that
		// later appears as left_panel_label.
		prefs.edit().putString("location_key" + id, "Copenhagen")
				.putString("news_feeds_key" + id, "World|WORLD|" + feeds.url("world.rss")).commit();
		host.tap(id, "left_panel");
		return id;
	}

	private String text(int id, String idName) {
		return ((TextView) host.find(id, idName)).getText().toString();
	}

	@Test
	public void hintTapInitialisesAllThreeRowsWithData() {
		int id = host.addWidget(AllInOneAppWidgetProvider.class, R.layout.all_in_one_widget);
		// Before any tap, all six text views hold their hint strings.
		assertEquals(Arrays.asList("Tap to show the weather", "Tap to show the clock", "Tap to show the date",
				"Tap to show the events", "Tap to show the feed", "Tap to show the news"), host.texts(id));
		prefs.edit().putString("location_key" + id, "Copenhagen")
				.putString("news_feeds_key" + id, "World|WORLD|" + feeds.url("world.rss")).commit();
		host.tap(id, "top_right_panel/right_panel");

		List<String> texts = host.texts(id);
		// The first three texts are the upper-cased location, the current temperature, and the
		// condition with low/high. Index 3 is not checked, and index 4 is the clock separator.
		assertEquals(Arrays.asList("COPENHAGEN", "5°C", "Partly cloudy 2°/7°C"), texts.subList(0, 3));
		assertEquals(":", texts.get(4));
		assertTrue(text(id, "calendar_event_1").endsWith(" Event 1"));
		assertEquals("WORLD", text(id, "left_panel_label"));
		// The "1/3:" prefix gives the item position and the count of items in the feed.
		assertTrue(text(id, "news_item").startsWith("1/3: Harbour bridge opens"));
	}

	@Test
	public void configureChoosesContentOnceASideAndRedraws() {
		int id = addAllInOne();
		// Each "key=value" pair is a setting the configure screen applies before the widget is
		// redrawn.
		AllInOneConfigureActivity activity = host.configure(id, "top_button_configure", AllInOneConfigureActivity.class,
				"top_left_panel_content_key=date", "bottom_right_panel_content_key=forecast", "temperature_unit_key=F");
		// Once date is chosen for the top-left panel, center-left reads hide and its view below is
		// GONE.
		assertEquals("hide", ((ListPreference) activity.findPreference("center_left_panel_content_key")).getValue());
		assertFalse(activity.findPreference("text_color_key").isEnabled());

		assertEquals(View.GONE, host.find(id, "center_left_panel").getVisibility());
		// With temperature_unit_key=F, the bottom-right forecast shows low/high in Fahrenheit.
		assertEquals("37°/46°F", text(id, "temperature1"));
		assertEquals(String.format("%02d", java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH)),
				text(id, "left_panel_center"));

		// with no clock left on the widget, the next tick stops the minute alarm
		host.configure(id, "top_button_configure", AllInOneConfigureActivity.class, "top_right_panel_content_key=hide");
		// Fires the clock refresh alarm after the clock has been hidden; the assertion after it
		// requires that no such alarm is still scheduled.
		host.fireAlarms("com.example.widgetdev.appwidget.clock.refreshclock");
		assertTrue(host.scheduledAlarmIntents().stream().noneMatch(i -> "com.example.widgetdev.appwidget.clock.refreshclock".equals(i.getAction())));
	}

	@Test
	public void rowButtonsRefreshTheirRowAndOpenTheConfigureScreen() {
		int id = addAllInOne();
		int requests = weather.requests.get();
		// Emptying the weather cache means only a row refresh that actually fetches can change the
		// request count. The center refresh leaves it unchanged and the top refresh raises it by
		// one.
		CacheFacade.cacheWeather(host.app, id, null);
		host.tap(id, "center_button_refresh");
		assertEquals(requests, weather.requests.get());
		host.tap(id, "top_button_refresh");
		assertEquals(requests + 1, weather.requests.get());

		host.tap(id, "bottom_button_refresh");
		host.tap(id, "news_button_2");
		assertTrue(text(id, "news_item").startsWith("2/3"));
		// Refreshing the bottom row also puts the news back at the first item.
		host.tap(id, "bottom_button_refresh");
		assertTrue(text(id, "news_item").startsWith("1/3"));

		host.tap(id, "bottom_button_configure");
		host.startNextActivity(AllInOneConfigureActivity.class);
	}

	@Test
	public void scrollingAutoScrollLinkAndApps() {
		int id = addAllInOne();
		// Paging forward shows Event 5, and a second tap wraps around to Event 1.
		host.tap(id, "calendar_button_2");
		assertTrue(text(id, "calendar_event_1").endsWith(" Event 5"));
		host.tap(id, "calendar_button_2");
		assertTrue(text(id, "calendar_event_1").endsWith(" Event 1"));

		// Going back from item 1 wraps to 3/3.
		host.tap(id, "news_button_1");
		assertTrue(text(id, "news_item").startsWith("3/3"));
		// An auto-scroll alarm fired right after a manual scroll leaves the item alone. Once the
		// looper clock has moved 31 seconds, the next alarm advances it, wrapping 3/3 to 1/3.
		host.fireAlarms("com.example.widgetdev.appwidget.news.scroll.auto");
		assertTrue(text(id, "news_item").startsWith("3/3"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		host.fireAlarms("com.example.widgetdev.appwidget.news.scroll.auto");
		assertTrue(text(id, "news_item").startsWith("1/3"));

		host.tap(id, "bottom_left_panel/left_panel");
		assertEquals("http://news.example/world/bridge", shadowOf(host.app).getNextStartedActivity().getDataString());

		// Stores an app to launch as an intent-scheme URI. The TIME_CHANGED broadcast then redraws
		// the widget so that the panel tap opens this app.
		prefs.edit().putString("center_left_panel_app_key" + id, new Intent().setClassName("org.example.agenda", "org.example.agenda.Main")
				.toUri(Intent.URI_INTENT_SCHEME)).commit();
		host.deliver(AllInOneAppWidgetProvider.class, new Intent(Intent.ACTION_TIME_CHANGED));
		host.tap(id, "center_left_panel/left_panel");
		assertEquals(new ComponentName("org.example.agenda", "org.example.agenda.Main"),
				shadowOf(host.app).getNextStartedActivity().getComponent());
		// The top-left panel has no app set, so a tap on it opens the configure screen.
		host.tap(id, "top_left_panel/left_panel");
		host.startNextActivity(AllInOneConfigureActivity.class);
	}

	@Test
	public void deletingClearsEverythingAndDisablingStopsTickAndObservers() {
		int id = addAllInOne();
		// With one widget there are five alarms. After deletion one remains, and only the DISABLED
		// broadcast clears the rest.
		assertEquals(5, host.scheduledAlarmIntents().size());
		host.deleteWidget(AllInOneAppWidgetProvider.class, id);
		assertEquals(0, CacheFacade.countNewsItems(host.app, id));
		assertNull(CacheFacade.getWeather(host.app, id));
		assertNull(prefs.getString("location_key" + id, null));
		assertEquals(1, host.scheduledAlarmIntents().size());

		host.deliver(AllInOneAppWidgetProvider.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertTrue(host.scheduledAlarmIntents().isEmpty());
		// The next-alarm setting and the calendar events must both be left with no content
		// observers.
		Uri nextAlarm = Uri.withAppendedPath(Settings.System.CONTENT_URI, Settings.System.NEXT_ALARM_FORMATTED);
		assertTrue(shadowOf(host.app.getContentResolver()).getContentObservers(nextAlarm).isEmpty());
		assertTrue(shadowOf(host.app.getContentResolver()).getContentObservers(CalendarContract.Events.CONTENT_URI).isEmpty());
	}
}
