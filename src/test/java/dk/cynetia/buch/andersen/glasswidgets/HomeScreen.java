package dk.cynetia.buch.andersen.glasswidgets;

import android.appwidget.AppWidgetProvider;

import dk.cynetia.buch.andersen.glasswidgets.clock.ClockAppWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way its host does: adds the widget named by -Dwidget, then performs each
 * step of -Dsteps (a view id name to tap, or "alarms" to fire the alarms that the code set) and
 * prints what the widget shows after each.
 *
 *   mvn -B -q test -Dtest=HomeScreen -Dwidget=clock -Dsteps=left_panel,alarms
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	@Test
	public void run() {
		HomeScreenHost host = new HomeScreenHost(RuntimeEnvironment.getApplication());
		String widget = System.getProperty("widget", "clock");
		Class<? extends AppWidgetProvider> provider;
		int layout;
		switch (widget) {
			case "clock":
				provider = ClockAppWidgetProvider.class;
				layout = R.layout.glass_widget;
				break;
			default:
				throw new IllegalArgumentException("unknown widget " + widget + " (clock)");
		}
		int id = host.addWidget(provider, layout);
		System.out.println(widget + " widget " + id + " shows: " + host.texts(id));
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty()) {
				continue;
			}
			if (step.equals("alarms")) {
				host.fireAlarms();
			} else {
				host.tap(id, step);
			}
			System.out.println("after " + step + ": " + host.texts(id));
		}
	}
}
