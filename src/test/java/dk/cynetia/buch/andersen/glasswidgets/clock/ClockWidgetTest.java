/*
 * Drives the clock widget through HomeScreenHost the way a home screen would: it adds widgets,
 * taps named views, fires alarms, delivers broadcasts and runs queued services, then reads the
 * rendered texts back. Each case starts from a fresh host and follows one path end to end, from
 * the hint screen through the configure activity and saved settings to the redrawn views, and
 * finally cleanup on delete and disable. Several cases change the JVM-wide default time zone, so
 * tearDown restores it and stops the clock observer before the next case runs.
 */
package dk.cynetia.buch.andersen.glasswidgets.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.ListView;

import dk.cynetia.buch.andersen.glasswidgets.HomeScreenHost;
import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.apps.AppPickerActivity;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {

	/**
	 * This zone's offset is far from most default zones, so a redraw that still used the old zone
	 * would show a different hour.
	 */
	private static final TimeZone FAR_EAST = TimeZone.getTimeZone("Pacific/Kiritimati");

	/**
	 * The default zone is captured when the instance is built, before any case changes it, so
	 * tearDown can put it back.
	 */
	private final TimeZone originalZone = TimeZone.getDefault();
	private HomeScreenHost host;

	@Before
	public void setUp() {
		host = new HomeScreenHost(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// TimeZone.setDefault affects the whole JVM, so without this restore a zone left at
		// FAR_EAST would leak into the next case.
		TimeZone.setDefault(originalZone);
		// Stops the observer that the clock service leaves running, so a later case starts with
		// none registered.
		ClockService.stopObserver();
	}

	/**
	 * Adds a clock widget and taps the left panel once to move it past the two-panel hint screen.
	 * After that, a left tap opens the configure screen or a picked app.
	 */
	private int addInitialisedClock() {
		int id = host.addWidget(ClockAppWidgetProvider.class, R.layout.glass_widget);
		host.tap(id, "left_panel");
		return id;
	}

	/** Asserts that the widget shows the current time of the zone, as "HH", ":", "mm". */
	private void assertShowsTime(int id, TimeZone zone, String pattern) {
		List<String> texts = host.texts(id);
		// The hour is the text just before the first ":" and the minutes the text just after it,
		// so the colon must not be the first text.
		int colon = texts.indexOf(":");
		assertTrue(texts.toString(), colon > 0);
		String shown = texts.get(colon - 1) + ":" + texts.get(colon + 1);
		Set<String> expected = new HashSet<>();
		// Builds the expected strings for the previous minute and the current one, so a minute
		// boundary that passes between the redraw and this check still matches. The condition
		// re-reads the clock on each pass, so in practice the loop runs twice. For example, if the
		// widget draws "09:59" at 09:59:59.9 and the loop starts at 10:00:00.1, the loop adds
		// "09:59" and then "10:00".
		for (long t = System.currentTimeMillis() - 60000; t <= System.currentTimeMillis(); t += 60000) {
			// Locale.US keeps the digits ASCII whatever the default locale is.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(zone);
			expected.add(format.format(new Date(t)));
		}
		assertTrue(shown + " not in " + expected, expected.contains(shown));
	}

	@Test
	public void hintTapShowsWeatherPanelAndClockWithButtons() {
		int id = host.addWidget(ClockAppWidgetProvider.class, R.layout.glass_widget);
		// A new widget shows only the two hint texts, one per panel, until a panel is tapped.
		assertEquals(Arrays.asList("Tap to show the weather", "Tap to show the clock"), host.texts(id));

		host.tap(id, "right_panel");

		List<String> texts = host.texts(id);
		// Tapping the right hint shows the weather panel, here with no location set and so a
		// placeholder and a prompt, plus the live clock. Both buttons also get click handlers.
		assertEquals(Arrays.asList("No location", "?", "Set a location"), texts.subList(0, 3));
		assertShowsTime(id, TimeZone.getDefault(), "HH:mm");
		assertTrue(host.find(id, "widget_button_configure").hasOnClickListeners());
		assertTrue(host.find(id, "widget_button_refresh").hasOnClickListeners());
	}

	@Test
	public void tickAndTimeBroadcastsRedrawEveryClock() {
		int first = addInitialisedClock();
		int second = addInitialisedClock();

		// The zone is changed before each trigger, so only a redraw that re-reads the default zone
		// can pass. Both widgets must change, which shows that every clock is redrawn and not just
		// one.
		TimeZone.setDefault(FAR_EAST);
		// fireAlarms runs the clock's scheduled tick.
		host.fireAlarms();
		assertShowsTime(first, FAR_EAST, "HH:mm");
		assertShowsTime(second, FAR_EAST, "HH:mm");

		TimeZone.setDefault(originalZone);
		// TIMEZONE_CHANGED and TIME_CHANGED must each cause a redraw on their own, without waiting
		// for the next tick.
		host.deliver(ClockAppWidgetProvider.class, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		assertShowsTime(first, originalZone, "HH:mm");
		assertShowsTime(second, originalZone, "HH:mm");

		TimeZone.setDefault(FAR_EAST);
		host.deliver(ClockAppWidgetProvider.class, new Intent(Intent.ACTION_TIME_CHANGED));
		assertShowsTime(first, FAR_EAST, "HH:mm");
		assertShowsTime(second, FAR_EAST, "HH:mm");
	}

	@Test
	public void configureScreenChangesPanelsFormatsAndZone() {
		int id = addInitialisedClock();
		host.tap(id, "widget_button_configure");
		ActivityController<ClockConfigureActivity> controller = host.startNextActivity(ClockConfigureActivity.class);
		ClockConfigureActivity activity = controller.get();

		((ListPreference) activity.findPreference("left_panel_content_key")).setValue("date");
		((ListPreference) activity.findPreference("time_format_key")).setValue("12_hour");
		((ListPreference) activity.findPreference("date_format_key")).setValue("YYYYMMDD");
		((ListPreference) activity.findPreference("timezone_key")).setValue("Pacific/Kiritimati");
		// The background colour entry stays locked until an unlocker package is installed, as the
		// buy-entry case below shows.
		Preference colour = activity.findPreference("background_color_key");
		assertFalse(colour.isEnabled());
		assertEquals(activity.getString(R.string.locked_preference_summary), colour.getSummary().toString());
		// Leaving the screen saves the choices and queues the redraw. runServices then runs that
		// queued work so the texts reflect the new settings.
		controller.pause().stop();
		host.runServices();

		List<String> texts = host.texts(id);
		Date now = new Date();
		SimpleDateFormat year = new SimpleDateFormat("yyyy", Locale.US);
		year.setTimeZone(FAR_EAST);
		// The weekday is formatted in the default locale and compared in upper case.
		SimpleDateFormat weekday = new SimpleDateFormat("EEEE", Locale.getDefault());
		weekday.setTimeZone(FAR_EAST);
		// With the YYYYMMDD date format, the date line starts with the year in the chosen zone
		// followed by ", ". The weekday is two texts later.
		assertTrue(texts.toString(), texts.get(0).startsWith(year.format(now) + ", "));
		assertEquals(weekday.format(now).toUpperCase(), texts.get(2));
		// The 12_hour format shows "hh:mm", with AM or PM as a separate text.
		assertShowsTime(id, FAR_EAST, "hh:mm");
		assertTrue(texts.contains("AM") || texts.contains("PM"));

		host.tap(id, "widget_button_configure");
		controller = host.startNextActivity(ClockConfigureActivity.class);
		((ListPreference) controller.get().findPreference("left_panel_content_key")).setValue("alarm");
		controller.pause().stop();
		host.runServices();
		// With the alarm content and nothing in NEXT_ALARM_FORMATTED, the panel shows a fixed
		// text. Once the setting is written, a TIME_CHANGED broadcast alone redraws it in upper
		// case with a prefix.
		assertEquals("NO ALARM SET", host.texts(id).get(0));
		Settings.System.putString(host.app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Thu 07:30");
		host.deliver(ClockAppWidgetProvider.class, new Intent(Intent.ACTION_TIME_CHANGED));
		assertEquals("NEXT ALARM: THU 07:30", host.texts(id).get(0));
	}

	@Test
	public void configureScreensOpenedWithoutAWidgetIdSaveAndStartNothing() {
		// Each configure screen is launched bare, with no widget id in its intent. Each must
		// finish at once, start no service and write nothing to the preference file named after
		// its class.
		for (Class<? extends android.app.Activity> screen : Arrays.asList(ClockConfigureActivity.class,
				dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarConfigureActivity.class,
				dk.cynetia.buch.andersen.glasswidgets.news.NewsConfigureActivity.class,
				dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneConfigureActivity.class)) {
			ActivityController<? extends android.app.Activity> controller = org.robolectric.Robolectric.buildActivity(screen).setup();
			assertTrue(controller.get().isFinishing());
			controller.pause().stop();
			// getNextStartedService removes the intent it returns, so a service started by a
			// screen fails the check for that screen only.
			assertNull(screen.getSimpleName(), shadowOf(host.app).getNextStartedService());
			assertTrue(screen.getSimpleName(), host.app.getSharedPreferences(screen.getName(), 0).getAll().isEmpty());
		}
	}

	@Test
	public void buyUnlockerEntryOpensTheStoreUntilAnUnlockerIsInstalled() throws Exception {
		int id = addInitialisedClock();
		host.tap(id, "widget_button_configure");
		Preference buy = host.startNextActivity(ClockConfigureActivity.class).get().findPreference("buy_unlocker_key");
		// The click handler is called directly. It must start a view intent for a market: details
		// URI naming this app's package with ".unlocker" appended.
		buy.getOnPreferenceClickListener().onPreferenceClick(buy);
		assertEquals(Uri.parse("market://details?id=" + host.app.getPackageName() + ".unlocker"), shadowOf(host.app).getNextStartedActivity().getData());

		// The fake unlocker carries the app's own signatures, read back from the package manager,
		// so its signing matches the app's.
		PackageInfo unlocker = new PackageInfo();
		unlocker.packageName = host.app.getPackageName() + ".unlocker";
		unlocker.signatures = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
		shadowOf(host.app.getPackageManager()).installPackage(unlocker);
		host.tap(id, "widget_button_configure");
		ClockConfigureActivity activity = host.startNextActivity(ClockConfigureActivity.class).get();
		// Once the unlocker is installed, the buy entry is removed and the colour entry is
		// enabled.
		assertNull(activity.findPreference("buy_unlocker_key"));
		assertTrue(activity.findPreference("background_color_key").isEnabled());
	}

	@Test
	public void pickedAppIsWhatAPanelTapStarts() {
		// Registers one launcher activity so the app picker has an app to offer.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "org.example.mail";
		mail.activityInfo.name = "org.example.mail.Inbox";
		mail.nonLocalizedLabel = "Mail";
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), mail);

		int id = addInitialisedClock();
		// Before any app is picked, a left tap opens the configure screen. Consuming that start
		// here keeps it from being mistaken for the picked app's launch below.
		host.tap(id, "left_panel");
		host.startNextActivity(ClockConfigureActivity.class);

		host.tap(id, "widget_button_configure");
		ActivityController<ClockConfigureActivity> controller = host.startNextActivity(ClockConfigureActivity.class);
		Preference appPreference = controller.get().findPreference("left_panel_app_key");
		// The click handler must start AppPickerActivity for a result. That request intent is then
		// used to build a separate picker.
		appPreference.getOnPreferenceClickListener().onPreferenceClick(appPreference);
		ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(AppPickerActivity.class.getName(), request.intent.getComponent().getClassName());

		AppPickerActivity picker = org.robolectric.Robolectric.buildActivity(AppPickerActivity.class, request.intent).setup().get();
		ListView list = picker.getListView();
		// The picker lists three rows here. Clicking row 2 finishes it, and the final assertions
		// show that row is the registered mail activity.
		assertEquals(3, list.getAdapter().getCount());
		shadowOf(list).performItemClick(2);
		assertTrue(picker.isFinishing());
		// receiveResult hands the picker's result code and intent to the configure screen as
		// onActivityResult, before the screen is left and saves.
		shadowOf(controller.get()).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		controller.pause().stop();
		host.runServices();

		host.tap(id, "left_panel");
		Intent started = shadowOf(host.app).getNextStartedActivity();
		assertEquals(new ComponentName("org.example.mail", "org.example.mail.Inbox"), started.getComponent());

		// The pick applies only to the left panel; the right panel still opens the configure
		// screen.
		host.tap(id, "right_panel");
		host.startNextActivity(ClockConfigureActivity.class);
	}

	@Test
	public void deletingClearsCacheAndPreferencesAndDisablingStopsTickAndObserver() {
		int id = addInitialisedClock();
		// Stores a cached position of 5 so that the delete can be seen resetting it to 0.
		CacheFacade.cachePosition(host.app, id, 0, 5);
		Uri nextAlarm = Uri.withAppendedPath(Settings.System.CONTENT_URI, Settings.System.NEXT_ALARM_FORMATTED);
		// While a clock widget is live, there is one content observer on the next-alarm setting
		// and two scheduled alarms.
		assertEquals(1, shadowOf(host.app.getContentResolver()).getContentObservers(nextAlarm).size());
		assertEquals(2, host.scheduledAlarmIntents().size());

		host.deleteWidget(ClockAppWidgetProvider.class, id);
		assertEquals(0, CacheFacade.getPosition(host.app, id, 0));
		SharedPreferences prefs = host.app.getSharedPreferences(ClockConfigureActivity.SHARED_PREFERENCES_NAME, 0);
		assertNull(prefs.getString("right_panel_content_key" + id, null));
		// Deleting the widget removes one alarm but leaves the ACTION_REFRESH_TIME alarm
		// scheduled. The DISABLED broadcast, sent when no widgets of the provider remain, then
		// cancels it and unregisters the observer.
		assertEquals(Arrays.asList(ClockService.ACTION_REFRESH_TIME), host.scheduledAlarmIntents().stream()
				.map(Intent::getAction).collect(java.util.stream.Collectors.toList()));

		host.deliver(ClockAppWidgetProvider.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertTrue(host.scheduledAlarmIntents().isEmpty());
		assertTrue(shadowOf(host.app.getContentResolver()).getContentObservers(nextAlarm).isEmpty());
	}
}
