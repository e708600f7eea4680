package dk.cynetia.buch.andersen.glasswidgets.calendar;

import android.app.AlarmManager;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.AlarmUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.IntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarAPI;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarEvent;

import java.util.List;

/**
 * Service to update calendar widget.
 */
public class CalendarService extends IntentService {

    /**
     * Intent action representing that a new widget has been placed on the home screen.
     */
    public static final String ACTION_INIT_CALENDAR = "dk.cynetia.buch.andersen.appwidget.calendar.init";
    /**
     * Intent action representing that a widget has been updated with new preferences.
     */
    public static final String ACTION_UPDATE_CALENDARS = "dk.cynetia.buch.andersen.appwidget.calendar.update";
    /**
     * Intent action representing that one or more widgets have been removed from the home screen.
     */
    public static final String ACTION_REMOVE_CALENDARS = "dk.cynetia.buch.andersen.appwidget.calendar.remove";
    /**
     * Intent action representing that the widget needs refreshing.
     */
    public static final String ACTION_REFRESH_CALENDAR = "dk.cynetia.buch.andersen.appwidget.calendar.refresh";
    /**
     * Intent action representing that an attempt should be made to scroll back in time in the list of calendar
     * events of a widget.
     */
    public static final String ACTION_SCROLL_BACK_CALENDAR = "dk.cynetia.buch.andersen.appwidget.calendar.scroll.back";
    /**
     * Intent action representing that an attempt should be made to scroll forward in time in the list of calendar
     * events of a widget.
     */
    public static final String ACTION_SCROLL_FORWARD_CALENDAR = "dk.cynetia.buch.andersen.appwidget.calendar.scroll.forward";
    /**
     * The number of calendar events to scroll when scrolling the list of calendar events of a widget.
     */
    public static final int SCROLL_AMOUNT = 4;

    /**
     * Observer watching for changes to event instances in the calendar database.
     */
    private static CalendarObserver observer;
    /**
     * The handler for the calendar observer callbacks.
     */
    private static Handler handler;
    /**
     * The handler thread for the calendar observer callbacks.
     */
    private static HandlerThread handlerThread;

    /**
     * The name is passed to IntentService, which uses it to name its worker thread; intents are
     * handled one at a time on that thread.
     */
    public CalendarService() {
        super(CalendarService.class.getName());
    }

