/*
 * Robolectric tests of the panel widgets end to end through HomeScreenHost: each test adds
 * widgets, taps hint buttons or stored tap areas, drives the settings and forecast screens, and
 * asserts on the texts the widget shows. setUp starts WeatherGateway and a device calendar with
 * one event an hour ahead, which the calendar panels list; tearDown stops the gateway. Weather
 * places are saved to WeatherContract before a panel is first drawn, so its first fetch is already
 * for that place.
 */
package dk.cynetia.buch.andersen.glasswidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.CalendarPanelService;
import dk.cynetia.buch.andersen.glasswidgets.panels.clock.provider.ClockProvider;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.NewsPanelService;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider.WeatherContract;
import dk.cynetia.buch.andersen.glasswidgets.settings.SettingsActivity;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.SettingsProvider;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.SettingsStore;
import dk.cynetia.buch.andersen.glasswidgets.utilities.ContentRows;
import dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.ForecastActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

import standin.DeviceCalendar;
import standin.WeatherGateway;

@RunWith(RobolectricTestRunner.class)
public class GlassWidgetsTest {

	private HomeScreenHost host;
	private WeatherGateway weather;

	@Before
	public void setUp() {
		host = new HomeScreenHost(RuntimeEnvironment.getApplication());
		weather = WeatherGateway.start();
		DeviceCalendar.install();
		long work = DeviceCalendar.addCalendar(host.app, "Work", 0xFF2196F3);
		long now = System.currentTimeMillis();
		// The event starts an hour from now, so it is still upcoming whenever the test runs.
		DeviceCalendar.addEvent(host.app, work, "Standup", null, now + 3600000, now + 7200000, false);
	}

	@After
	public void tearDown() {
		weather.stop();
	}

	/**
	 * Adds a small glass widget, stores London as its weather place, then taps the named hint
	 * button so its panels are set up and drawn; the place is saved before the tap so the first
	 * draw already fetches London.
	 */
	private int addGlass(String hint) {
		int id = host.addWidget(GlassWidgetsAppWidgetProvider.class, R.layout.widget_layout_hint);
		ContentValues location = new ContentValues();
		location.put("location", "London");
		WeatherContract.Settings.save(host.app, id, location);
		host.tap(id, hint);
		return id;
	}

	/**
	 * Asks GlassWidgetsService to redraw one widget, with its id in the data URI, and runs the
	 * started services so the new views are in place before any assert.
	 */
	private void redraw(int id) {
		host.app.startService(new Intent(host.app, GlassWidgetsService.class).setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_REDRAW_WIDGET")
				.setData(WidgetIdIntents.createUri(id)));
		host.runServices();
	}

	@Test
	public void hintButtonsInitialiseTheirLayouts() {
		int id = host.addWidget(GlassWidgetsAppWidgetProvider.class, R.layout.widget_layout_hint);
		// An unset small widget shows the hint text, one button per layout and Settings; the large
		// one offers a single combined layout.
		assertEquals(Arrays.asList("Pick the panels of this widget", "Clock", "Calendar", "News", "Settings"), host.texts(id));
		int large = host.addWidget(GlassWidgetsLargeAppWidgetProvider.class, R.layout.widget_layout_hint);
		assertEquals(Arrays.asList("Pick the panels of this widget", "Weather, clock, calendar and news", "Settings"), host.texts(large));

		id = addGlass("widget_hint_clock");
		List<String> texts = host.texts(id);
		// Weather place, temperature and condition come first; index 4 is the TextClock's
		// formatted time, e.g. "9:05", so only its colon is checked.
		assertEquals(Arrays.asList("London", "9°C", "Fog 6°/11°C"), texts.subList(0, 3));
		assertTrue(texts.toString(), texts.get(4).contains(":"));

		id = addGlass("widget_hint_calendar");
		assertEquals("Standup", host.texts(id).get(4));

		id = addGlass("widget_hint_news");
		// FeedServer is not started in this test, and the news panel shows a read-error item
		// numbered 1/1.
		assertEquals(Arrays.asList("NEWS", "1/1: The feed could not be read"), host.texts(id).subList(0, 2));

		// The large widget gets its own place, Aarhus, before its hint tap, showing that weather
		// settings are kept per widget id.
		ContentValues location = new ContentValues();
		location.put("location", "Aarhus");
		WeatherContract.Settings.save(host.app, large, location);
		host.tap(large, "widget_hint_large");
		texts = host.texts(large);
		assertEquals(Arrays.asList("Aarhus", "4°C"), texts.subList(0, 2));
		assertTrue(texts.contains("Standup"));
		assertTrue(texts.contains("NEWS"));
	}

