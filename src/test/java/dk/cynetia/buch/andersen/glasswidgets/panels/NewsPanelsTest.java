/*
 * Robolectric tests run the news panels of one widget from start to finish. Each test stores news
 * settings for that widget and starts NewsPanelService through HomeScreenHost. It then checks one
 * of four things: the stored items, the list rows NewsRemoteViewsService builds, the drawn label
 * panel, or the scheduled alarms. Feeds come from a FeedServer started before each test, and all
 * helpers act on the widget id made in setUp.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.HomeScreenHost;
import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.NewsLabelPanel;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.NewsPanel;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.NewsPanelService;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.NewsRemoteViewsService;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.provider.NewsStore;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.PanelConfig;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.SettingsStore;
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsItem;
import dk.cynetia.buch.andersen.glasswidgets.utilities.ContentRows;
import dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class NewsPanelsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured before any test sets its own zone, so tearDown can put the default back after the
	 * night test changes it.
	 */
	private final TimeZone originalZone = TimeZone.getDefault();
	private final HomeScreenHost host = new HomeScreenHost(app);
	/**
	 * One row with the label panel, then the news panel, matching the layout saved in setUp; the
	 * tests use index 0 as the label and index 1 as the news panel.
	 */
	private final List<GlassPanel> panels =
			new PanelConfig(1, NewsLabelPanel.class.getName(), NewsPanel.class.getName(), null, null, null, null).getPanels();
	private FeedServer feeds;
	private int id;

	@Before
	public void setUp() {
		feeds = FeedServer.start();
		// A widget on the home screen, whose list the service scrolls and redraws
		id = shadowOf(host.appWidgetManager).createWidget(android.appwidget.AppWidgetProvider.class, R.layout.widget_layout);
		SettingsStore.panelSettings.save(app, id, panelValues());
	}

	@After
	public void tearDown() {
		feeds.stop();
		TimeZone.setDefault(originalZone);
	}

	private static ContentValues panelValues() {
		ContentValues values = new ContentValues();
		values.put("rows", 1);
		values.put("top_panel_left", NewsLabelPanel.class.getName());
		values.put("top_panel_right", NewsPanel.class.getName());
		return values;
	}

	/**
	 * Takes column and value pairs and stores each value as its toString text, so 4 is saved as
	 * "4". An odd number of arguments throws ArrayIndexOutOfBoundsException at the last column.
	 */
	private void configure(Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put((String) columnsAndValues[i], columnsAndValues[i + 1].toString());
		}
		NewsStore.NewsPanelSettingsDao.save(app, id, values);
	}

	/**
	 * Each definition here has the form name|label|address, and the label part becomes an item's
	 * feed and the label panel's text.
	 */
	private String sources(String... definitions) {
		return ListPreferenceMultiSelect.encodeStoredValueForAllEntries(definitions);
	}

	/**
	 * userInitiated goes into the refresh URI, and false stands for a scheduled refresh.
	 * runServices runs the started service before returning, so callers can assert at once.
	 */
	private void refresh(boolean userInitiated) {
		app.startService(new Intent(app, NewsPanelService.class).setAction(NewsPanelService.ACTION_REFRESH_NEWS)
				.setData(WidgetIdIntents.createRefreshUri(id, userInitiated)));
		host.runServices();
	}

	private void autoScroll() {
		app.startService(new Intent(app, NewsPanelService.class).setAction(NewsPanelService.ACTION_AUTO_SCROLL)
				.setData(WidgetIdIntents.createUri(id)));
		host.runServices();
	}

	private List<RemoteViews> items() {
		return HomeScreenHost.listItems(NewsRemoteViewsService.class, new Intent().setData(WidgetIdIntents.createUri(id)));
	}

	@Test
	public void refreshReadsEveryFeedKeepsItemsOnFailureAndSkipsTheNight() {
		// world.rss holds three items and tech.atom two, while the gone.rss source yields a single
		// item whose content asks to check its address.
		configure("news_sources", sources("World|WORLD|" + feeds.url("world.rss"), "Tech|TECH|" + feeds.url("tech.atom"),
				"Gone|GONE|" + feeds.url("gone.rss")));
		refresh(true);
		List<NewsItem> items = NewsStore.NewsFeedDao.getNewsItems(app, id);
		assertEquals(6, items.size());
		assertEquals(Arrays.asList("WORLD", "WORLD", "WORLD", "TECH", "TECH", "GONE"),
				Arrays.asList(items.stream().map(item -> item.feed).toArray()));
		assertEquals("Check the address " + feeds.url("gone.rss"), items.get(5).content);

		// With the server down a scheduled refresh fails, and the six stored items stay.
		feeds.stop();
		refresh(false);
		assertEquals(6, NewsStore.NewsFeedDao.count(app, id));

		feeds = FeedServer.start();
		configure("news_sources", sources("Tech|TECH|" + feeds.url("tech.atom")), "update_frequency", 4);
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Sets a zone whose local time is now 3:00. Etc/GMT signs are inverted, so Etc/GMT+N is
		// UTC minus N hours: at 10:00 UTC this gives Etc/GMT+7. From 16:00 UTC the offset would
		// pass +12, so 24 is taken off instead: at 20:00 UTC Etc/GMT-7 gives 27:00, which is 3:00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("Etc/GMT%+d", hour - 3 > 12 ? hour - 27 : hour - 3)));
		refresh(false);
		// At 3:00 the scheduled refresh does nothing, so the six old items stay although the
		// sources changed.
		assertEquals(6, NewsStore.NewsFeedDao.count(app, id));
		// Etc/GMT+(hour-12) puts local time at noon, and hour-12 stays within -12 to +11.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("Etc/GMT%+d", hour - 12)));
		refresh(false);
		// A refresh that succeeds replaces all six items with the tech feed's two.
		assertEquals(2, NewsStore.NewsFeedDao.count(app, id));
	}

	@Test
	public void listShowsNumberedItemsByDetailLevelAndOpensTheirLinks() throws ReflectiveOperationException {
		configure("news_sources", sources("World|WORLD|" + feeds.url("world.rss")));
		refresh(true);
		List<RemoteViews> items = items();
		// With no detail_level stored, a row shows its number out of the total and the title, then
		// the description.
		assertEquals(Arrays.asList("1/3: Harbour bridge opens", "The new bridge opened to traffic this morning."),
				HomeScreenHost.texts(items.get(0).apply(app, new FrameLayout(app))));
		// Level 1 keeps only the title line and level 2 only the description; items() is called
		// again so the rows are rebuilt with the new setting.
		configure("detail_level", 1);
		assertEquals(Arrays.asList("2/3: Snow expected"), HomeScreenHost.texts(items().get(1).apply(app, new FrameLayout(app))));
		configure("detail_level", 2);
		assertEquals(Arrays.asList("Heavy snow is expected in the north."), HomeScreenHost.texts(items().get(1).apply(app, new FrameLayout(app))));

		configure("detail_level", 0, "news_sources", sources("World|WORLD|" + feeds.url("world.rss"), "Tech|TECH|" + feeds.url("tech.atom")));
		refresh(true);
		RemoteViews child = items().get(3);
		// With two sources the numbering runs over all five items, and the feed label follows the
		// number.
		assertEquals("4/5 TECH: New phone released", HomeScreenHost.texts(child.apply(app, new FrameLayout(app))).get(0));
		// The home screen applies a list's items as collection children (FLAG_WIDGET_IS_COLLECTION_CHILD).
		RemoteViews.class.getMethod("addFlags", int.class).invoke(child, 2);
		// As a collection child, the applied row keeps its fill-in response as a view tag under
		// the internal fillInIntent id. The response's private mFillIntent holds the intent merged
		// on a tap, and its data is the item's link.
		View item = child.apply(app, new FrameLayout(app)).findViewById(R.id.item_news_item);
		Object response = item.getTag(Class.forName("com.android.internal.R$id").getField("fillInIntent").getInt(null));
		java.lang.reflect.Field fillIn = response.getClass().getDeclaredField("mFillIntent");
		fillIn.setAccessible(true);
		assertEquals("http://tech.example/phone", ((Intent) fillIn.get(response)).getDataString());
	}

	@Test
	public void autoScrollMovesOnAndBackToTopOnlyWhileScreenIsOnWithItems() {
		// No sources, so no items yet, and auto-scroll leaves the position at 0.
		autoScroll();
		assertEquals(0, NewsStore.ScrollPositionDao.getPosition(app, id));
		configure("news_sources", sources("World|WORLD|" + feeds.url("world.rss")));
		refresh(true);
		autoScroll();
		assertEquals(1, NewsStore.ScrollPositionDao.getPosition(app, id));
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		autoScroll();
		assertEquals(1, NewsStore.ScrollPositionDao.getPosition(app, id));
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
		autoScroll();
		assertEquals(2, NewsStore.ScrollPositionDao.getPosition(app, id));
		autoScroll();
		// From the last of the three items, index 2, the next step wraps back to 0.
		assertEquals(0, NewsStore.ScrollPositionDao.getPosition(app, id));
	}

	private TextView label() {
		RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget_layout);
		panels.get(0).update(app, id, SettingsStore.colorSettings.load(app, id), views);
		return views.apply(app, new FrameLayout(app)).findViewById(R.id.panel_news_label);
	}

	@Test
	public void labelShowsTheFeedsLabelsAndRunsItsTapAction() {
		configure("news_sources", sources("Tech|TECH|" + feeds.url("tech.atom")));
		TextView label = label();
		assertEquals("TECH", label.getText().toString());
		// One label is drawn at font_large and two at font_medium, compared in pixels.
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.font_large), label.getTextSize(), 0.01);
		configure("news_sources", sources("World|WORLD|" + feeds.url("world.rss"), "Tech|TECH|" + feeds.url("tech.atom")),
				"intent", new Intent().setClassName("org.example.news", "org.example.news.Main").toUri(Intent.URI_INTENT_SCHEME));
		label = label();
		assertEquals("WORLD, TECH", label.getText().toString());
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.font_medium), label.getTextSize(), 0.01);
		((View) label.getParent().getParent()).performClick();
		assertEquals(new ComponentName("org.example.news", "org.example.news.Main"), shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void refreshSchedulesTheChosenAlarmsAndDeletingCancelsAndForgets() {
		configure("news_sources", sources("World|WORLD|" + feeds.url("world.rss")), "update_frequency", 3);
		GlassPanel news = panels.get(1);
		news.refresh(app, id);
		List<Long> intervals = new ArrayList<>();
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
				: shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			intervals.add(alarm.interval);
		}
		// A null comparator sorts in natural order, so the check doesn't depend on the order the
		// alarms were set: one repeats every 60000 ms, the other every half hour.
		intervals.sort(null);
		assertEquals(Arrays.asList(60000L, AlarmManager.INTERVAL_HALF_HOUR), intervals);
		configure("update_frequency", 5, "auto_scroll", 0);
		news.refresh(app, id);
		// With update_frequency 5 and auto_scroll 0, refresh leaves no alarm at all.
		assertTrue(host.scheduledAlarmIntents().isEmpty());

		configure("update_frequency", 2);
		news.refresh(app, id);
		refresh(true);
		// Alarms and stored items exist again here, so the asserts below show that deletion
		// removes them and the settings row.
		news.onPanelDeleted(app, id);
		assertTrue(host.scheduledAlarmIntents().isEmpty());
		assertEquals(0, NewsStore.NewsFeedDao.count(app, id));
		assertNull(ContentRows.load(app, NewsStore.SETTINGS, id));
	}
}
