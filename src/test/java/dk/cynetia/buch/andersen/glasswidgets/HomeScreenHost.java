/*
 * Plays the launcher and system for widget tests: it binds widgets, delivers broadcasts, alarms,
 * taps and device positions, then drains the services the app started so their results are
 * visible. Reading walks the widget's last applied view tree, including items fetched from list
 * services through their factories and TextClock times formatted as the device would. Nearly every
 * action ends with runServices, so callers can assert right after it; settle also waits for work
 * on the app's own threads.
 */
package dk.cynetia.buch.andersen.glasswidgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.text.format.DateFormat;
import android.widget.AbsListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextClock;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Plays the home screen and the system for the widgets: adds widgets, delivers broadcasts, alarms
 * and taps, runs the services the code starts and reads what a widget shows.
 */
public class HomeScreenHost {

	public final Application app;
	public final AppWidgetManager appWidgetManager;

	public HomeScreenHost(Application app) {
		this.app = app;
		this.appWidgetManager = AppWidgetManager.getInstance(app);
		// The framework's clock starts at the epoch under Robolectric; the device shows the real time.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/** Adds a widget the way a launcher does, then runs what its provider started. */
	public int addWidget(Class<? extends AppWidgetProvider> provider, int initialLayout) {
		int id = shadowOf(appWidgetManager).createWidget(provider, initialLayout);
		// The launcher binds the widget to its provider
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		info.initialLayout = initialLayout;
		shadowOf(appWidgetManager).putWidgetInfo(id, info);
		// runServices completes the first update the provider started, so the returned widget
		// already shows its initial views.
		runServices();
		return id;
	}

	/** Delivers a broadcast to a receiver the way the system does: a new instance, onReceive. */
	public void deliver(Class<? extends BroadcastReceiver> receiver, Intent intent) {
		try {
			// The receiver needs an accessible no-argument constructor; reflection failures become
			// AssertionErrors so the test fails at once.
			receiver.getDeclaredConstructor().newInstance().onReceive(app, intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		runServices();
	}

	/** Sends APPWIDGET_DELETED for the widget, as the system does when it is removed. */
	public void deleteWidget(Class<? extends AppWidgetProvider> provider, int id) {
		// The provider receives the broadcast directly, with the id as EXTRA_APPWIDGET_ID, and the
		// services it starts are then run.
		deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
	}

	/** Runs every started service, and those they start, until none is left. */
	@SuppressWarnings("unchecked")
	public void runServices() {
		// At most 200 services run per call; more means services keep starting each other, and the
		// test fails.
		for (int i = 0; i < 200; i++) {
			// The main looper is idled first so posted work, such as content observer callbacks,
			// can start services before the queue is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			Class<?> service = serviceClass(intent);
			// An IntentService is created, handed the intent and destroyed; any other service only
			// gets onStartCommand with flags 0 and start id 1 and is never destroyed.
			if (IntentService.class.isAssignableFrom(service)) {
				Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent().destroy();
			} else {
				Robolectric.buildService((Class<android.app.Service>) service, intent).create().startCommand(0, 1);
			}
		}
		throw new AssertionError("services keep starting each other");
	}

	/** Gives the app's own background threads and observers the time to act, running what they start. */
	public void settle() {
		// Ten rounds of running services and sleeping 50 ms give other threads about half a
		// second, and a final round picks up what they started last.
		for (int i = 0; i < 10; i++) {
			runServices();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		runServices();
	}

	private Class<?> serviceClass(Intent intent) {
		try {
			// The service class is loaded from the intent's component, so only explicit intents
			// can be run.
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the view of the widget with the given id name, then runs what the tap started. */
	public void tap(int widgetId, String idName) {
		View view = find(widgetId, idName);
		if (view == null) {
			throw new AssertionError("widget " + widgetId + " shows no view " + idName);
		}
		// performClick fires the PendingIntent that the widget's RemoteViews set on this view.
		view.performClick();
		runServices();
	}

	/** The view of the widget with the id name; "outer/inner" names a view inside another. */
	public View find(int widgetId, String idName) {
		View view = view(widgetId);
		for (String name : idName.split("/")) {
			// Each name is resolved to an id in the app's package and searched inside the previous
			// match, e.g. "center_left_panel/left_panel" finds left_panel within
			// center_left_panel; a miss at any level gives null.
			view = view == null ? null : view.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
		}
		return view;
	}

	public View view(int widgetId) {
		// The view tree the widget's last RemoteViews produced.
		return shadowOf(appWidgetManager).getViewFor(widgetId);
	}

	/**
	 * Opens the widget's configure screen with its configure button, sets each "key=value" as
	 * the user would, and leaves the screen.
	 */
	public <T extends PreferenceActivity> T configure(int widgetId, String buttonIdName, Class<T> activity, String... settings) {
		tap(widgetId, buttonIdName);
		ActivityController<T> controller = startNextActivity(activity);
		for (String setting : settings) {
			// Split at the first "=" only, so "location_key=London" gives key location_key and
			// value London, and a value may itself hold "=".
			String[] keyValue = setting.split("=", 2);
			Preference preference = controller.get().findPreference(keyValue[0]);
			// A TwoStatePreference gets a Boolean parsed from the text, e.g. "true"; every other
			// preference gets the raw string.
			Object value = preference instanceof TwoStatePreference ? (Object) Boolean.valueOf(keyValue[1]) : keyValue[1];
			Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
			// The change listener runs first, as on a real edit; when it refuses the value, the
			// preference is left unchanged.
			if (listener != null && !listener.onPreferenceChange(preference, value)) {
				continue;
			}
			if (preference instanceof ListPreference) {
				((ListPreference) preference).setValue(keyValue[1]);
			} else if (preference instanceof EditTextPreference) {
				((EditTextPreference) preference).setText(keyValue[1]);
			} else if (preference instanceof TwoStatePreference) {
				((TwoStatePreference) preference).setChecked((Boolean) value);
				// A click listener on a switch or checkbox runs too, as a tap on it would.
				if (preference.getOnPreferenceClickListener() != null) {
					preference.getOnPreferenceClickListener().onPreferenceClick(preference);
				}
			} else {
				// Only list, text and two-state preferences can be set.
				throw new AssertionError("no setting " + keyValue[0]);
			}
		}
		leave(controller, widgetId);
		runServices();
		return controller.get();
	}

	/** Leaves the configure screen as the user does; a host keeps the widget only for RESULT_OK with its id. */
	public void leave(ActivityController<? extends Activity> controller, int widgetId) {
		// finish is called before pause and stop, the order in which a finishing screen is left.
		controller.get().finish();
		controller.pause().stop();
		// The id extra defaults to 0 when missing, so a screen that returns no id fails here.
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		assertEquals(widgetId, shadowOf(controller.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	/** Moves the device to the position, as each of its location providers reports it. */
	public void moveDevice(double latitude, double longitude) {
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers get the position, each with the current time.
		for (String provider : locationManager.getProviders(true)) {
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setTime(System.currentTimeMillis());
			shadowOf(locationManager).simulateLocation(location);
		}
		runServices();
	}

	/** Fires every alarm the code set, in time order, then runs what they started. */
	public void fireAlarms() {
		fireAlarms(null);
	}

	/** Fires the alarms whose intent has the action (all when null), then runs what they started. */
	public void fireAlarms(String action) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The alarm list is copied first because sending an alarm can set or cancel alarms while
		// the loop runs.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
			// The action is read from the intent saved in each alarm's PendingIntent.
			if (action == null || action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				send(alarm.operation);
			}
		}
		runServices();
	}

	public List<Intent> scheduledAlarmIntents() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<Intent> result = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			result.add(shadowOf(alarm.operation).getSavedIntent());
		}
		return result;
	}

	public void send(PendingIntent pendingIntent) {
		try {
			// A cancelled PendingIntent fails the test through an AssertionError.
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the next activity the code asked for, as the system would. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> ActivityController<T> startNextActivity(Class<T> expected) {
		// Takes the oldest activity start not yet consumed; one of another class fails the test,
		// and setup runs create, start and resume with the started intent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** Waits, running the main looper, while the view shows no text (a screen's fetch in the background). */
	public static void awaitText(TextView view) {
		// At most 100 rounds of 50 ms, about five seconds; it returns without failing when no text
		// came, leaving the check to the caller.
		for (int i = 0; i < 100 && view.getText().length() == 0; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts of the visible TextViews of the widget, in layout order. */
	public List<String> texts(int widgetId) {
		return texts(view(widgetId));
	}

	/**
	 * The texts of the visible TextViews, in layout order; a TextClock shows the time in its
	 * format and zone, and a list shows the items of its list service (or else its empty view).
	 */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts, new ArrayList<View>());
		return texts;
	}

	private static void collect(View view, List<String> texts, List<View> hidden) {
		// A list that has no adapter connected is hidden behind its empty view; the home screen shows it.
		if ((view.getVisibility() != View.VISIBLE && !(view instanceof AbsListView)) || hidden.contains(view)) {
			return;
		}
		// A list's own children are never walked; its items come from the service's factory, each
		// applied as the home screen would.
		if (view instanceof AbsListView) {
			List<RemoteViews> items = listItems((AbsListView) view);
			for (RemoteViews item : items) {
				collect(item.apply(view.getContext(), (AbsListView) view), texts, hidden);
			}
			// Once the list has given items, its empty view is skipped for the rest of the walk;
			// with none, the empty view is read as the home screen shows it.
			if (!items.isEmpty() && ((AbsListView) view).getEmptyView() != null) {
				hidden.add(((AbsListView) view).getEmptyView());
			}
		} else if (view instanceof TextClock) {
			TextClock clock = (TextClock) view;
			// The pattern follows the device's 24-hour setting, falling back to "H:mm" (e.g.
			// "9:05") when the clock has none, in the clock's zone or else the default zone.
			CharSequence format = DateFormat.is24HourFormat(view.getContext()) ? clock.getFormat24Hour() : clock.getFormat12Hour();
			Calendar now = Calendar.getInstance(clock.getTimeZone() == null ? TimeZone.getDefault() : TimeZone.getTimeZone(clock.getTimeZone()));
			texts.add(DateFormat.format(format == null ? "H:mm" : format, now).toString());
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Text is trimmed, and blank texts are left out.
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup && !(view instanceof AbsListView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts, hidden);
			}
		}
	}

	/** The items that the list's service gives, as the home screen asks its factory for them. */
	@SuppressWarnings("unchecked")
	public static List<RemoteViews> listItems(AbsListView list) {
		try {
			// mRemoteAdapter is a hidden AbsListView field holding the adapter that RemoteViews
			// connected; null gives no items.
			Field remoteAdapter = AbsListView.class.getDeclaredField("mRemoteAdapter");
			remoteAdapter.setAccessible(true);
			Object adapter = remoteAdapter.get(list);
			if (adapter == null) {
				return new ArrayList<>();
			}
			// The adapter's service intent names the RemoteViewsService class to run.
			Intent intent = (Intent) adapter.getClass().getMethod("getRemoteViewsServiceIntent").invoke(adapter);
			return listItems((Class<? extends RemoteViewsService>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The items that the list service gives for the intent, as the home screen asks its factory for them. */
	public static List<RemoteViews> listItems(Class<? extends RemoteViewsService> service, Intent intent) {
		// onDataSetChanged is called before getCount, as the home screen does, so the factory can
		// load its rows.
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service).onGetViewFactory(intent);
		factory.onDataSetChanged();
		List<RemoteViews> items = new ArrayList<>();
		for (int i = 0; i < factory.getCount(); i++) {
			items.add(factory.getViewAt(i));
		}
		return items;
	}

	/** Makes the device's zone one in which it is around noon, so that the next hours are still today. */
	public static void useZoneAroundNoon() {
		// Offset is 12 minus the UTC hour: UTC 15:00 gives -3 and "Etc/GMT+3", which is UTC−3
		// because Etc zone signs are inverted, so local time is 12:00; UTC 03:00 gives
		// "Etc/GMT-9", UTC+9. Offsets run from -11 to 12, all existing Etc zones.
		int offset = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("Etc/GMT%+d", -offset)));
	}
}