	@Test
	public void settingsButtonOpensSettingsThatSurviveRotationAndLeavingRedrawsWithTheChange() {
		int id = addGlass("widget_hint_settings");
		// recreate() rebuilds the screen as a rotation does, so the asserts below check that the
		// loaded values survive it.
		ActivityController<SettingsActivity> controller = host.startNextActivity(SettingsActivity.class).recreate();
		View screen = controller.get().getWindow().getDecorView();
		List<String> texts = HomeScreenHost.texts(screen);
		assertTrue(texts.toString(), texts.contains("Weather") && texts.contains("Clock"));
		assertEquals("London", ((EditText) screen.findViewWithTag("location")).getText().toString());
		((Spinner) screen.findViewWithTag("display_unit")).setSelection(1);
		// Leaving the screen is pause and stop; runServices runs the redraw that leaving starts.
		controller.pause().stop();
		host.runServices();
		assertEquals(Arrays.asList("London", "48°F"), host.texts(id).subList(0, 2));
	}

	@Test
	public void leavingSettingsFetchesTheNewPlaceAtOnce() {
		int id = addGlass("widget_hint_settings");
		ActivityController<SettingsActivity> controller = host.startNextActivity(SettingsActivity.class);
		((EditText) controller.get().getWindow().getDecorView().findViewWithTag("location")).setText("Aarhus");
		controller.pause().stop();
		host.runServices();
		assertEquals(Arrays.asList("Aarhus", "4°C"), host.texts(id).subList(0, 2));
	}

	@Test
	public void forecastTapActionOpensTheForecastOfTheWeatherPanelsPlace() {
		int id = addGlass("widget_hint_clock");
		ContentValues tapAction = new ContentValues();
		// The tap action is stored in the clock panel's settings as an intent URI carrying the
		// forecast action.
		tapAction.put("intent", new Intent("dk.cynetia.buch.andersen.glasswidgets.open.weatherforecast").toUri(Intent.URI_INTENT_SCHEME));
		ContentRows.save(host.app, ClockProvider.SETTINGS, id, tapAction);
		redraw(id);
		// After the redraw the stored action sits on widget_top_right_empty, and the tap fires it.
		host.tap(id, "widget_top_right_empty");
		ForecastActivity forecast = host.startNextActivity(ForecastActivity.class).get();
		TextView day3 = forecast.findViewById(R.id.condition3);
		// The forecast loads in the background; awaitText waits until the third day's condition
		// has text.
		HomeScreenHost.awaitText(day3);
		// The screen shows the place upper-cased, with the same temperature and condition as the
		// panel.
		assertEquals(Arrays.asList("LONDON", "9°C", "Fog 6°/11°C"), HomeScreenHost.texts(forecast.getWindow().getDecorView()).subList(0, 3));
		assertEquals("Sunny", day3.getText().toString());
		// the screen hands its data to the weather panel's service, which leaves the widget as it is
		host.runServices();
		assertEquals("London", host.texts(id).get(0));
	}

