/*
 * Runs the background work for the all-in-one widget. Intents from the widget provider, from
 * alarms, from location updates and from the forecast activity arrive in onHandleIntent, which
 * picks a handler by the action string and the widget id. Each handler updates that widget's
 * preferences or cache and then redraws it through AllInOneView.updateWidget. Some handlers queue
 * follow-up intents back to this service: initialisation queues the three panel refreshes, a
 * location fix queues a weather refresh, and a scroll on an empty news panel queues a news
 * refresh. registerAlarms schedules or cancels each widget's periodic tasks according to what its
 * panels show, and lazily starts a handler thread and two observers held in static fields, which
 * persist across intents until stopObserver clears them.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

import android.app.AlarmManager;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarObserver;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockAlarmObserver;
import dk.cynetia.buch.andersen.glasswidgets.util.AlarmUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.IntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.LocationUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarAPI;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarEvent;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsAPI;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsItem;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.ForecastActivity;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.WeatherAPI;

import java.util.List;

/**
 * Service intended to run in the background and perform the actual logic for {@link AllInOneAppWidgetProvider}.
 */
public class AllInOneService extends IntentService {


    // Observers
    private static HandlerThread handlerThread;
    /**
     * Bound to the looper of handlerThread and given to both observers' constructors;
     * registerAlarms creates it, and stopObserver quits its looper and sets it to null.
     */
    private static Handler handler;
    /**
     * One instance per process, shared by every widget; registerAlarms creates it with the
     * provider component and the update action, and stopObserver unregisters it and sets it to
     * null.
     */
    private static ClockAlarmObserver clockAlarmObserver;
    /**
     * Same lifecycle as clockAlarmObserver: created once in registerAlarms with the same handler
     * and update action, and torn down by stopObserver.
     */
    private static CalendarObserver calendarObserver;

    // Timestamp of the last user action (auto-scrolling of the news is skipped shortly after)
    private static long lastActionTimestamp;


    /**
     * The name passed to IntentService names its worker thread, on which onHandleIntent processes
     * queued intents one at a time.
     */
    public AllInOneService() {
        super(AllInOneService.class.getName());
    }


