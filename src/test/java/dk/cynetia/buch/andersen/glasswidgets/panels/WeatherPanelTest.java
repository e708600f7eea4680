/*
 * Robolectric tests run the weather panel of a widget on HomeScreenHost. The DeviceGeocoder shadow
 * gives place names, and a WeatherGateway started per test answers weather requests and counts
 * them. Each test saves settings for the widget made in setUp, refreshes through the panel and the
 * services it starts, and reads what the host shows or a fresh drawing. Positions arrive only
 * through host.moveDevice, after the refresh has started. tearDown clears the geocoder's address
 * so no test sees another's.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.GlassWidgetsAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.HomeScreenHost;
import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.WeatherLocationService;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.WeatherPanel;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.WeatherPanelService;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider.WeatherContract;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.PanelConfig;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.SettingsStore;
import dk.cynetia.buch.andersen.glasswidgets.utilities.ContentRows;
import dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import standin.DeviceGeocoder;
import standin.WeatherGateway;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class WeatherPanelTest {

	/**
	 * Reassigned by the two-widget test, so configure and draw then act on the second widget.
	 */
	private int id;
	private final Application app = RuntimeEnvironment.getApplication();
	private final HomeScreenHost host = new HomeScreenHost(app);
	private final GlassPanel panel = new PanelConfig(1, WeatherPanel.class.getName(), null, null, null, null, null).getPanels().get(0);
	private WeatherGateway gateway;

	@Before
	public void setUp() {
		gateway = WeatherGateway.start();
		id = addWeatherWidget();
	}

	private int addWeatherWidget() {
		// Adds a widget with the hint layout and stores a one-row layout with the weather panel
		// top left; it leaves id alone, so it can add a second widget.
		int widget = host.addWidget(GlassWidgetsAppWidgetProvider.class, R.layout.widget_layout_hint);
		ContentValues panels = new ContentValues();
		panels.put("rows", 1);
		panels.put("top_panel_left", WeatherPanel.class.getName());
		SettingsStore.panelSettings.save(app, widget, panels);
		return widget;
	}

	@After
	public void tearDown() {
		gateway.stop();
		DeviceGeocoder.clear();
	}

	/**
	 * location is a place name or "GPS"; the tests show display_unit 1 as Fahrenheit and 0 as
	 * Celsius.
	 */
	private void configure(String location, int unit, int frequency) {
		ContentValues values = new ContentValues();
		values.put("location", location);
		values.put("display_unit", unit);
		values.put("update_frequency", frequency);
		WeatherContract.Settings.save(app, id, values);
	}

	/**
	 * Draws the panel afresh from stored settings and data, apart from whatever the services last
	 * pushed to the host.
	 */
	private View draw() {
		RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget_layout);
		panel.update(app, id, SettingsStore.colorSettings.load(app, id), views);
		return views.apply(app, new FrameLayout(app));
	}

	private List<String> texts() {
		return HomeScreenHost.texts(draw().findViewById(R.id.widget_top_left_panel));
	}

	/** The user's refresh, run with the services it starts. */
	private void refreshByUser() {
		// The returned boolean is ignored; the call is made for the services it starts, which
		// runServices then runs to the end.
		panel.hasAutoRefresh(app, id);
		host.runServices();
	}

	@Test
	public void fixedLocationRefreshShowsWeatherInTheChosenUnit() {
		configure("London", 1, 1);
		refreshByUser();
		// the service asked the widget to redraw
		assertEquals(Arrays.asList("London", "48°F", "Fog 43°/52°F"), host.texts(id));
		// Changing only the unit, with no new refresh, redraws the stored weather: 48°F becomes
		// 9°C and 43°/52°F becomes 6°/11°C.
		configure("London", 0, 1);
		assertEquals(Arrays.asList("London", "9°C", "Fog 6°/11°C"), texts());
	}

	@Test
	public void gpsLocationIsNamedByTheGeocoderOrByCoordinates() {
		DeviceGeocoder.setAddress("Aarhus C", "Central Jutland", "DK");
		configure("GPS", 0, 1);
		refreshByUser();
		host.moveDevice(56.16, 10.20);
		// Aarhus C in Central Jutland, DK, is named Aarhus,DK, whereas a New York, NY, US address
		// gives New York,NY.
		assertEquals(Arrays.asList("Aarhus,DK", "4°C", "Light rain 1°/6°C"), texts());

		DeviceGeocoder.setAddress("New York", "NY", "US");
		refreshByUser();
		host.moveDevice(40.71, -74.01);
		assertEquals("New York,NY", texts().get(0));

		DeviceGeocoder.clear();
		refreshByUser();
		host.moveDevice(51.51, -0.13);
		// With no address the name falls back to the coordinates, 51.51,-0.13.
		assertEquals(Arrays.asList("51.51,-0.13", "9°C"), texts().subList(0, 2));
	}

	@Test
	public void gpsRefreshesOfTwoWidgetsThatReachTheServiceWhileItConnectsAreBothAnswered() {
		DeviceGeocoder.setAddress("Aarhus C", "Central Jutland", "DK");
		configure("GPS", 0, 1);
		int first = id;
		id = addWeatherWidget();
		configure("GPS", 0, 1);
		// the system hands both starts to the one running service before its client has connected
		WeatherLocationService service = Robolectric.buildService(WeatherLocationService.class).create().get();
		for (int widget : new int[] {first, id}) {
			service.onStartCommand(new Intent(app, WeatherLocationService.class)
					.setAction("com.example.glasswidgets.panels.weather.ACTION_REFRESH_LOCATION")
					.setData(WidgetIdIntents.createRefreshUri(widget, true)), 0, widget);
		}
		// Idling runs the client's posted connect only after both starts are queued, so the one
		// position given next must update both widgets.
		shadowOf(Looper.getMainLooper()).idle();
		host.moveDevice(56.16, 10.20);
		assertEquals("Aarhus,DK", host.texts(first).get(0));
		assertEquals("Aarhus,DK", host.texts(id).get(0));
	}

	@Test
	public void cachedWeatherIsReusedForADayUnlessUserOrLocationAsks() {
		configure("Copenhagen", 0, 1);
		refreshByUser();
		int requests = gateway.requests.get();
		// A refresh whose URI marks it as not user-initiated; with fresh data it must send no
		// request.
		Intent scheduled = new Intent(app, WeatherPanelService.class)
				.setAction("com.example.glasswidgets.panels.weather.ACTION_REFRESH_WEATHER_FIXED_LOCATION")
				.setData(dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents.createRefreshUri(id, false));
		app.startService(scheduled);
		host.runServices();
		assertEquals(requests, gateway.requests.get());

		ContentValues aged = ContentRows.load(app, WeatherContract.DATA, id);
		// Backdates the stored weather by 25 hours, 90,000,000 ms, past a day, so the next
		// scheduled refresh fetches again.
		aged.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
		WeatherContract.Data.save(app, id, aged);
		app.startService(scheduled);
		host.runServices();
		assertTrue(gateway.requests.get() > requests);

		requests = gateway.requests.get();
		// A new place makes the scheduled refresh fetch although the data is fresh.
		configure("London", 0, 1);
		app.startService(scheduled);
		host.runServices();
		assertTrue(gateway.requests.get() > requests);
		assertEquals("London", texts().get(0));

		requests = gateway.requests.get();
		refreshByUser();
		assertTrue(gateway.requests.get() > requests);
	}

	@Test
	public void tapOpensSettingsWithoutDataAndRunsTheTapActionWithData() {
		// With no weather stored the panel shows placeholders, and a tap starts the settings
		// service, not an activity.
		assertEquals(Arrays.asList("No weather", "?", "Tap for the settings"), texts());
		draw().findViewById(R.id.widget_top_left_panel).performClick();
		assertEquals("dk.cynetia.buch.andersen.glasswidgets.ACTION_OPEN_SETTINGS", shadowOf(app).getNextStartedService().getAction());

		configure("Aarhus", 0, 1);
		ContentValues action = new ContentValues();
		action.put("click_action", new Intent().setClassName("org.example.weather", "org.example.weather.Main").toUri(Intent.URI_INTENT_SCHEME));
		WeatherContract.Settings.save(app, id, action);
		refreshByUser();
		draw().findViewById(R.id.widget_top_left_panel).performClick();
		assertEquals(new ComponentName("org.example.weather", "org.example.weather.Main"), shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void refreshSchedulesTheChosenIntervalOfOneKindAndDeletingCancelsAndForgets() {
		// GPS with update_frequency 0 schedules a repeating alarm of one hour, 3600000 ms.
		configure("GPS", 0, 0);
		panel.refresh(app, id);
		assertEquals(3600000L, shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE))
				.getScheduledAlarms().get(0).interval);
		// after the switch to a fixed place, the device's position no longer counts
		configure("Copenhagen", 0, 2);
		panel.refresh(app, id);
		assertEquals(1, host.scheduledAlarmIntents().size());
		host.moveDevice(51.51, -0.13);
		// The device moves to London's coordinates, yet the fired alarm still leaves Copenhagen on
		// the panel.
		host.fireAlarms();
		assertEquals("Copenhagen", texts().get(0));

		// Deleting cancels the alarm and removes both the settings row and the stored weather.
		panel.onPanelDeleted(app, id);
		assertTrue(host.scheduledAlarmIntents().isEmpty());
		assertNull(ContentRows.load(app, WeatherContract.SETTINGS, id));
		assertNull(WeatherContract.Data.get(app, id));
	}
}
