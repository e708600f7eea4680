/*
 * Checks the date and clock panels outside any widget provider. draw renders both panels into the
 * widget layout and applies it, store writes their settings rows, and the rendered views are
 * compared with the time formatted in the same zone and locale. The cases cover what each panel
 * draws under its settings, what a tap starts, how the clock's next-alarm observer follows refresh
 * and removal, and the settings fragments that read and write the same rows.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextClock;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.HomeScreenHost;
import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.clock.ClockPanel;
import dk.cynetia.buch.andersen.glasswidgets.panels.clock.provider.ClockProvider;
import dk.cynetia.buch.andersen.glasswidgets.panels.date.DatePanel;
import dk.cynetia.buch.andersen.glasswidgets.panels.date.provider.DatePanelStore;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.PanelConfig;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.SettingsStore;
import dk.cynetia.buch.andersen.glasswidgets.utilities.ContentRows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ClockDatePanelsTest {

	private static final int ID = 4;
	private final Application app = RuntimeEnvironment.getApplication();
	private final HomeScreenHost host = new HomeScreenHost(app);
	/**
	 * The date panel comes first and the clock panel second, matching panels.get(0) and get(1)
	 * below.
	 */
	private final List<GlassPanel> panels =
			new PanelConfig(1, DatePanel.class.getName(), ClockPanel.class.getName(), null, null, null, null).getPanels();

	/** Draws the panels into the widget's layout, as GlassWidgetsService does, and applies it. */
	private View draw() {
		android.widget.RemoteViews views = new android.widget.RemoteViews(app.getPackageName(), R.layout.widget_layout);
		for (GlassPanel panel : panels) {
			panel.update(app, ID, SettingsStore.colorSettings.load(app, ID), views);
		}
		// Applying into a throwaway parent gives real views whose texts, sizes and visibility can
		// be read.
		return views.apply(app, new FrameLayout(app));
	}

	private static void store(android.net.Uri table, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			// A null value is stored as null rather than as the string "null", so a column such as
			// timezone can be cleared.
			values.put((String) columnsAndValues[i], columnsAndValues[i + 1] == null ? null : columnsAndValues[i + 1].toString());
		}
		ContentRows.save(RuntimeEnvironment.getApplication(), table, ID, values);
	}

	private static String now(String pattern, TimeZone zone) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		format.setTimeZone(zone);
		return format.format(new Date());
	}

	@Test
	public void clockShowsTimeInItsZoneWithDateAndAlarmLinesAsSet() {
		Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Thu 07:30");
		// Settings for this draw: date hidden, alarm shown, size 40, Tokyo zone.
		store(ClockProvider.SETTINGS, "show_date", 0, "show_alarm", 1, "text_size", 40, "timezone", "Asia/Tokyo");
		View widget = draw();
		TextClock time = widget.findViewById(R.id.panel_clock_time);
		assertEquals("Asia/Tokyo", time.getTimeZone());
		// The TextClock follows the app's 12/24-hour setting, so the expected hour pattern does
		// too. Only the hour and colon are compared, so a minute changing between draw and check
		// does not matter.
		String hour = android.text.format.DateFormat.is24HourFormat(app) ? "H:" : "h:";
		assertTrue(HomeScreenHost.texts(time).get(0).startsWith(now(hour, TimeZone.getTimeZone("Asia/Tokyo"))));
		// While a second line is shown, the time is drawn at 30sp rather than the stored 40.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, app.getResources().getDisplayMetrics()), time.getTextSize(), 0.01);
		// When the alarm line is shown, the hidden date line is INVISIBLE rather than GONE, so it
		// still takes up its space in the layout.
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.panel_clock_date).getVisibility());
		assertEquals("Thu 07:30", ((TextView) widget.findViewById(R.id.panel_clock_alarm)).getText().toString());

		store(ClockProvider.SETTINGS, "show_date", 1, "show_alarm", 0, "timezone", null);
		widget = draw();
		time = widget.findViewById(R.id.panel_clock_time);
		// With no zone stored, the TextClock's zone is null and it follows the device default.
		assertNull(time.getTimeZone());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.panel_clock_date).getVisibility());
		assertTrue(HomeScreenHost.texts(widget.findViewById(R.id.panel_clock_date)).get(0).contains(now("yyyy", TimeZone.getDefault())));
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.panel_clock_alarm).getVisibility());
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, app.getResources().getDisplayMetrics()), time.getTextSize(), 0.01);

		// When neither line is shown, both are GONE and the time is drawn at 40sp.
		store(ClockProvider.SETTINGS, "show_date", 0);
		widget = draw();
		assertEquals(View.GONE, widget.findViewById(R.id.panel_clock_date).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.panel_clock_alarm).getVisibility());
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, app.getResources().getDisplayMetrics()),
				((TextClock) widget.findViewById(R.id.panel_clock_time)).getTextSize(), 0.01);
	}

	@Test
	public void dateShowsWeekdayDayMonthAndYearInLocaleOrder() {
		TimeZone zone = TimeZone.getDefault();
		List<String> texts = HomeScreenHost.texts(draw().findViewById(R.id.widget_top_left_panel));
		// en-US orders month, day, year: the month on top, then the day, then weekday and year
		assertEquals(now("MMMM", zone), texts.get(0));
		assertEquals(now("d", zone), texts.get(1));
		assertTrue(texts.get(2), texts.get(2).contains(now("EEEE", zone)) && texts.get(2).contains(now("yyyy", zone)));

		// Abbreviation shortens the month to MMM and the weekday to EEE. The short weekday is
		// contained in the full one, so the negative check is what shows the full name is gone.
		store(DatePanelStore.SETTINGS, "abbreviate_date", 1);
		texts = HomeScreenHost.texts(draw().findViewById(R.id.widget_top_left_panel));
		assertEquals(now("MMM", zone), texts.get(0));
		assertTrue(texts.get(2), texts.get(2).contains(now("EEE", zone)) && !texts.get(2).contains(now("EEEE", zone)));
	}

	@Test
	public void tapRunsTheTapActionOrOpensTheWidgetSettings() {
		View widget = draw();
		// With no tap action stored, a tap on the date panel starts GlassWidgetsService with
		// ACTION_OPEN_SETTINGS and the widget id in a glasswidgets: data URI.
		widget.findViewById(R.id.widget_top_left_panel).performClick();
		Intent settings = shadowOf(app).getNextStartedService();
		assertEquals("dk.cynetia.buch.andersen.glasswidgets.ACTION_OPEN_SETTINGS", settings.getAction());
		assertEquals("dk.cynetia.buch.andersen.glasswidgets.GlassWidgetsService", settings.getComponent().getClassName());
		assertEquals("glasswidgets:/" + ID, settings.getDataString());

		Intent app2 = new Intent().setClassName("org.example.mail", "org.example.mail.Inbox");
		// A tap action is stored as an intent URI string. A tap on widget_top_right_empty then
		// launches that component.
		store(ClockProvider.SETTINGS, "intent", app2.toUri(Intent.URI_INTENT_SCHEME));
		draw().findViewById(R.id.widget_top_right_empty).performClick();
		assertEquals(new ComponentName("org.example.mail", "org.example.mail.Inbox"), shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void clockObservesTheNextAlarmUntilRemovedAndDeletesItsRow() {
		// refresh with show_alarm on registers the next-alarm observer. Changing the setting and
		// idling the looper must then start a redraw for this widget id.
		store(ClockProvider.SETTINGS, "show_alarm", 1);
		GlassPanel clock = panels.get(1);
		clock.refresh(app, ID);
		Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Fri 06:00");
		shadowOf(Looper.getMainLooper()).idle();
		Intent redraw = shadowOf(app).getNextStartedService();
		assertEquals("dk.cynetia.buch.andersen.glasswidgets.ACTION_REDRAW_WIDGET", redraw.getAction());
		assertEquals("glasswidgets:/" + ID, redraw.getDataString());

		// After onPanelRemoved, a further change starts nothing. onPanelDeleted then removes the
		// settings row.
		clock.onPanelRemoved(app, ID);
		Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Sat 06:00");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		clock.onPanelDeleted(app, ID);
		assertNull(ContentRows.load(app, ClockProvider.SETTINGS, ID));
	}

	/**
	 * Hosts the fragment in a bare activity; commitNow attaches it at once, so getView returns its
	 * view right after.
	 */
	private static <T extends Fragment> ActivityController<Activity> show(T fragment) {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		controller.get().getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return controller;
	}

	@Test
	public void settingsFragmentsShowStoredValuesAndSaveChanges() {
		store(ClockProvider.SETTINGS, "show_date", 0, "text_size", 30, "timezone", "Asia/Tokyo");
		Fragment fragment = panels.get(1).createSettingsFragment(ID, SettingsStore.colorSettings.load(app, ID));
		ActivityController<Activity> controller = show(fragment);
		View view = fragment.getView();
		assertFalse(((CheckBox) view.findViewWithTag("show_date")).isChecked());
		assertEquals("30", ((EditText) view.findViewWithTag("text_size")).getText().toString());
		// Fragment controls are tagged with their column names. The spinner shows zone ids with
		// spaces in place of underscores, which is why they are swapped back before comparing.
		assertEquals("Asia/Tokyo", ((Spinner) view.findViewWithTag("timezone")).getSelectedItem().toString().replace(' ', '_'));
		((CheckBox) view.findViewWithTag("show_alarm")).setChecked(true);
		((EditText) view.findViewWithTag("text_size")).setText("56");
		((Spinner) view.findViewWithTag("timezone")).setSelection(0);
		// Pausing the host activity saves the edited values, and selecting spinner entry 0 stores
		// no timezone.
		controller.pause();
		ContentValues clock = ContentRows.load(app, ClockProvider.SETTINGS, ID);
		assertEquals("1", clock.getAsString("show_alarm"));
		assertEquals("56", clock.getAsString("text_size"));
		assertNull(clock.getAsString("timezone"));

		// The date panel's fragment writes to its own row in DatePanelStore's table.
		fragment = panels.get(0).createSettingsFragment(ID, SettingsStore.colorSettings.load(app, ID));
		controller = show(fragment);
		CheckBox abbreviate = fragment.getView().findViewWithTag("abbreviate_date");
		assertFalse(abbreviate.isChecked());
		abbreviate.setChecked(true);
		controller.pause();
		assertEquals("1", ContentRows.load(app, DatePanelStore.SETTINGS, ID).getAsString("abbreviate_date"));
	}
}
