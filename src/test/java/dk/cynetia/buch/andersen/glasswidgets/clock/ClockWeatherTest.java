/*
 * Tests the clock widget's weather panels against WeatherGateway, with DeviceGeocoder shadowing
 * address lookups. Each test adds a clock, leaves the hint state and applies its settings through
 * the configure screen. It then checks the texts, the cache, the gateway request count or
 * ForecastActivity. tearDown stops the gateway, clears the geocoder address and stops the static
 * observer.
 */
package dk.cynetia.buch.andersen.glasswidgets.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.HomeScreenHost;
import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.ForecastActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import standin.DeviceGeocoder;
import standin.WeatherGateway;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ClockWeatherTest {

	private HomeScreenHost host;
	private WeatherGateway gateway;

	@Before
	public void setUp() {
		host = new HomeScreenHost(RuntimeEnvironment.getApplication());
		gateway = WeatherGateway.start();
	}

	@After
	public void tearDown() {
		gateway.stop();
		DeviceGeocoder.clear();
		ClockService.stopObserver();
	}

	/**
	 * The left_panel tap comes before configuring so that the widget is out of the hint state when
	 * the settings redraw it.
	 */
	private int addClock(String... settings) {
		int id = host.addWidget(ClockAppWidgetProvider.class, R.layout.glass_widget);
		host.tap(id, "left_panel");
		host.configure(id, "widget_button_configure", ClockConfigureActivity.class, settings);
		return id;
	}

	@Test
	public void refreshFetchesWeatherInTheChosenUnitAndForecast() {
		int id = addClock("location_key=London", "temperature_unit_key=F");
		host.tap(id, "widget_button_refresh");
		// Location upper-cased, then the current temperature, then the condition with low/high,
		// all in Fahrenheit.
		assertEquals(Arrays.asList("LONDON", "48°F", "Fog 43°/52°F"), host.texts(id).subList(0, 3));

		host.configure(id, "widget_button_configure", ClockConfigureActivity.class,
				"temperature_unit_key=C", "right_panel_content_key=forecast");
		host.tap(id, "widget_button_refresh");
		List<String> texts = host.texts(id);
		// Three header texts plus three per forecast day (indices 3–5, 6–8, 9–11) gives 12. The
		// last two texts of each day are the low/high and the condition.
		assertEquals(Arrays.asList("LONDON", "9°C", "Fog 6°/11°C"), texts.subList(0, 3));
		assertEquals(Arrays.asList("7°/12°C", "Drizzle"), texts.subList(4, 6));
		assertEquals(Arrays.asList("4°/9°C", "Sunny"), texts.subList(10, 12));
		assertEquals(12, texts.size());
	}

	@Test
	public void unknownLocationLeavesNoDataAndRestoresRefreshIcon() {
		int id = addClock("location_key=Atlantis");
		host.tap(id, "widget_button_refresh");
		// A location the gateway cannot resolve still shows its upper-cased name, with "?" for the
		// temperature.
		assertEquals(Arrays.asList("ATLANTIS", "?"), host.texts(id).subList(0, 2));
		assertNull(((ImageView) host.find(id, "widget_button_refresh")).getDrawable());
	}

	@Test
	public void geolocationStoresTheDevicesAddressAndFetchesItsWeather() {
		// Only locality and country code make it into the stored location, so it becomes "Aarhus,
		// DK" and the region is dropped.
		DeviceGeocoder.setAddress("Aarhus", "Central Jutland", "DK");
		int id = addClock("geolocation_key=true");
		host.moveDevice(56.16, 10.20);
		assertEquals("Aarhus, DK", host.app.getSharedPreferences(ClockConfigureActivity.SHARED_PREFERENCES_NAME, 0)
				.getString("location_key" + id, null));
		assertEquals(Arrays.asList("AARHUS, DK", "4°C", "Light rain 1°/6°C"), host.texts(id).subList(0, 3));
	}

	@Test
	public void backgroundAlarmFetchesOnlyWhenCacheIsOverAnHourOld() {
		int id = addClock("location_key=Copenhagen");
		// Baseline taken after configuring. An alarm fired against a fresh cache must not raise
		// it.
		int fetched = gateway.requests.get();
		host.fireAlarms();
		assertEquals(fetched, gateway.requests.get());

		ContentValues aged = CacheFacade.getWeather(host.app, id);
		// 61*60*1000 = 3,660,000 ms puts the timestamp just over an hour in the past, so the next
		// alarm fetches exactly once.
		aged.put("timestamp", System.currentTimeMillis() - 61 * 60 * 1000);
		CacheFacade.cacheWeather(host.app, id, aged);
		host.fireAlarms();
		assertEquals(fetched + 1, gateway.requests.get());
	}

	@Test
	public void forecastAppShowsThreeDaysSendsThemBackAndClosesOnTouch() {
		int id = addClock("location_key=Aarhus", "right_panel_content_key=forecast");
		Intent forecastApp = new Intent("dk.cynetia.buch.andersen.glasswidgets.open.weatherforecast");
		host.app.getSharedPreferences(ClockConfigureActivity.SHARED_PREFERENCES_NAME, 0).edit()
				.putString("right_panel_app_key" + id, forecastApp.toUri(Intent.URI_INTENT_SCHEME)).commit();
		// The cache is emptied and TIME_CHANGED redraws the widget, so the right-panel tap opens
		// the stored forecast intent.
		CacheFacade.cacheWeather(host.app, id, null);
		host.deliver(ClockAppWidgetProvider.class, new Intent(Intent.ACTION_TIME_CHANGED));

		host.tap(id, "right_panel");
		ActivityController<ForecastActivity> controller = host.startNextActivity(ForecastActivity.class);
		ForecastActivity activity = controller.get();
		TextView day3 = activity.findViewById(R.id.condition3);
		// Waits until the activity's load has filled in the third day.
		HomeScreenHost.awaitText(day3);
		assertEquals("Cloudy", day3.getText().toString());
		assertEquals("4°C", ((TextView) activity.findViewById(R.id.forecast_current_weather_temperature)).getText().toString());

		// Running the services delivers the weather the activity sent back, which updates both the
		// widget text and the cached current_temperature.
		host.runServices();
		assertEquals("4°C", host.texts(id).get(1));
		assertEquals("4°C", CacheFacade.getWeather(host.app, id).getAsString("current_temperature"));

		// Any ACTION_DOWN touch on the activity makes it finish.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(activity.isFinishing());
	}
}