    /**
     * Puts the ids under EXTRA_APPWIDGET_IDS, which is the key the update and remove branches
     * read; an intent built by the single-id overload would give those branches no array.
     */
    public static void startAllInOneService(Context context, String action, final int[] appWidgetIds) {
        Intent intent = new Intent(context, AllInOneService.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(intent);
    }


    /**
     * Puts one id under EXTRA_APPWIDGET_ID; the single-widget branches read it with a default of
     * 0, and most of them do nothing when the id is 0.
     */
    public static void startAllInOneService(Context context, String action, int appWidgetId) {
        Intent intent = new Intent(context, AllInOneService.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        context.startService(intent);
    }


    /**
     * Observers are unregistered before the looper is quit, so neither one stays registered
     * against a stopped handler. Every field is set back to null so that the next registerAlarms
     * call builds a new thread and new observers.
     */
    public static void stopObserver() {
        if (calendarObserver!=null) {
            calendarObserver.unregisterObserver();
            calendarObserver = null;
        }
        if (clockAlarmObserver!=null) {
            clockAlarmObserver.unregisterObserver();
            clockAlarmObserver = null;
        }
        if (handler!=null) {
            handler.getLooper().quit();
            handler = null;
            handlerThread = null;
        }
    }


    /**
     * Runs on the IntentService worker thread, so intents queued by startAllInOneService from
     * inside a handler are processed only after the current call returns. A null intent or a null
     * action is logged and dropped, and an action matching no branch is ignored.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        // Get intent payload
        if (intent == null) {
            Log.w("GlassWidgets", "AllInOneService started with empty intent");
            return;
        }
        final String action = intent.getAction();
        if (action == null) {
            Log.w("GlassWidgets", "AllInOneService started with empty action");
            return;
        }
        // Every per-widget key in this file is the base key with the widget id appended, for
        // example "location_key" with id 42 gives "location_key42".
        final SharedPreferences prefs = this.getSharedPreferences(AllInOneConfigureActivity.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);


        // Handle widget events
        if (action.equals("dk.cynetia.buch.andersen.glasswidgets.init")) {
            // The id defaults to 0 and is passed on without the zero check the refresh branches
            // use.
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            onInitializeAllInOne(prefs, appWidgetId);
        }
        else if (action.equals("com.example.widgetdev.glasswidgets.update")) {
            // A batch update: for each id the alarms are registered again from the current panel
            // settings and the widget is redrawn.
            final int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            for (int appWidgetId : appWidgetIds) {
                onUpdateAllInOne(prefs, appWidgetId);
            }
        }
        else if (action.equals("com.example.widgetdev.glasswidgets.remove")) {
            // For each id this clears cached data and preferences and cancels the widget's
            // scheduled tasks.
            final int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            for (int appWidgetId : appWidgetIds) {
                onRemoveAllInOne(appWidgetId);
            }
        }
        else if (action.equals("com.example.widgetdev.glasswidgets.refresh.toppanel")) {
            // A missing id gives 0 and is skipped. An unset panel falls back to a hint value, and
            // no hint value matches any content that onRefreshPanel tests, so such a panel only
            // flashes its refresh button.
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId != 0) {
                // These fallbacks differ from the ones registerAlarms uses for the same keys, but
                // every hint value falls into the same no-refresh case in onRefreshPanel.
                final String leftPanelContent = prefs.getString("top_left_panel_content_key" + appWidgetId, "hint_left_clock");
                final String rightPanelContent = prefs.getString("top_right_panel_content_key" + appWidgetId, "hint_right_clock");
                onRefreshPanel(prefs, R.id.top_button_refresh, leftPanelContent, rightPanelContent, appWidgetId);
            }
        }
        else if (action.equals("com.example.widgetdev.glasswidgets.refresh.centerpanel")) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId != 0) {
                final String leftPanelContent = prefs.getString("center_left_panel_content_key" + appWidgetId, "hint_left_clock");
                final String rightPanelContent = prefs.getString("center_right_panel_content_key" + appWidgetId, "hint_right_clock");
                onRefreshPanel(prefs, R.id.center_button_refresh, leftPanelContent, rightPanelContent, appWidgetId);
            }
        }
        else if (action.equals("com.example.widgetdev.glasswidgets.refresh.bottompanel")) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId != 0) {
                final String leftPanelContent = prefs.getString("bottom_left_panel_content_key" + appWidgetId, "hint_left_clock");
                final String rightPanelContent = prefs.getString("bottom_right_panel_content_key" + appWidgetId, "hint_right_clock");
                onRefreshPanel(prefs, R.id.bottom_button_refresh, leftPanelContent, rightPanelContent, appWidgetId);
            }
        }


        // Handle settings events
        else if (action.equals(IntentFactory.ACTION_OPEN_WIDGET_PREFERENCES)) {
            // No zero check here: the id, including a default of 0, goes straight into the
            // configure activity's intent.
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            onOpenPreferences(appWidgetId);
        }
        else if (action.equals(IntentFactory.ACTION_OPEN_WEATHER_FORECAST)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            onOpenWeatherForecastDialog(prefs, appWidgetId);
        }


        // Handle News events
        else if (action.equals("dk.cynetia.buch.andersen.appwidget.news.open")) {
            // Opens the news item at the widget's current cached news position.
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            onOpenNewsInBrowser(appWidgetId);
        }


        // Handle Clock events
        else if (action.equals("com.example.widgetdev.appwidget.clock.refreshclock")) {
            // The clock tick carries no widget id, so every widget of this provider is redrawn,
            // and their settings decide whether the shared tick keeps running.
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, AllInOneAppWidgetProvider.class));
            boolean isClockShown = false;
            for (int appWidgetId : appWidgetIds) {
                onRefreshTime(appWidgetId);
                for (String key : new String[] {AllInOneConfigureActivity.TOP_RIGHT_PANEL_CONTENT_KEY,
                        AllInOneConfigureActivity.CENTER_RIGHT_PANEL_CONTENT_KEY, AllInOneConfigureActivity.BOTTOM_RIGHT_PANEL_CONTENT_KEY}) {
                    // The flag is OR-ed across every widget and each right-hand panel key, so a
                    // single match keeps the tick. For example, two widgets where only one has a
                    // clock in its center-right panel give true. An unset key reads as "" and
                    // counts as no clock.
                    isClockShown |= prefs.getString(key + appWidgetId, "").equals("clock");
                }
            }
            // The tick is shared by all widgets, so it stops once none of them shows a clock.
            if (!isClockShown) {
                // The intent passed here is the received one, whose target class and action match
                // the intent registerAlarms gave to setTimeTickAlarm.
                AlarmUtility.cancelTimeTickAlarm(this, (AlarmManager) getSystemService(Context.ALARM_SERVICE), intent);
            }
        }
        else if (action.equals("com.example.widgetdev.appwidget.clock.refreshlocation")) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            // The location extra may be absent; onRefreshLocation logs and returns when it is
            // null.
            final Location location = intent.getParcelableExtra("location");
            if (appWidgetId != 0) {
                onRefreshLocation(prefs, location, appWidgetId);
            }
        }
        else if (action.equals("com.example.widgetdev.appwidget.clock.refreshweather.user")) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId != 0) {
                AllInOneConfigureActivity.resetLockedPreferences(this, appWidgetId);
                // true marks a user request: if the fetch fails, the weather cache is cleared so
                // the widget shows the failure instead of old data.
                onRefreshWeather(prefs, true, appWidgetId);
            }
        }
        else if (action.equals("com.example.widgetdev.appwidget.clock.refreshweather.background")) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId != 0) {
                AllInOneConfigureActivity.resetLockedPreferences(this, appWidgetId);
                // false marks a background refresh: if the fetch fails, the previously cached
                // weather stays in place.
                onRefreshWeather(prefs, false, appWidgetId);
            }
        }
        else if (action.equals(ForecastActivity.ACTION_REFRESH_WEATHER_FROM_FORECAST)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            // Weather values sent back from the forecast activity; when they are null,
            // onRefreshFromForecast neither caches nor redraws.
            ContentValues weatherValues = intent.getParcelableExtra(ForecastActivity.EXTRA_WEATHER_DATA);
            if (appWidgetId != 0) {
                AllInOneConfigureActivity.resetLockedPreferences(this, appWidgetId);
                onRefreshFromForecast(weatherValues, appWidgetId);
            }
        }


        // Handle Calendar events
        else if (action.equals("com.example.widgetdev.appwidget.calendar.refresh")) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId != 0) {
                AllInOneConfigureActivity.resetLockedPreferences(this, appWidgetId);
                // This path resets the calendar position to the top and redraws; it does not query
                // the calendar itself.
                onRefreshCalendar(appWidgetId);
            }
        }
        else if (action.equals("com.example.widgetdev.appwidget.calendar.scroll.forward") ||
                 action.equals("com.example.widgetdev.appwidget.calendar.scroll.back")) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId != 0) {
                // The action string is passed through so that onScrollCalendar can choose the
                // direction.
                onScrollCalendar(prefs, action, appWidgetId);
            }
        }


        // Handle RSS News events
        else if (action.equals("com.example.widgetdev.appwidget.news.refresh.user")) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId != 0) {
                AllInOneConfigureActivity.resetLockedPreferences(this, appWidgetId);
                // A user refresh always resets the news position and cache, even when the fetch
                // returns null.
                onRefreshNews(prefs, true, appWidgetId);
            }
        }
        else if (action.equals("com.example.widgetdev.appwidget.news.refresh.background")) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId != 0) {
                AllInOneConfigureActivity.resetLockedPreferences(this, appWidgetId);
                // A background refresh touches the news cache only when the fetch returns items.
                onRefreshNews(prefs, false, appWidgetId);
            }
        }
        else if (action.equals("com.example.widgetdev.appwidget.news.scroll.forward") ||
                 action.equals("com.example.widgetdev.appwidget.news.scroll.back")) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId != 0) {
                // User scrolls pause auto-scrolling for every widget, because the timestamp they
                // set is static.
                onUserScrollNews(action, appWidgetId);
            }
        }
        else if (action.equals("com.example.widgetdev.appwidget.news.scroll.auto")) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId != 0) {
                // Skipped when any user action was recorded in the last 30 seconds.
                onAutoScrollNews(action, appWidgetId);
            }
        }
    }


    // ++++++ Widget events ++++++

    private void onInitializeAllInOne(SharedPreferences prefs, int appWidgetId) {
        // The order matters: the hints are hidden before the first draw, the alarms exist before
        // the panels refresh, and the timestamp holds off auto-scrolling for 30 seconds.
        Log.i("GlassWidgets", "INITIALIZE ALL-IN-ONE WIDGET [" + appWidgetId + "]");

        // Hide hint panels
        final boolean isHintPanelsVisible = AllInOneConfigureActivity.isShowingHintPanels(prefs, appWidgetId);
        if (isHintPanelsVisible) {
            AllInOneConfigureActivity.hideHintPanels(prefs, appWidgetId);
        }

        // Register alarms
        registerAlarms(prefs, appWidgetId);

        // Update widget UI
        AllInOneView.updateWidget(this, appWidgetId);

        // Reset user action timestamp
        lastActionTimestamp = SystemClock.elapsedRealtime();

        // Initialize widget panels
        startAllInOneService(this, "com.example.widgetdev.glasswidgets.refresh.toppanel", appWidgetId);
        // The three panel refreshes are queued, not run here; each reaches onRefreshPanel through
        // its own branch in onHandleIntent after this intent finishes.
        startAllInOneService(this, "com.example.widgetdev.glasswidgets.refresh.centerpanel", appWidgetId);
        startAllInOneService(this, "com.example.widgetdev.glasswidgets.refresh.bottompanel", appWidgetId);
    }


    /**
     * Alarms are registered again on every update, so changes to panel contents or intervals in
     * the settings take effect here.
     */
    private void onUpdateAllInOne(SharedPreferences prefs, int appWidgetId) {
        Log.i("GlassWidgets", "UPDATE ALL-IN-ONE WIDGET [" + appWidgetId + "]");

        // Re-register alarms
        registerAlarms(prefs, appWidgetId);

        // Update widget UI
        AllInOneView.updateWidget(this, appWidgetId);
    }


    /**
     * Each cancelled task is named by an intent from an IntentFactory built with the same
     * arguments and action as in registerAlarms. The shared clock tick is not cancelled here; the
     * refreshclock branch stops it on a later tick once no widget's settings show a clock.
     */
    private void onRemoveAllInOne(int appWidgetId) {
        Log.i("GlassWidgets", "ALL-IN-ONE REMOVE WIDGET [" + appWidgetId + "]");
        // These constructor arguments must match those in registerAlarms for the intents to name
        // the same scheduled tasks.
        final IntentFactory intentFactory = new IntentFactory(this, appWidgetId,
                AllInOneConfigureActivity.SHARED_PREFERENCES_NAME,
                AllInOneService.class);
        final AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // Clear cache and preferences
        CacheFacade.clearCache(this, appWidgetId);
        // Preferences are cleared before the cancels; none of the cancel calls below reads this
        // widget's preferences.
        AllInOneConfigureActivity.clearPreferences(this, appWidgetId);

        // Cancel background scheduled tasks
        // ...refresh weather
        {
            Intent intent = intentFactory.createIntent("com.example.widgetdev.appwidget.clock.refreshweather.background");
            AlarmUtility.cancelAlarm(this, alarmManager, intent, appWidgetId);
        }
        // ...refresh location
        {
            Intent intent = intentFactory.createIntent("com.example.widgetdev.appwidget.clock.refreshlocation");
            LocationUtility.cancelLocationUpdates(this, intent, appWidgetId);
        }
        // ...calendar
        {
            Intent intent = intentFactory.createIntent("com.example.widgetdev.appwidget.calendar.refresh");
            AlarmUtility.cancelAlarm(this, alarmManager, intent, appWidgetId);
        }
        // ...refresh news
        {
            Intent intent = intentFactory.createIntent("com.example.widgetdev.appwidget.news.refresh.background");
            AlarmUtility.cancelAlarm(this, alarmManager, intent, appWidgetId);
        }
        // ...auto scroll news
        {
            Intent intent = intentFactory.createIntent("com.example.widgetdev.appwidget.news.scroll.auto");
            AlarmUtility.cancelAlarm(this, alarmManager, intent, appWidgetId);
        }
    }


    /**
     * First the widget is drawn with the refresh state of the given button, then each matching
     * content is refreshed. A left "weather" or right "forecast" refreshes weather, a right
     * "calendar_events" refreshes the calendar, and a right "news_items" refreshes news. Each of
     * these refreshes redraws the widget at its end. More than one can run: a left "weather" with
     * a right "news_items" runs both.
     */
    private void onRefreshPanel(SharedPreferences prefs, int refreshButtonResId, String leftPanelContent, String rightPanelContent, int appWidgetId) {
        Log.i("GlassWidgets", "ALL-IN-ONE REFRESH PANEL [" + appWidgetId + "]");

        // Show refresh state of the panel's button
        AllInOneView.updateWidget(this, refreshButtonResId, appWidgetId);

        // Update panel according to its contents
        boolean isRefreshed = false;

        // Weather Panel
        if (leftPanelContent.equals("weather") || rightPanelContent.equals("forecast")) {
            // Panel refreshes count as user actions, so a failed weather fetch here clears the
            // weather cache.
            onRefreshWeather(prefs, true, appWidgetId);
            isRefreshed = true;
        }

        // Calendar panel
        if (rightPanelContent.equals("calendar_events")) {
            onRefreshCalendar(appWidgetId);
            isRefreshed = true;
        }

        // News panel
        if (rightPanelContent.equals("news_items")) {
            onRefreshNews(prefs, true, appWidgetId);
            isRefreshed = true;
        }

        // If no update was performed, make it clear to the user that the refresh button actually
        // did something...
        if (!isRefreshed) {
            try {
                // The sleep blocks the worker thread, so every queued intent waits half a second
                // longer; an interrupt only shortens the pause.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Ignore
            }
            AllInOneView.updateWidget(this, appWidgetId);
        }
    }


    // ++++++ Clock events ++++++

    private void onRefreshTime(int appWidgetId) {
        Log.i("GlassWidgets", "ALL-IN-ONE REFRESH TIME");
        // Simply update widget
        AllInOneView.updateWidget(this, appWidgetId);
    }


    /**
     * A null location aborts before anything is written. Otherwise the address is stored under the
     * widget's location key, which onRefreshWeather reads as the place to fetch weather for.
     */
    private void onRefreshLocation(SharedPreferences prefs, Location location, int appWidgetId) {
        Log.i("GlassWidgets", "ALL-IN-ONE REFRESH LOCATION [" + appWidgetId + "]");

        if (location == null) {
            Log.i("GlassWidgets", "REFRESH LOCATION FOR ALL-IN-ONE WIDGET ABORTED (no location) [" + appWidgetId + "]");
            return;
        }

        // Load address for location and save it to preferences
        final String address = LocationUtility.getAddressForLocation(this, location);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("location_key" + appWidgetId, address);
        // commit writes synchronously, so the address is already stored when the queued weather
        // refresh reads it.
        editor.commit();

        // Refresh weather now that we have the address
        startAllInOneService(this, "com.example.widgetdev.appwidget.clock.refreshweather.background", appWidgetId);
    }


    /**
     * A widget with no location gets its weather cache set to null. Otherwise a network fetch
     * happens only when WeatherAPI reports the cached data as old. When the fetch returns null, a
     * user request clears the cache and a background refresh keeps the old data. The widget is
     * redrawn in every case, including when the fetch is skipped.
     */
    private void onRefreshWeather(SharedPreferences prefs, boolean isInitiatedByUser, int appWidgetId) {
        Log.i("GlassWidgets", "ALL-IN-ONE REFRESH WEATHER [" + appWidgetId + "]");

        // Get preference values
        final String location = prefs.getString("location_key" + appWidgetId, "");
        // "C" is the unit when none is set; it is passed to the weather source together with the
        // location.
        final String tempUnit = prefs.getString("temperature_unit_key" + appWidgetId, "C");

        // If no location is set, clear weather cache
        if (location == null || location.length() == 0) {
            CacheFacade.cacheWeather(this, appWidgetId, null);

        }

        // Refresh weather data from weather source
        else {
            // Only fetch new weather data if the cached data is old
            final ContentValues cachedWeather = CacheFacade.getWeather(this, appWidgetId);
            // A refresh arriving while the cache is still current only redraws, so repeated button
            // presses do not trigger repeated network fetches.
            if (WeatherAPI.isWeatherDataOld(cachedWeather)) {
                final ContentValues weatherValues = WeatherAPI.getWeatherData(location, tempUnit);
                if (weatherValues!=null) {
                    CacheFacade.cacheWeather(this, appWidgetId, weatherValues);
                } else if (isInitiatedByUser) {
                    CacheFacade.cacheWeather(this, appWidgetId, null);
                }
            } else {
                Log.i("GlassWidgets", "Skipping weather update - weather cache still current [" + appWidgetId + "]");
            }
        }

        // Update widget UI
        AllInOneView.updateWidget(this, appWidgetId);
    }


    /**
     * Caches weather data that the forecast activity already fetched, so no network call is made
     * here; null values leave both the cache and the widget untouched.
     */
    private void onRefreshFromForecast(ContentValues weatherValues, int appWidgetId) {
        Log.i("GlassWidgets", "ALL-IN-ONE REFRESH WEATHER CACHE FROM FORECAST [" + appWidgetId + "]");

        // Update cache from the forecast's weather data
        if (weatherValues!=null) {
            CacheFacade.cacheWeather(this, appWidgetId, weatherValues);

            // Force widget UI refresh
            AllInOneView.updateWidget(this, appWidgetId);
        }
    }


    // ++++++ Calendar events ++++++

    private void onRefreshCalendar(int appWidgetId) {
        Log.i("GlassWidgets", "ALL-IN-ONE REFRESH CALENDAR [" + appWidgetId + "]");

        // Reset to top of list
        CacheFacade.cachePosition(this, appWidgetId, 0, 0);

        // Update widget UI
        AllInOneView.updateWidget(this, appWidgetId);
    }


    /**
     * Moves the calendar offset 4 events forward or back, clamps it at 0, then checks whether any
     * event starts at the new offset. With no events there, it wraps to 0. For example, 8 forward
     * gives 12; if no events follow 12, the offset becomes 0. Going back from 2 gives -2, clamped
     * to 0.
     */
    private void onScrollCalendar(SharedPreferences prefs, String action, int appWidgetId) {
        Log.i("GlassWidgets", "ALL-IN-ONE SCROLL CALENDAR [" + appWidgetId + "]");

        // What direction do we scroll?
        int position = CacheFacade.getPosition(this, appWidgetId, 0);
        if (action.equals("com.example.widgetdev.appwidget.calendar.scroll.back")) {
            position -= 4;
        } else {
            position += 4;
        }
        if (position < 0) {
            position = 0;
        }

        // Check that the new position has events. If not, reset position to the top.
        final String calendarsItemValues = prefs.getString("calendars_key" + appWidgetId, null);
        // A null stored value is passed on as it is; the decoded array selects which calendars are
        // queried.
        final String[] calendarsSelectedValues = ListPreferenceMultiSelect.decodeStoredValue(calendarsItemValues);
        // Asks for up to 3 events starting at the new offset; a null or empty result counts as
        // having no events there.
        final List<CalendarEvent> nextEvents = CalendarAPI.getInstance().fetchNextCalendarEvents(this, calendarsSelectedValues, position, 3);
        if (nextEvents==null || nextEvents.isEmpty()) {
            position = 0;
        }

        // Cache the new position
        CacheFacade.cachePosition(this, appWidgetId, 0, position);

        // Update widget UI
        AllInOneView.updateWidget(this, appWidgetId);
    }


    // ++++++ News events ++++++

    private void onRefreshNews(SharedPreferences prefs, boolean isInitiatedByUser, int appWidgetId) {
        Log.i("GlassWidgets", "ALL-IN-ONE REFRESH NEWS [" + appWidgetId + "]");

        // Get news feed from preferences
        final String newsFeedDefinition = prefs.getString("news_feeds_key" + appWidgetId, getString(R.string.news_feed_picker_default));
        final NewsFeed feed = new NewsFeed(newsFeedDefinition);

        // Refresh news items
        final List<NewsItem> newsItems = NewsAPI.getInstance().fetchNewsItems(feed.url);

        // If this call was initiated by the user then force visual feedback by resetting news cache
        // (the new content is either non-empty or there will be visual feedback telling why it was empty)
        // ...else, only update widget if new items were loaded.
        if (isInitiatedByUser || newsItems != null) {
            // Reset to first item
            CacheFacade.cachePosition(this, appWidgetId, 1, 0);

            // Update news cache
            CacheFacade.cacheNewsItems(this, appWidgetId, newsItems);
        }

        // Update widget UI
        AllInOneView.updateWidget(this, appWidgetId);
        // Set after every refresh, background ones included, so a new batch of items is shown for
        // 30 seconds before auto-scrolling moves on.
        lastActionTimestamp = SystemClock.elapsedRealtime();
    }


    /**
     * Uses elapsedRealtime, which keeps counting through deep sleep and is unaffected by
     * wall-clock changes. For example, a last action at 100000 ms and now 120000 ms gives 20000 <
     * 30000, so this tick is skipped. The timestamp is shared by all widgets.
     */
    private void onAutoScrollNews(String action, int appWidgetId) {
        Log.i("GlassWidgets", "ALL-IN-ONE AUTO SCROLL NEWS [" + appWidgetId + "]");

        // Don't auto-scroll if user action less than 30 seconds ago
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if ((elapsedRealtime - lastActionTimestamp) < 30000) {
            Log.i("GlassWidgets", "ALL-IN-ONE SCROLL NEWS SKIPPED (user just scrolled) [" + appWidgetId + "]");
            return;
        }

        // Scroll
        scrollNews(action, appWidgetId);
    }


    /**
     * An empty news cache queues a background refresh and returns before recording the timestamp,
     * so auto-scrolling is not paused for that press.
     */
    private void onUserScrollNews(String action, int appWidgetId) {
        Log.i("GlassWidgets", "ALL-IN-ONE USER SCROLL NEWS [" + appWidgetId + "]");

        // If the widget is empty for some reason, it is probably a good idea to check if there is
        // any news
        int count = CacheFacade.countNewsItems(this, appWidgetId);
        if (count == 0) {
            startAllInOneService(this, "com.example.widgetdev.appwidget.news.refresh.background", appWidgetId);
            return;
        }

        // Remember the user action to pause auto-scrolling
        lastActionTimestamp = SystemClock.elapsedRealtime();

        // Scroll
        scrollNews(action, appWidgetId);
    }


    /**
     * Moves the news index one step and wraps it within the cached count. With count 5, index 4
     * forward gives 5 > 4, which wraps to 0, and index 0 back gives -1, which becomes 4. An action
     * matching no case leaves the direction at 0, so the index stays put but the widget is still
     * redrawn.
     */
    private void scrollNews(String action, int appWidgetId) {
        // Get number of news items in cache
        final int count = CacheFacade.countNewsItems(this, appWidgetId);
        if (count == 0) {
            Log.i("GlassWidgets", "ALL-IN-ONE SCROLL NEWS ABORTED - WIDGET IS EMPTY [" + appWidgetId + "]");
            return;
        }

        // Find scroll direction
        // (auto scroll and next item scroll forward, previous item scrolls backward)
        int scrollDirection = 0;
        if (action.equals("com.example.widgetdev.appwidget.news.scroll.auto")) {
            scrollDirection = 1;
        }
        else if (action.equals("com.example.widgetdev.appwidget.news.scroll.forward")) {
            scrollDirection = 1;
        }
        else if (action.equals("com.example.widgetdev.appwidget.news.scroll.back")) {
            scrollDirection = -1;
        }

        // Scroll
        int position = CacheFacade.getPosition(this, appWidgetId, 1);
        position += scrollDirection;
        if (position < 0) {
            position = position+count;
        }
        // This also catches a stale index left from a larger list: a cached 7 with count 3 goes to
        // 8 or 6, and both reset to 0.
        if (position > count-1) {
            position = 0;
        }

        // Cache and update widget UI
        CacheFacade.cachePosition(this, appWidgetId, 1, position);
        AllInOneView.updateWidget(this, appWidgetId);
    }


    /**
     * Reads the item at the current cached news index; what happens when no item exists there is
     * left to getNewsItem and openBrowser.
     */
    private void onOpenNewsInBrowser(int appWidgetId) {
        Log.i("GlassWidgets", "ALL-IN-ONE OPEN NEWS IN BROSER [" + appWidgetId + "]");

        // Get the current news index in cache
        final int position = CacheFacade.getPosition(this, appWidgetId, 1);

        // Get news item for position
        final NewsItem newsItem = CacheFacade.getNewsItem(this, appWidgetId, position);

        // Open browser with URL for the news item
        NewsAPI.getInstance().openBrowser(this, newsItem);
    }


    // ++++++ Settings events ++++++

    private void onOpenPreferences(int appWidgetId) {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing configure activity and removes the activities
        // above it.
        Log.i("GlassWidgets", "ALL-IN-ONE OPEN PREFERENCES [" + appWidgetId + "]");
        final Intent configureIntent = new Intent(this, AllInOneConfigureActivity.class);
        configureIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        startActivity(configureIntent);
    }


    /**
     * The location and unit come from the widget's preferences, with the same defaults as
     * onRefreshWeather. NO_HISTORY and EXCLUDE_FROM_RECENTS keep the dialog out of the back stack
     * and the recents list. The callback class extra names this service, whose
     * ACTION_REFRESH_WEATHER_FROM_FORECAST branch receives forecast data.
     */
    private void onOpenWeatherForecastDialog(SharedPreferences prefs, int appWidgetId) {
        Log.i("GlassWidgets", "ALL-IN-ONE OPEN WEATHER FORECAST DIALOG [" + appWidgetId + "]");
        final String location = prefs.getString("location_key" + appWidgetId, "");
        final String temperatureUnit = prefs.getString("temperature_unit_key" + appWidgetId, "C");
        final Intent forecastIntent = new Intent(this, ForecastActivity.class);
        forecastIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                              | Intent.FLAG_ACTIVITY_NEW_TASK
                              | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        forecastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        forecastIntent.putExtra(ForecastActivity.EXTRA_LOCATION, location);
        forecastIntent.putExtra(ForecastActivity.EXTRA_TEMPERATURE_UNIT, temperatureUnit);
        forecastIntent.putExtra(ForecastActivity.EXTRA_CALLBACK_SERVICE_CLASS, AllInOneService.class);
        startActivity(forecastIntent);
    }


    // ++++++ Timer management ++++++

    private void registerAlarms(SharedPreferences prefs, int appWidgetId) {
        final IntentFactory intentFactory = new IntentFactory(this, appWidgetId,
                                                              AllInOneConfigureActivity.SHARED_PREFERENCES_NAME,
                                                              AllInOneService.class);
        final AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        final String topLeftPanelContent, topRightPanelContent,
                     centerLeftPanelContent, centerRightPanelContent,
                     bottomLeftPanelContent, bottomRightPanelContent;
        // Each default is a hint value that matches none of the contents tested below, so an
        // unconfigured widget schedules no task, although the observers are still started.
        topLeftPanelContent = prefs.getString("top_left_panel_content_key" + appWidgetId, "hint_left_clock");
        topRightPanelContent = prefs.getString("top_right_panel_content_key" + appWidgetId, "hint_right_clock");
        centerLeftPanelContent = prefs.getString("center_left_panel_content_key" + appWidgetId, "hint_left_calendar");
        centerRightPanelContent = prefs.getString("center_right_panel_content_key" + appWidgetId, "hint_right_calendar");
        bottomLeftPanelContent = prefs.getString("bottom_left_panel_content_key" + appWidgetId, "hint_left_news");
        bottomRightPanelContent = prefs.getString("bottom_right_panel_content_key" + appWidgetId, "hint_right_news");

        // ++++++ Weather ++++++
        // Only set a background refresh weather alarm if one of the panels display weather
        final boolean timerRefreshWeather =
                topLeftPanelContent   .equals("weather")||
                topRightPanelContent  .equals("forecast") ||
                centerLeftPanelContent   .equals("weather") ||
                centerRightPanelContent  .equals("forecast") ||
                bottomLeftPanelContent.equals("weather")||
                bottomRightPanelContent.equals("forecast");
        // The interval is a preference string such as "12h", passed as it is to AlarmUtility,
        // which turns it into a repeat period.
        final String weatherRefreshInterval = prefs.getString("weather_refresh_interval_key" + appWidgetId, "12h");
        Intent refreshWeatherIntent = intentFactory.createIntent("com.example.widgetdev.appwidget.clock.refreshweather.background");
        if (timerRefreshWeather) {
            AlarmUtility.setRepeatingAlarm(this, alarmManager, weatherRefreshInterval, refreshWeatherIntent, appWidgetId);
        }else {
            AlarmUtility.cancelAlarm(this, alarmManager, refreshWeatherIntent, appWidgetId);
        }

        // ++++++ Geolocation ++++++
        // Request location updates if the feature in settings is enabled _and_ weather
        // alarms are active.
        final boolean geolocationUpdate = prefs.getBoolean("geolocation_key" + appWidgetId, false);
        Intent refreshLocationIntent = intentFactory.createIntent("com.example.widgetdev.appwidget.clock.refreshlocation");
        // With weather disabled, location updates are cancelled even when geolocation is on, since
        // a location is only used to fetch weather.
        if (timerRefreshWeather && geolocationUpdate) {
            LocationUtility.requestLocationUpdates(this, refreshLocationIntent, appWidgetId);
        } else {
            LocationUtility.cancelLocationUpdates(this, refreshLocationIntent, appWidgetId);
        }


        // ++++++ Time ++++++
        // Only set a alarm receiver if a time is visible in the right panel
        final boolean timerRefreshTime =
                topRightPanelContent.equals("clock") ||
                centerRightPanelContent.equals("clock") ||
                bottomRightPanelContent.equals("clock");
        // No cancel branch: the tick is shared by all widgets, and the refreshclock handler
        // cancels it once no widget shows a clock.
        if (timerRefreshTime) {
            // Register clock auto-update
            Intent refreshTimeIntent = new Intent(this, AllInOneService.class);
            refreshTimeIntent.setAction("com.example.widgetdev.appwidget.clock.refreshclock");
            AlarmUtility.setTimeTickAlarm(this, alarmManager, refreshTimeIntent);
        }


        // ++++++ Calendar ++++++
        // Only set a background refresh calendar alarm if one of the right side panels display calendar data
        final boolean timerRefreshCalendar =
                topRightPanelContent.equals("calendar_events") ||
                centerRightPanelContent.equals("calendar_events") ||
                bottomRightPanelContent.equals("calendar_events");
        // "24h" is the calendar refresh interval when none is set.
        final String calendarRefreshInterval = prefs.getString("calendar_refresh_interval_key" + appWidgetId, "24h");
        final Intent refreshCalendarIntent = intentFactory.createIntent("com.example.widgetdev.appwidget.calendar.refresh");
        if (timerRefreshCalendar) {
            AlarmUtility.setRepeatingAlarm(this, alarmManager, calendarRefreshInterval, refreshCalendarIntent, appWidgetId);
        }else {
            AlarmUtility.cancelAlarm(this, alarmManager, refreshCalendarIntent, appWidgetId);
        }


        // ++++++ News ++++++
        // Only set a background refresh news alarm if one of the right side panels display news
        final boolean timerRefreshNews =
                topRightPanelContent.equals("news_items") ||
                centerRightPanelContent.equals("news_items") ||
                bottomRightPanelContent.equals("news_items");
        // "1h" is the news refresh interval when none is set.
        final String newsRefreshInterval = prefs.getString("news_refresh_interval_key" + appWidgetId, "1h");
        final Intent refreshNewsIntent = intentFactory.createIntent("com.example.widgetdev.appwidget.news.refresh.background");

        // ++++++ News auto scroll ++++++
        // Only set a auto scroll news alarm if one of the right side panels display news
        final String newsAutoScrollInterval = prefs.getString("auto_scroll_interval_key" + appWidgetId, "1m");
        final Intent newsAutoScrollIntent = intentFactory.createIntent("com.example.widgetdev.appwidget.news.scroll.auto");

        // The news refresh and auto-scroll tasks are scheduled and cancelled together, both
        // following the same news_items test.
        if (timerRefreshNews) {
            AlarmUtility.setRepeatingAlarm(this, alarmManager,
                    newsRefreshInterval, refreshNewsIntent, appWidgetId);
            AlarmUtility.setRepeatingAlarm(this, alarmManager,
                    newsAutoScrollInterval, newsAutoScrollIntent, appWidgetId);
        }else {
            AlarmUtility.cancelAlarm(this, alarmManager, refreshNewsIntent, appWidgetId);
            AlarmUtility.cancelAlarm(this, alarmManager, newsAutoScrollIntent, appWidgetId);
        }


        // Start the handler thread and the clock alarm observer
        if (handlerThread == null) {
            Log.i("GlassWidgets", "start AllInOne handler thread");
            handlerThread = new HandlerThread("AllInOneService-HandlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        if (clockAlarmObserver == null) {
            Log.i("GlassWidgets", "start AllInOne ClockAlarmObserver");
            final Context appContext = this.getApplicationContext();
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
            final ComponentName appWidgetProvider = new ComponentName(appContext, AllInOneAppWidgetProvider.class);
            // Built with the application context, which outlives this service instance once the
            // IntentService stops.
            clockAlarmObserver = new ClockAlarmObserver(handler, appContext, appWidgetManager,
                    appWidgetProvider, AllInOneService.class,
                    "com.example.widgetdev.glasswidgets.update");
            clockAlarmObserver.registerObserver();
        }

        // Register calendar observer instance
        if (calendarObserver == null) {
            Log.i("GlassWidgets", "start AllInOne CalendarObserver");
            final Context appContext = this.getApplicationContext();
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
            final ComponentName appWidgetProvider = new ComponentName(appContext, AllInOneAppWidgetProvider.class);
            calendarObserver = new CalendarObserver(handler, appContext, appWidgetManager,
                    appWidgetProvider, AllInOneService.class,
                    "com.example.widgetdev.glasswidgets.update");
            // Like the clock observer, registered once per process no matter how many widgets call
            // registerAlarms, until stopObserver sets it back to null.
            calendarObserver.registerObserver();
        }
    }


}
