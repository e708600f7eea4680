/*
 * Runs the app from the command line on Robolectric instead of asserting anything. It sets up
 * WeatherGateway, FeedServer, a geocoder address and two calendars of events, adds the widget
 * named by the widget property, and prints the widget's texts before and after each step of the
 * steps property. Each step goes to HomeScreenHost (tap, configure, fireAlarms or moveDevice) and
 * is then settled, so work done on background threads shows in the printed texts.
 */
package dk.cynetia.buch.andersen.glasswidgets;

import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.preference.PreferenceActivity;

import dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.news.NewsAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.news.NewsConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.provider.NewsStore;
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.DeviceCalendar;
import standin.DeviceGeocoder;
import standin.FeedServer;
import standin.WeatherGateway;

/**
 * Starts the app the way its host does, with the stand-in servers of stubs/servers running on
 * this machine: adds the widget named by -Dwidget, then performs each step of -Dsteps and prints
 * what the widget shows after each. A step is a view id name to tap ("outer/inner" for a view
 * inside another, e.g. center_left_panel/left_panel), "key=value" to set in the
 * widget's configure screen, "alarms" to fire the alarms that the code set, or "move" for the
 * device to report its position (in Aarhus). The device has two calendars with a few events; the
 * news widgets read the feed server's file named by -Dfeed (world.rss, the default, or tech.atom).
 * The panels widgets (glass, glasslarge) have no configure screen: "key=value" steps are for the
 * other widgets.
 *
 *   mvn -B -q test -Dtest=HomeScreen -Dwidget=clock -Dsteps=left_panel,location_key=London,widget_button_refresh
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class HomeScreen {

	@Test
	public void run() {
		HomeScreenHost host = new HomeScreenHost(RuntimeEnvironment.getApplication());
		WeatherGateway weather = WeatherGateway.start();
		FeedServer feeds = FeedServer.start();
		DeviceGeocoder.setAddress("Aarhus", "Central Jutland", "DK");
		DeviceCalendar.install();
		long work = DeviceCalendar.addCalendar(host.app, "Work", 0xFF2196F3);
		long home = DeviceCalendar.addCalendar(host.app, "Home", 0xFF4CAF50);
		// Event times are offsets from now in milliseconds: Standup starts in 1 h, Dentist in 26
		// h, a third event in 50 h and Holiday in 400 h, lasting 100 h, so the calendar spans
		// several days.
		long hour = 3600000L;
		long now = System.currentTimeMillis();
		DeviceCalendar.addEvent(host.app, work, "Standup", "Room 2", now + hour, now + 2 * hour, false);
		DeviceCalendar.addEvent(host.app, home, "Dentist", "Main St", now + 26 * hour, now + 27 * hour, false);
		DeviceCalendar.addEvent(host.app, work, "Review", null, now + 50 * hour, now + 51 * hour, false);
		long midnight = now - now % (24 * hour); // all-day events run from midnight UTC
		// Midnight is now minus its remainder modulo a day, e.g. now at 15:00 UTC gives 00:00 UTC
		// of the same day; Birthday then covers the whole fourth day after it, from +96 h to +120
		// h.
		DeviceCalendar.addEvent(host.app, home, "Birthday", null, midnight + 96 * hour, midnight + 120 * hour, true);
		DeviceCalendar.addEvent(host.app, home, "Holiday", null, now + 400 * hour, now + 500 * hour, false);
		String widget = System.getProperty("widget", "clock");
		Class<? extends AppWidgetProvider> provider;
		int layout;
		String configureButton;
		Class<? extends PreferenceActivity> configureActivity;
		// Each widget name sets the provider, the initial layout, the id name of its configure
		// button and its configure activity; the glass widgets get null for both configure values.
		switch (widget) {
			case "clock":
				provider = ClockAppWidgetProvider.class;
				layout = R.layout.glass_widget;
				configureButton = "widget_button_configure";
				configureActivity = ClockConfigureActivity.class;
				break;
			case "calendar":
				provider = CalendarAppWidgetProvider.class;
				layout = R.layout.glass_widget;
				configureButton = "widget_button_configure";
				configureActivity = CalendarConfigureActivity.class;
				break;
			case "news":
				provider = NewsAppWidgetProvider.class;
				layout = R.layout.glass_widget;
				configureButton = "widget_button_configure";
				configureActivity = NewsConfigureActivity.class;
				break;
			case "allinone":
				provider = AllInOneAppWidgetProvider.class;
				layout = R.layout.all_in_one_widget;
				configureButton = "top_button_configure";
				configureActivity = AllInOneConfigureActivity.class;
				break;
			case "glass":
			case "glasslarge":
				provider = widget.equals("glass") ? GlassWidgetsAppWidgetProvider.class : GlassWidgetsLargeAppWidgetProvider.class;
				layout = R.layout.widget_layout_hint;
				configureButton = null;
				configureActivity = null;
				break;
			default:
				// Any other name stops the run and lists the accepted ones.
				throw new IllegalArgumentException("unknown widget " + widget + " (clock, calendar, news, allinone, glass, glasslarge)");
		}
		int id = host.addWidget(provider, layout);
		// The news feed the user picked: a file of the feed server (-Dfeed, world.rss or tech.atom)
		String feed = "Feed|FEED|" + feeds.url(System.getProperty("feed", "world.rss"));
		// Only the news widget gets NewsConfigureActivity's preferences; every other widget, clock
		// and glass ones too, gets the entry written to AllInOneConfigureActivity's preferences
		// under news_feeds_key plus its id.
		host.app.getSharedPreferences(widget.equals("news") ? NewsConfigureActivity.SHARED_PREFERENCES_NAME
				: AllInOneConfigureActivity.SHARED_PREFERENCES_NAME, 0).edit().putString("news_feeds_key" + id, feed).commit();
		System.out.println(widget + " widget " + id + " shows: " + host.texts(id));
		// An unset steps property splits into one empty string, which is skipped, so only the
		// first printout appears.
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty()) {
				continue;
			} else if (step.equals("alarms")) {
				host.fireAlarms();
			} else if (step.equals("move")) {
				host.moveDevice(56.16, 10.20);
			} else if (step.contains("=")) {
				// A "key=value" step reaches configure as its only setting.
				host.configure(id, configureButton, configureActivity, step);
			} else {
				host.tap(id, step);
			}
			// settle gives background threads and observers about half a second to act before the
			// texts are read.
			host.settle();
			// For the glass widgets the news sources are saved after each settled step, so a draw
			// during a step reads what was saved after the step before; the first step draws with
			// whatever the widget already had.
			if (configureActivity == null) {
				// The panels widget starts with the default feed; the user picked the feed server's.
				ContentValues sources = new ContentValues();
				sources.put("news_sources", ListPreferenceMultiSelect.encodeStoredValueForAllEntries(new String[] {feed}));
				NewsStore.NewsPanelSettingsDao.save(host.app, id, sources);
			}
			System.out.println("after " + step + ": " + host.texts(id));
		}
		weather.stop();
		feeds.stop();
	}
}
