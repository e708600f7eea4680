/*
 * Checks that the calendar widget filters, orders and pages events, comparing against times
 * computed from the same now. setUp fixes the default time zone and adds Work and Home calendars
 * with one past event and five future ones. tearDown restores the zone and stops the static
 * observer. host.settle() follows actions whose redraw does not finish at once, so that texts are
 * read only after the pending work has run.
 */
package dk.cynetia.buch.andersen.glasswidgets.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import dk.cynetia.buch.andersen.glasswidgets.HomeScreenHost;
import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import standin.DeviceCalendar;

@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetTest {

	private static final long HOUR = 3600000L;

	/**
	 * Captured when the instance is built, before setUp changes the zone, so tearDown can put it
	 * back.
	 */
	private final TimeZone originalZone = TimeZone.getDefault();
	private HomeScreenHost host;
	private long work;
	private long home;
	private long now;

	@Before
	public void setUp() {
		// Called before now is read so that every event time, and hhmm, use the same zone.
		HomeScreenHost.useZoneAroundNoon();
		host = new HomeScreenHost(RuntimeEnvironment.getApplication());
		DeviceCalendar.install();
		work = DeviceCalendar.addCalendar(host.app, "Work", 0xFF2196F3);
		home = DeviceCalendar.addCalendar(host.app, "Home", 0xFF4CAF50);
		now = System.currentTimeMillis();
		// This event ended 25 hours ago and must never appear.
		DeviceCalendar.addEvent(host.app, work, "Yesterday's meeting", null, now - 26 * HOUR, now - 25 * HOUR, false);
		// Standup and Dentist are 1 and 2 hours away and are shown with a clock time. Review,
		// Party and Holiday are 50, 60 and 70 days away.
		DeviceCalendar.addEvent(host.app, work, "Standup", null, now + HOUR, now + 2 * HOUR, false);
		DeviceCalendar.addEvent(host.app, home, "Dentist", "Main St", now + 2 * HOUR, now + 3 * HOUR, false);
		DeviceCalendar.addEvent(host.app, work, "Review", null, now + 50 * 24 * HOUR, now + 50 * 24 * HOUR + HOUR, false);
		DeviceCalendar.addEvent(host.app, home, "Party", null, now + 60 * 24 * HOUR, now + 60 * 24 * HOUR + HOUR, false);
		DeviceCalendar.addEvent(host.app, home, "Holiday", null, now + 70 * 24 * HOUR, now + 71 * 24 * HOUR, false);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(originalZone);
		CalendarService.stopObserver();
	}

	private int addCalendarWidget() {
		int id = host.addWidget(CalendarAppWidgetProvider.class, R.layout.glass_widget);
		host.tap(id, "left_panel");
		host.settle();
		return id;
	}

	/** The four event lines of the widget. */
	private List<String> events(int id) {
		// Texts 0–2 are the date panel, and the event lines run up to the "Back" text. If "Back"
		// is missing, indexOf gives -1 and subList throws.
		List<String> texts = host.texts(id);
		int back = texts.indexOf("Back");
		return texts.subList(3, back);
	}

	/**
	 * Formats hours as 00–23, the same way the default 24-hour event lines do.
	 */
	private static String hhmm(long millis) {
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		return String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
	}

	@Test
	public void hintTapShowsDateAndTheNextFourEventsInOrder() {
		int id = host.addWidget(CalendarAppWidgetProvider.class, R.layout.glass_widget);
		assertEquals(Arrays.asList("Tap to show the date", "Tap to show the events"), host.texts(id));
		host.tap(id, "right_panel");
		host.settle();

		List<String> texts = host.texts(id);
		assertEquals(String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), texts.get(1));
		List<String> events = events(id);
		// The past event is left out and the lines are Standup, Dentist, Review and Party in start
		// order, which pushes Holiday to the next page.
		assertEquals(4, events.size());
		assertEquals(hhmm(now + HOUR) + " Standup", events.get(0));
		assertEquals(hhmm(now + 2 * HOUR) + " Dentist", events.get(1));
		// Review is 50 days away and shows no ':', so its line carries no clock time.
		assertTrue(events.get(2).endsWith(" Review") && !events.get(2).contains(":"));
		assertTrue(events.get(3).endsWith(" Party"));
	}

	@Test
	public void configureListsCalendarsAndShowsOnlySelectedOnes() {
		int id = addCalendarWidget();
		// Selects only Home and turns on times for all events in 12-hour format.
		CalendarConfigureActivity activity = host.configure(id, "widget_button_configure", CalendarConfigureActivity.class,
				"calendars_key=" + ListPreferenceMultiSelect.encodeStoredValueForAllEntries(new String[] {String.valueOf(home)}),
				"show_time_for_all_events_key=true", "time_format_key=12_hour");
		ListPreferenceMultiSelect calendars = (ListPreferenceMultiSelect) activity.findPreference("calendars_key");
		// The entries list every calendar in the order it was added, whatever the selection.
		assertEquals(Arrays.asList("Work", "Home"), Arrays.asList(calendars.getEntries()).stream().map(CharSequence::toString)
				.collect(java.util.stream.Collectors.toList()));

		List<String> events = events(id);
		// Home has Dentist, Party and Holiday, so there are three lines. "M " comes from the AM/PM
		// marker, and Party now shows a time.
		assertEquals(3, events.size());
		assertTrue(events.get(0), events.get(0).endsWith(" Dentist") && events.get(0).contains("M "));
		assertTrue(events.get(1), events.get(1).endsWith(" Party") && events.get(1).contains(":"));

		host.configure(id, "widget_button_configure", CalendarConfigureActivity.class,
				"calendars_key=" + ListPreferenceMultiSelect.encodeStoredValueForAllEntries(new String[] {"99"}));
		assertEquals(Arrays.asList("No coming events"), events(id));
	}

	@Test
	public void scrollButtonsMoveFourEventsAndWrapToTheStart() {
		int id = addCalendarWidget();
		// The second page starts at position 4 and holds only Holiday; the next tap wraps back to
		// Standup.
		host.tap(id, "calendar_button_2");
		List<String> events = events(id);
		assertEquals(1, events.size());
		assertTrue(events.get(0).endsWith(" Holiday"));

		host.tap(id, "calendar_button_2");
		assertTrue(events(id).get(0).endsWith(" Standup"));

		host.tap(id, "calendar_button_1");
		// Going back from the first page leaves Standup on top.
		assertTrue(events(id).get(0).endsWith(" Standup"));
	}

	@Test
	public void calendarChangeAlarmAndRefreshRedrawTheEvents() {
		int id = addCalendarWidget();
		// Lunch at +90 minutes falls between Standup (+60) and Dentist (+120), so the observer's
		// redraw puts it second.
		DeviceCalendar.addEvent(host.app, work, "Lunch", null, now + 90 * 60000, now + 100 * 60000, false);
		host.settle();
		assertEquals(hhmm(now + 90 * 60000) + " Lunch", events(id).get(1));

		// With the observer stopped, Coffee is only seen once the alarms fire. At +30 minutes it
		// becomes the first line.
		CalendarService.stopObserver();
		DeviceCalendar.addEvent(host.app, work, "Coffee", null, now + 30 * 60000, now + 40 * 60000, false);
		host.fireAlarms();
		host.settle();
		assertEquals(hhmm(now + 30 * 60000) + " Coffee", events(id).get(0));

		host.tap(id, "calendar_button_2");
		assertFalse(events(id).get(0).endsWith(" Coffee"));
		// Refresh reloads the events and returns from the second page to the first.
		host.tap(id, "widget_button_refresh");
		host.settle();
		assertTrue(events(id).get(0).endsWith(" Coffee"));
	}

	@Test
	public void dateTapOpensConfigureAndDeletingClearsEverything() {
		int id = addCalendarWidget();
		// With no app set, a tap on the date panel opens the configure screen.
		host.tap(id, "left_panel");
		host.startNextActivity(CalendarConfigureActivity.class);

		SharedPreferences prefs = host.app.getSharedPreferences(CalendarConfigureActivity.SHARED_PREFERENCES_NAME, 0);
		prefs.edit().putString("left_panel_app_key" + id, new Intent().setClassName("org.example.agenda", "org.example.agenda.Main")
				.toUri(Intent.URI_INTENT_SCHEME)).commit();
		host.deliver(CalendarAppWidgetProvider.class, new Intent(Intent.ACTION_TIME_CHANGED));
		host.tap(id, "left_panel");
		assertEquals(new ComponentName("org.example.agenda", "org.example.agenda.Main"),
				shadowOf(host.app).getNextStartedActivity().getComponent());

		host.tap(id, "calendar_button_2");
		// One page forward stores position 4 in slot 0; deletion resets it to 0, removes the
		// preferences and cancels the last alarm.
		assertEquals(4, CacheFacade.getPosition(host.app, id, 0));
		assertEquals(1, host.scheduledAlarmIntents().size());
		host.deleteWidget(CalendarAppWidgetProvider.class, id);
		assertEquals(0, CacheFacade.getPosition(host.app, id, 0));
		assertNull(prefs.getString("right_panel_content_key" + id, null));
		assertTrue(host.scheduledAlarmIntents().isEmpty());
	}
}
