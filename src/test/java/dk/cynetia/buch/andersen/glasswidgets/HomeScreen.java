package dk.cynetia.buch.andersen.glasswidgets;

import android.appwidget.AppWidgetProvider;
import android.preference.PreferenceActivity;

import dk.cynetia.buch.andersen.glasswidgets.clock.ClockAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockConfigureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.DeviceGeocoder;
import standin.WeatherGateway;

/**
 * Starts the app the way its host does, with the stand-in servers of stubs/servers running on
 * this machine: adds the widget named by -Dwidget, then performs each step of -Dsteps and prints
 * what the widget shows after each. A step is a view id name to tap, "key=value" to set in the
 * widget's configure screen, "alarms" to fire the alarms that the code set, or "move" for the
 * device to report its position (in Aarhus).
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
		DeviceGeocoder.setAddress("Aarhus", "Central Jutland", "DK");
		String widget = System.getProperty("widget", "clock");
		Class<? extends AppWidgetProvider> provider;
		int layout;
		String configureButton;
		Class<? extends PreferenceActivity> configureActivity;
		switch (widget) {
			case "clock":
				provider = ClockAppWidgetProvider.class;
				layout = R.layout.glass_widget;
				configureButton = "widget_button_configure";
				configureActivity = ClockConfigureActivity.class;
				break;
			default:
				throw new IllegalArgumentException("unknown widget " + widget + " (clock)");
		}
		int id = host.addWidget(provider, layout);
		System.out.println(widget + " widget " + id + " shows: " + host.texts(id));
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty()) {
				continue;
			} else if (step.equals("alarms")) {
				host.fireAlarms();
			} else if (step.equals("move")) {
				host.moveDevice(56.16, 10.20);
			} else if (step.contains("=")) {
				host.configure(id, configureButton, configureActivity, step);
			} else {
				host.tap(id, step);
			}
			System.out.println("after " + step + ": " + host.texts(id));
		}
		weather.stop();
	}
}