    /**
     * Helper method to start relevant calendar service with a widget id.
     *
     * @param context          The application context.
     * @param action           Calendar service action.
     * @param appWidgetId      Widget to update.
     */
    public static void startCalendarService(Context context, String action, int appWidgetId) {
        Intent intent = new Intent(context, CalendarService.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        context.startService(intent);
    }

    /**
     * Helper method to start relevant calendar service with an array of widget ids.
     *
     * @param context          The application context.
     * @param action           Calendar service action.
     * @param appWidgetIds     Widgets to update.
     */
    public static void startCalendarService(Context context, String action, int[] appWidgetIds) {
        Intent intent = new Intent(context, CalendarService.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(intent);
    }

    /**
     * Unregister the observer that updates widgets whenever relevant entries are added or removed from the system
     * calendar database.
     */
    public static void stopObserver() {
        // The observer and its handler thread are static, so they are shared by all calendar
        // widgets and this stops them for all of them. Nulling the fields lets registerAlarms
        // create a fresh observer and thread the next time it runs.
        if (observer != null) {
            observer.unregisterObserver();
            observer = null;
        }
        if (handler != null) {
            // Quitting the looper ends the HandlerThread, so no further observer callbacks are
            // delivered.
            handler.getLooper().quit();
            handler = null;
            handlerThread = null;
        }
    }

    /**
     * Handle calendar service request.
     *
     * @param intent The service request intent.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        // A null intent or action carries nothing to dispatch on, so it is logged and ignored.
        if (intent == null) {
            Log.w("GlassWidgets", "CalendarService started with empty intent");
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            Log.w("GlassWidgets", "CalendarService started with empty action");
            return;
        }

        // One preference file holds every widget's settings, each key suffixed with the widget id.
        SharedPreferences preferences = getSharedPreferences(CalendarConfigureActivity.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (action.equals(CalendarService.ACTION_INIT_CALENDAR)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            onInitializeCalendar(preferences, appWidgetId);

        } else if (action.equals(CalendarService.ACTION_UPDATE_CALENDARS)) {
            // The ids must arrive under EXTRA_APPWIDGET_IDS, which only the int[] overload of
            // startCalendarService sets. The single-id overload uses EXTRA_APPWIDGET_ID instead.
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            for (int appWidgetId : appWidgetIds) {
                onUpdateCalendar(preferences, appWidgetId);
            }

        } else if (action.equals(CalendarService.ACTION_REMOVE_CALENDARS)) {
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            for (int appWidgetId : appWidgetIds) {
                onRemoveCalendar(appWidgetId);
            }

        } else if (action.equals(CalendarService.ACTION_REFRESH_CALENDAR)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Locked preferences are reset before the refresh so that the redraw reads the
                // reset values.
                CalendarConfigureActivity.resetLockedPreferences(this, appWidgetId);
                onRefreshCalendar(appWidgetId);
            }

        } else if (action.equals(CalendarService.ACTION_SCROLL_BACK_CALENDAR)
                || action.equals(CalendarService.ACTION_SCROLL_FORWARD_CALENDAR)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                onScrollCalendar(preferences, action, appWidgetId);
            }

        } else if (action.equals(IntentFactory.ACTION_OPEN_WIDGET_PREFERENCES)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            onOpenPreferences(appWidgetId);
        }
    }

    /**
     * Initialize a newly added calendar widget.
     *
     * @param preferences The application preferences.
     * @param appWidgetId The widget id.
     */
    private void onInitializeCalendar(SharedPreferences preferences, int appWidgetId) {
        Log.i("GlassWidgets", "INITIALIZE CALENDAR [" + appWidgetId + "]");
        boolean isShowingHintPanels = CalendarConfigureActivity.isShowingHintPanels(preferences, appWidgetId);
        // Hint panels are only hidden on the first run. A tap on a hint panel sends
        // ACTION_INIT_CALENDAR again, which then finds them already hidden.
        if (isShowingHintPanels) {
            CalendarConfigureActivity.hideHintPanels(preferences, appWidgetId);
        }
        registerAlarms(preferences, appWidgetId);
        CalendarView.updateWidget(this, false, appWidgetId);
        // The refresh is queued as a separate intent rather than called directly. IntentService
        // handles it after this one returns, so the widget is drawn once before the refresh
        // starts.
        CalendarService.startCalendarService(this, CalendarService.ACTION_REFRESH_CALENDAR, appWidgetId);
    }

    /**
     * Update a calendar widget after changes in preferences.
     *
     * @param preferences The application preferences.
     * @param appWidgetId The widget id.
     */
    private void onUpdateCalendar(SharedPreferences preferences, int appWidgetId) {
        Log.i("GlassWidgets", "UPDATE CALENDAR [" + appWidgetId + "]");
        registerAlarms(preferences, appWidgetId);
        CalendarView.updateWidget(this, false, appWidgetId);
    }

    /**
     * Prepare for the given calendar widget's removal from the home screen.
     *
     * @param appWidgetId The widget id.
     */
    private void onRemoveCalendar(int appWidgetId) {
        // The refresh intent is built with the same factory arguments and action as in
        // registerAlarms, so the alarm cancelled here is the one that method set. The cache and
        // preferences for this id are dropped first.
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        CacheFacade.clearCache(this, appWidgetId);
        CalendarConfigureActivity.clearPreferences(this, appWidgetId);
        IntentFactory intentFactory = new IntentFactory(this, appWidgetId,
                CalendarConfigureActivity.SHARED_PREFERENCES_NAME, CalendarService.class);
        Intent intent = intentFactory.createIntent(ACTION_REFRESH_CALENDAR);
        AlarmUtility.cancelAlarm(this, alarmManager, intent, appWidgetId);
    }

    /**
     * Refresh data for the given calendar widget.
     *
     * @param appWidgetId The widget id.
     */
    private void onRefreshCalendar(final int appWidgetId) {
        Log.i("GlassWidgets", "REFRESH CALENDAR [" + appWidgetId + "]");
        // The widget is drawn once with the refresh icon, and the scroll position is reset to the
        // first event.
        CalendarView.updateWidget(this, true, appWidgetId);
        CacheFacade.cachePosition(this, appWidgetId, 0, 0);
        // The delayed redraw runs on its own thread so onHandleIntent returns at once instead of
        // blocking the worker for 200 ms. An interrupt only shortens the delay; the redraw still
        // happens.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // ignore
                }
                CalendarView.updateWidget(CalendarService.this, false, appWidgetId);
            }
        }.start();
    }

    /**
     * Scroll list of calendar events in the given calendar widget.
     *
     * @param preferences The application preferences.
     * @param action      Scroll direction (back or forward).
     * @param appWidgetId The widget id.
     */
    private void onScrollCalendar(SharedPreferences preferences, String action, int appWidgetId) {
        Log.i("GlassWidgets", "SCROLL CALENDAR [" + appWidgetId + "]");
        // Each scroll moves the position by SCROLL_AMOUNT. For example, back from 0 gives -4,
        // which is below 0, so nothing changes and nothing is redrawn. Back from 4 gives 0.
        int index = CacheFacade.getPosition(this, appWidgetId, 0);
        if (action.equals(ACTION_SCROLL_BACK_CALENDAR)) {
            index -= SCROLL_AMOUNT;
        } else {
            index += SCROLL_AMOUNT;
        }
        if (index >= 0) {
            String calendarIds = preferences.getString("calendars_key" + appWidgetId, null);
            String[] selectedCalendarIds = ListPreferenceMultiSelect.decodeStoredValue(calendarIds);
            // This fetch only checks whether any event exists at the new position. For example,
            // forward from 8 to 12 with no event at 12 or later wraps back to 0. Any non-empty
            // result keeps the new position.
            List<CalendarEvent> nextEvents = CalendarAPI.getInstance().fetchNextCalendarEvents(this, selectedCalendarIds,
                    index, 3);
            if (nextEvents == null || nextEvents.isEmpty()) {
                index = 0;
            }
            CacheFacade.cachePosition(this, appWidgetId, 0, index);
            CalendarView.updateWidget(this, false, appWidgetId);
        }
    }

    /**
     * Open preferences activity for the given calendar widget.
     *
     * @param appWidgetId The widget id.
     */
    private void onOpenPreferences(int appWidgetId) {
        Log.i("GlassWidgets", "CALENDAR OPEN PREFERENCES [" + appWidgetId + "]");
        Intent preferencesIntent = new Intent(this, CalendarConfigureActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        // CLEAR_TOP brings an existing instance of the configure activity to the front instead of
        // stacking another copy.
        preferencesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        preferencesIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        startActivity(preferencesIntent);
    }

    /**
     * Register alarms and observers for the given calendar widget that should trigger widget update.
     *
     * @param preferences The application preferences.
     * @param appWidgetId The widget id.
     */
    private void registerAlarms(SharedPreferences preferences, int appWidgetId) {
        IntentFactory intentFactory = new IntentFactory(this, appWidgetId, CalendarConfigureActivity.SHARED_PREFERENCES_NAME, CalendarService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // These defaults must match the ones in CalendarView.updateViews. Otherwise the alarms
        // chosen here would not fit the panels that are actually drawn.
        String leftPanelContent = preferences.getString("left_panel_content_key" + appWidgetId, "hint");
        String rightPanelContent = preferences.getString("right_panel_content_key" + appWidgetId, "hint");
        String refreshInterval = preferences.getString("refresh_interval_key" + appWidgetId, "24h");
        Intent intent = intentFactory.createIntent(ACTION_REFRESH_CALENDAR);

        // The alarm choice follows the panels. An events panel on the right uses the configured
        // interval. Failing that, a date panel on the left needs a daily refresh. Otherwise no
        // alarm is needed and any earlier one is cancelled.
        if (rightPanelContent.equals("calendar_events")) {
            // register alarms for refresh interval
            AlarmUtility.setRepeatingAlarm(this, alarmManager, refreshInterval, intent, appWidgetId);

        } else {
            if (leftPanelContent.equals("date")) {
                // register daily refresh alarm:
                AlarmUtility.setRepeatingAlarm(this, alarmManager, "24h", intent, appWidgetId);

            } else {
                // cancel alarm as no widget components interested in regular refresh:
                AlarmUtility.cancelAlarm(this, alarmManager, intent, appWidgetId);
            }
        }

        // Only one observer exists for all widgets. It is created the first time any widget
        // registers alarms and is kept until stopObserver.
        if (observer == null) {
            // register calendar observer to listen for changes in the system calendars:
            Log.i("GlassWidgets", "start CalendarObserver");
            // Callbacks get their own long-lived thread because the IntentService worker stops
            // once its queue is empty and could not receive them.
            handlerThread = new HandlerThread("CalendarService-HandlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            // The application context is used because the observer outlives this service instance.
            Context context = getApplicationContext();
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName widgetProvider = new ComponentName(context, CalendarAppWidgetProvider.class);
            // The observer is given what it needs to send ACTION_UPDATE_CALENDARS to this service
            // for the widgets of CalendarAppWidgetProvider.
            observer = new CalendarObserver(handler, context, widgetManager, widgetProvider, CalendarService.class, ACTION_UPDATE_CALENDARS);
            observer.registerObserver();
        }
    }
}
