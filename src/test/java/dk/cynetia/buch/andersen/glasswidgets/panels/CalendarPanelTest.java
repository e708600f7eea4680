/*
 * Checks the calendar panel directly, without a widget provider. Its list items come from
 * CalendarRemoteViewsService, its empty view and alarms come from the GlassPanel itself, and its
 * settings are rows saved through CalendarLoader. setUp puts five events into two device
 * calendars, timed relative to now: one is already over and one is a month away, so range,
 * calendar filter and day grouping each change which events appear. setUp also changes the default
 * zone, which tearDown restores because TimeZone.setDefault is JVM-wide.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.HomeScreenHost;
import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.CalendarPanel;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.CalendarRemoteViewsService;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider.CalendarLoader;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.PanelConfig;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.SettingsStore;
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.utilities.ContentRows;
import dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.TimeZone;

import standin.DeviceCalendar;

@RunWith(RobolectricTestRunner.class)
public class CalendarPanelTest {

	private static final int ID = 9;
	private static final long HOUR = 3600000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final TimeZone originalZone = TimeZone.getDefault();
	private HomeScreenHost host;
	private GlassPanel panel;
	private long work;
	private long home;
	private long now;

	@Before
	public void setUp() {
		// The today layouts asserted below need events up to three hours ahead to fall on the
		// current date in the default zone.
		HomeScreenHost.useZoneAroundNoon();
		host = new HomeScreenHost(app);
		panel = new PanelConfig(1, null, CalendarPanel.class.getName(), null, null, null, null).getPanels().get(0);
		DeviceCalendar.install();
		work = DeviceCalendar.addCalendar(app, "Work", 0xFF2196F3);
		home = DeviceCalendar.addCalendar(app, "Home", 0xFF4CAF50);
		now = System.currentTimeMillis();
		// Events are inserted out of start order, so the list order seen below does not come from
		// insertion order. Dentist is the second insert, which is why its event URI ends in 2.
		DeviceCalendar.addEvent(app, work, "Over", null, now - 3 * HOUR, now - 2 * HOUR, false);
		DeviceCalendar.addEvent(app, home, "Dentist", "Main St", now + 2 * HOUR, now + 3 * HOUR, false);
		DeviceCalendar.addEvent(app, work, "Standup", null, now + HOUR, now + 2 * HOUR, false);
		DeviceCalendar.addEvent(app, work, "Review", null, now + 50 * HOUR, now + 51 * HOUR, false);
		DeviceCalendar.addEvent(app, work, "Far away", null, now + 30 * 24 * HOUR, now + 30 * 24 * HOUR + HOUR, false);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(originalZone);
	}

	/**
	 * Arguments alternate between column name and value, and each value is saved as its string
	 * form.
	 */
	private void configure(Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put((String) columnsAndValues[i], columnsAndValues[i + 1].toString());
		}
		CalendarLoader.CalendarSettingsStore.save(app, ID, values);
	}

	/** The list's items as the home screen gets them from the list service. */
	private List<RemoteViews> items() {
		// The widget id travels in the intent's data URI, which is how the list service receives
		// it.
		return HomeScreenHost.listItems(CalendarRemoteViewsService.class, new Intent().setData(WidgetIdIntents.createUri(ID)));
	}

	/**
	 * Applying the item into a throwaway parent gives real views whose texts and visibility can be
	 * read.
	 */
	private View apply(RemoteViews item) {
		return item.apply(app, new FrameLayout(app));
	}

	private List<String> texts(RemoteViews item) {
		return HomeScreenHost.texts(apply(item));
	}

	@Test
	public void listShowsComingEventsInTheChosenStyle() {
		List<RemoteViews> items = items();
		// With the default settings, the past event and the one a month away are left out, leaving
		// Standup, Dentist and Review in start order. The first two fall today and use the today
		// layout.
		assertEquals(3, items.size());
		assertEquals(R.layout.item_calendar_event_compact_today, items.get(0).getLayoutId());
		assertEquals("Standup", texts(items.get(0)).get(1));
		assertEquals("Dentist", texts(items.get(1)).get(1));
		assertEquals(R.layout.item_calendar_event_compact, items.get(2).getLayoutId());
		assertEquals(View.VISIBLE, apply(items.get(0)).findViewById(R.id.item_calendar_event_color).getVisibility());

		// Restricting the list to the Home calendar leaves only Dentist. The detailed style shows
		// its location as the third text, and show_color 0 hides the colour bar.
		configure("calendars", ListPreferenceMultiSelect.encodeStoredValueForAllEntries(new String[] {String.valueOf(home)}),
				"style", 1, "show_color", 0, "range", 60);
		items = items();
		assertEquals(1, items.size());
		assertEquals(R.layout.item_calendar_event_detailed_today, items.get(0).getLayoutId());
		assertEquals("Main St", texts(items.get(0)).get(2));
		assertEquals(View.GONE, apply(items.get(0)).findViewById(R.id.item_calendar_event_color).getVisibility());

		// An empty calendar value lists both calendars, and the range of 60 from the previous save
		// still applies, since Far away appears. The grouped style gives 7 rows: a header with
		// Standup and Dentist for today, a header with Review, and a header with Far away.
		configure("calendars", "", "style", 2);
		items = items();
		assertEquals(7, items.size());
		assertEquals(R.layout.item_calendar_event_grouped_header, items.get(0).getLayoutId());
		assertEquals(R.layout.item_calendar_event_grouped_item_today, items.get(1).getLayoutId());
		assertTrue(texts(items.get(1)).get(0).endsWith(" Standup"));
		assertTrue(texts(items.get(2)).get(0).endsWith(" Dentist"));
		assertEquals(R.layout.item_calendar_event_grouped_header, items.get(3).getLayoutId());
		assertEquals(R.layout.item_calendar_event_grouped_header, items.get(5).getLayoutId());
		assertTrue(texts(items.get(6)).get(0).endsWith(" Far away"));
	}

	@Test
	public void tappingAnEventOpensThatOccurrence() throws ReflectiveOperationException {
		// The home screen applies a list's items as collection children (FLAG_WIDGET_IS_COLLECTION_CHILD).
		RemoteViews child = items().get(1);
		RemoteViews.class.getMethod("addFlags", int.class).invoke(child, 2);
		View item = apply(child);
		// The fill-in intent is kept in a view tag keyed by a platform-internal id. Both that key
		// and the response's mFillIntent field are read by reflection.
		int fillInId = Class.forName("com.android.internal.R$id").getField("fillInIntent").getInt(null);
		Object response = item.findViewById(R.id.item_calendar_event).getTag(fillInId);
		java.lang.reflect.Field fillInField = response.getClass().getDeclaredField("mFillIntent");
		fillInField.setAccessible(true);
		Intent fillIn = (Intent) fillInField.get(response);
		Intent open = new Intent(Intent.ACTION_VIEW);
		// Merging the fill-in into a bare ACTION_VIEW intent does what the host does with the
		// list's template. The result names event 2, Dentist, with its begin and end times.
		open.fillIn(fillIn, 0);
		assertEquals(CalendarContract.Events.CONTENT_URI.buildUpon().appendPath("2").build(), open.getData());
		assertEquals(now + 2 * HOUR, open.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(now + 3 * HOUR, open.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
	}

	@Test
	public void emptyListShowsTheEmptyTextAndOpensTheCalendarApp() {
		// A calendar filter that selects none of the events, with a 3-day range, leaves no items.
		// update therefore shows the empty view, whose text states the range and whose tap opens
		// the calendar app's time view.
		configure("calendars", ListPreferenceMultiSelect.encodeStoredValueForAllEntries(new String[] {"42"}), "range", 3);
		assertTrue(items().isEmpty());
		RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget_layout);
		panel.update(app, ID, SettingsStore.colorSettings.load(app, ID), views);
		View empty = views.apply(app, new FrameLayout(app)).findViewById(R.id.widget_top_right_empty);
		assertEquals("No events in the next 3 days", HomeScreenHost.texts(empty).get(0));
		empty.performClick();
		Intent calendar = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, calendar.getAction());
		assertTrue(calendar.getDataString().startsWith("content://com.android.calendar/time/"));
	}

	@Test
	public void refreshSchedulesAfterTheFirstEventAndObservesUntilRemoved() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		panel.refresh(app, ID);
		// The first alarm is due 30 seconds after Standup ends, checked to within one second.
		assertEquals(now + 2 * HOUR + 30000, alarms.getScheduledAlarms().get(0).triggerAtTime, 1000);

		// Coffee ends 20 minutes from now. Idling delivers the content change, runServices runs
		// the resulting work, and the alarm moves to 20 minutes plus 30 seconds ahead.
		DeviceCalendar.addEvent(app, work, "Coffee", null, now + 10 * 60000, now + 20 * 60000, false);
		shadowOf(Looper.getMainLooper()).idle();
		host.runServices();
		List<Intent> scheduled = host.scheduledAlarmIntents();
		assertEquals(2, scheduled.size());
		assertEquals(now + 20 * 60000 + 30000, alarms.getScheduledAlarms().get(0).triggerAtTime, 1000);

		// After removal no alarm is left, and a later calendar change starts no service, so the
		// observer is gone. Deleting the panel then drops the settings row saved just before.
		panel.onPanelRemoved(app, ID);
		assertTrue(host.scheduledAlarmIntents().isEmpty());
		DeviceCalendar.addEvent(app, work, "Tea", null, now + 5 * 60000, now + 6 * 60000, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		configure("range", 5);
		panel.onPanelDeleted(app, ID);
		assertNull(ContentRows.load(app, CalendarLoader.SETTINGS, ID));
	}
}