	@Test
	public void userPresentRedrawAndRefreshRequests() {
		addGlass("widget_hint_calendar");
		AlarmManager alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// The alarms set while adding the widget are cancelled first, so index 0 afterwards comes
		// from the broadcast.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			alarmManager.cancel(alarm.operation);
		}
		host.deliver(GlassWidgetsBroadcastReceiver.class, new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals(CalendarPanelService.class.getName(), host.scheduledAlarmIntents().get(0).getComponent().getClassName());

		int clock = addGlass("widget_hint_clock");
		ContentValues showAlarm = new ContentValues();
		showAlarm.put("show_alarm", 1);
		ContentRows.save(host.app, ClockProvider.SETTINGS, clock, showAlarm);
		// With show_alarm set, the clock shows the system's formatted next alarm after a redraw.
		Settings.System.putString(host.app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Fri 06:00");
		redraw(clock);
		assertTrue(host.texts(clock).contains("Fri 06:00"));

		int news = addGlass("widget_hint_news");
		// The refresh request is handled by hand instead of by runServices, so the service it
		// starts can be inspected without being run.
		host.app.startService(new Intent(host.app, GlassWidgetsService.class)
				.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_REQUEST_REFRESH_WIDGET").setData(WidgetIdIntents.createUri(news)));
		// getNextStartedService pops the request just started; handling it starts the news
		// refresh, which is popped next.
		Robolectric.buildIntentService(GlassWidgetsService.class, shadowOf(host.app).getNextStartedService()).create().handleIntent();
		Intent refresh = shadowOf(host.app).getNextStartedService();
		assertEquals(NewsPanelService.ACTION_REFRESH_NEWS, refresh.getAction());
		assertEquals(news, WidgetIdIntents.getAppWidgetId(refresh));
	}

	@Test
	public void storedHotSpotsBecomeCornerTapAreas() {
		int id = addGlass("widget_hint_clock");
		// Before any hot spot is stored the corner areas are hidden.
		assertEquals(View.GONE, host.find(id, "widget_hot_spot_upper_left").getVisibility());
		ContentValues hotSpots = new ContentValues();
		// _id is the widget id, which keys the row in hot_spot_settings.
		hotSpots.put("_id", id);
		hotSpots.put("upper_left", new Intent().setClassName("org.example.mail", "org.example.mail.Inbox").toUri(Intent.URI_INTENT_SCHEME));
		// "default" is HotSpotIntents.DEFAULT_HOT_SPOT, which starts GlassWidgetsService to open
		// the settings.
		hotSpots.put("lower_right", "default");
		host.app.getContentResolver().insert(ContentRows.tableUri(SettingsProvider.AUTHORITY, "hot_spot_settings"), hotSpots);
		redraw(id);

		// Corners without a stored action stay GONE.
		assertEquals(View.GONE, host.find(id, "widget_hot_spot_upper_right").getVisibility());
		assertEquals(View.GONE, host.find(id, "widget_hot_spot_lower_left").getVisibility());
		host.tap(id, "widget_hot_spot_upper_left");
		// The upper-left tap starts exactly the component named in its stored intent URI.
		assertEquals(new ComponentName("org.example.mail", "org.example.mail.Inbox"), shadowOf(host.app).getNextStartedActivity().getComponent());
		host.tap(id, "widget_hot_spot_lower_right");
		// The lower-right tap goes through the settings service, which starts SettingsActivity;
		// startNextActivity fails when it does not.
		host.startNextActivity(SettingsActivity.class);
	}

	@Test
	public void deletingTellsEachPanelAndForgetsAndDrawingErrorsShowTheErrorLayout() {
		int id = addGlass("widget_hint_clock");
		// A drawn widget has alarms and fetched weather data, so the deletion below has something
		// to remove.
		assertFalse(host.scheduledAlarmIntents().isEmpty());
		assertTrue(WeatherContract.Data.get(host.app, id) != null);
		host.deleteWidget(GlassWidgetsAppWidgetProvider.class, id);
		// Deletion cancels every alarm and removes the widget's weather data and panel settings.
		assertTrue(host.scheduledAlarmIntents().isEmpty());
		assertNull(WeatherContract.Data.get(host.app, id));
		assertNull(ContentRows.load(host.app, ContentRows.tableUri(SettingsProvider.AUTHORITY, "panel_settings"), id));
		assertTrue(SettingsStore.panelSettings.load(host.app, id).getPanels().isEmpty());

		// A widget that the launcher did not bind to its provider cannot be drawn
		int unbound = shadowOf(host.appWidgetManager).createWidget(GlassWidgetsAppWidgetProvider.class, R.layout.widget_layout_hint);
		// runServices runs the draw that creating the widget started; the widget then shows only
		// the error layout's text.
		host.runServices();
		assertEquals(Arrays.asList("The widget could not be drawn"), host.texts(unbound));
	}
}
