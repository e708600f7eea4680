package dk.cynetia.buch.andersen.glasswidgets.clock;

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
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.AlarmUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.IntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.LocationUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.ForecastActivity;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.WeatherAPI;

/**
 * This service contains business logic for the clock.
 */
public class ClockService extends IntentService {

    /**
     * These values are matched with equals() in onHandleIntent and are also stored in scheduled
     * alarms and in widget pending intents, so a changed value no longer matches intents already
     * handed out.
     */
    public static final String ACTION_INIT_CLOCK =
            "dk.cynetia.buch.andersen.appwidget.clock.init";

    public static final String ACTION_UPDATE_CLOCKS =
            "dk.cynetia.buch.andersen.appwidget.clock.update";

    public static final String ACTION_REMOVE_CLOCKS =
            "dk.cynetia.buch.andersen.appwidget.clock.remove";

    /**
     * Carries no widget ID; the handler redraws every clock widget of this provider.
     */
    public static final String ACTION_REFRESH_TIME =
            "dk.cynetia.buch.andersen.appwidget.clock.refreshclock";

    public static final String ACTION_REFRESH_LOCATION =
            "dk.cynetia.buch.andersen.appwidget.clock.refreshlocation";

    /**
     * USER and BACKGROUND differ only in what happens when a download fails; see
     * updateWeatherCache.
     */
    public static final String ACTION_REFRESH_WEATHER_USER =
            "dk.cynetia.buch.andersen.appwidget.clock.refreshweather.user";

    public static final String ACTION_REFRESH_WEATHER_BACKGROUND =
            "dk.cynetia.buch.andersen.appwidget.clock.refreshweather.background";


    // static variables used to handle the ContentObserver
    private static HandlerThread handlerThread;

    /**
     * Static, so one observer and its looper thread outlive each IntentService instance and are
     * shared by all clock widgets. registerAlarms creates them once and stopObserver tears them
     * down.
     */
    private static Handler handler;

    private static ClockAlarmObserver observer;


    /**
     * Constructor - just call the superclass constructor with a name for
     * the worker thread.
     */
    public ClockService() {
        // The name labels the IntentService worker thread. Intents are handled one at a time on
        // it, so a startClockService call made from inside a handler runs only after the current
        // intent finishes.
        super(ClockService.class.getName());
    }


    /**
     * Static helper method to start the service for multiple widget IDs
     * @param context The context to start the service from
     * @param action The action to include in the intent
     * @param appWidgetIds The widget IDs to include in the intent
     */
    public static void startClockService(Context context, String action, int[] appWidgetIds) {
        // The IDs go as an array under EXTRA_APPWIDGET_IDS; the UPDATE and REMOVE actions read
        // only that extra.
        Intent serviceIntent = new Intent(context, ClockService.class);
        serviceIntent.setAction(action);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(serviceIntent);
    }


    /**
     * Static helper method to start the service for one widget ID
     * @param context The context to start the service from
     * @param action The action to include in the intent
     * @param appWidgetId The widget ID to include in the intent
     */
    public static void startClockService(Context context, String action, int appWidgetId) {
        // A single ID goes under EXTRA_APPWIDGET_ID. Handlers read it with 0 as the default, and
        // the refresh actions ignore 0.
        Intent serviceIntent = new Intent(context, ClockService.class);
        serviceIntent.setAction(action);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        context.startService(serviceIntent);
    }


    /**
     * Stops the ClockAlarmObserver and the looper of its HandlerThread
     */
    public static void stopObserver() {

        // Each step checks for null, so calling this twice, or before any observer was started,
        // does nothing.
        if (observer != null) {
            observer.unregisterObserver();
            observer = null;
        }
        if (handler != null) {
            // Quitting the looper ends the HandlerThread. All three fields are cleared so the next
            // registerAlarms builds a new thread and observer.
            handler.getLooper().quit();
            handler = null;
            handlerThread = null;
        }
    }


    /**
     * Handles the intents sent to this service
     */
    @Override
    public void onHandleIntent(Intent intent) {

        // A restarted service can be handed a null intent; it is logged and ignored.
        if (intent == null) {
            Log.w("GlassWidgets", "ClockService started with empty intent");
        }
        else {

            // get the action and ID from the intent
            String action = intent.getAction();
            if (action == null) {
                Log.w("GlassWidgets", "ClockService started with empty action");
            }
            else {

                // check what action to do
                SharedPreferences prefs = this.getSharedPreferences(
                        ClockConfigureActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

                // Unknown actions match no branch and do no work.
                if (action.equals(ACTION_INIT_CLOCK)) {
                    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    onInitializeClock(prefs, appWidgetId);
                }

                else if (action.equals(ACTION_UPDATE_CLOCKS)) {
                    int[] appWidgetIds = intent.getIntArrayExtra(
                            AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    for (int id : appWidgetIds) {
                        onUpdateClock(prefs, id);
                    }
                }

                else if (action.equals(ACTION_REMOVE_CLOCKS)) {
                    int[] appWidgetIds = intent.getIntArrayExtra(
                            AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    for (int id : appWidgetIds) {
                        onRemoveClock(id);
                    }
                }

                else if (action.equals(ACTION_REFRESH_TIME)) {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(
                            ClockService.this);
                    // The tick alarm intent has no ID, so the current clock widgets are fetched
                    // from the AppWidgetManager instead of from an extra.
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
                            ClockService.this, ClockAppWidgetProvider.class));
                    for (int id : appWidgetIds) {
                        onRefreshTime(prefs, id);
                    }
                }

                else if (action.equals(ACTION_REFRESH_LOCATION)) {
                    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    Location location = intent.getParcelableExtra("location");
                    // 0 is the default when no ID was sent; such intents are dropped.
                    if (appWidgetId != 0) {
                        onRefreshLocation(prefs, location, appWidgetId);
                    }
                }

                else if (action.equals(ACTION_REFRESH_WEATHER_USER)) {
                    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    if (appWidgetId != 0) {
                        // clear locked preferences for this widget ID
                        ClockConfigureActivity.resetLockedPreferences(this, appWidgetId);
                        // true marks a manual refresh, so a failed download stores null in the
                        // weather cache.
                        onRefreshWeather(prefs, true, appWidgetId);
                    }
                }

                else if (action.equals(ACTION_REFRESH_WEATHER_BACKGROUND)) {
                    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    if (appWidgetId != 0) {
                        // clear locked preferences for this widget ID
                        ClockConfigureActivity.resetLockedPreferences(this, appWidgetId);
                        // false keeps the previously cached weather if the download fails.
                        onRefreshWeather(prefs, false, appWidgetId);
                    }
                }

                else if (action.equals(ForecastActivity.ACTION_REFRESH_WEATHER_FROM_FORECAST)) {
                    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    ContentValues weatherValues = intent.getParcelableExtra(
                            ForecastActivity.EXTRA_WEATHER_DATA);
                    if (appWidgetId != 0) {
                        // clear locked preferences for this widget ID
                        ClockConfigureActivity.resetLockedPreferences(this, appWidgetId);
                        // A null weatherValues is ignored by onRefreshFromForecast, which leaves
                        // the cache unchanged.
                        onRefreshFromForecast(weatherValues, appWidgetId);
                    }
                }
                
                else if (action.equals(IntentFactory.ACTION_OPEN_WIDGET_PREFERENCES)) {
                    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    onOpenPreferences(appWidgetId);
                }

                else if (action.equals(IntentFactory.ACTION_OPEN_WEATHER_FORECAST)) {
                    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    onOpenWeatherForecastDialog(prefs, appWidgetId);
                }
            }
        }
    }


    /**
     * Cancel the initial hint panels and update the widget.
     * Rest similar to onUpdateClock.
     * @param appWidgetId The appWidgetId of the clock to update
     */
    private void onInitializeClock(SharedPreferences prefs, int appWidgetId) {
        // ClockView binds ACTION_INIT_CLOCK to the hint panels, so this runs when one is tapped.
        // The weather refresh at the end is queued as a separate user-initiated intent and runs
        // after this one.
        Log.i("GlassWidgets", "INITIALIZE CLOCK [" + appWidgetId + "]");
        if (ClockConfigureActivity.isShowingHintPanels(prefs, appWidgetId)) {
            ClockConfigureActivity.hideHintPanels(prefs, appWidgetId);
        }

        registerAlarms(prefs, appWidgetId);

        // update the view
        ClockView.updateWidget(ClockService.this, false, appWidgetId);

        // setup weather update if needed
        startClockService(this, ACTION_REFRESH_WEATHER_USER, appWidgetId);
    }


    /**
     * Register the alarms, location updates and observer for the clock
     * and update the view.
     * @param appWidgetId The appWidgetId of the clock to update
     */
    private void onUpdateClock(SharedPreferences prefs, int appWidgetId) {
        Log.i("GlassWidgets", "UPDATE CLOCK [" + appWidgetId + "]");

        // Safe to repeat: the observer is created only once, and the alarms are reset to match the
        // current panel settings.
        registerAlarms(prefs, appWidgetId);

        // update the view
        ClockView.updateWidget(this, false, appWidgetId);
    }


    /**
     * Clear caches and preferences for the clock being removed.
     * @param appWidgetId The appWidgetId of the clock to remove
     */
    private void onRemoveClock(int appWidgetId) {
        AlarmManager alarmManager =
                (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        // clear cache and preferences stored for this widget ID
        CacheFacade.clearCache(this, appWidgetId);
        ClockConfigureActivity.clearPreferences(this, appWidgetId);

        // cancel any pending alarms or location updates
        IntentFactory intentFactory = new IntentFactory(
                this, appWidgetId, ClockConfigureActivity.SHARED_PREFERENCES_NAME,
                ClockService.class);
        // These intents are built with the same factory arguments and actions as in
        // registerAlarms, so the cancels refer to the requests set there. The tick alarm has no
        // widget ID and is left running.
        Intent alarmIntent = intentFactory.createIntent(ACTION_REFRESH_WEATHER_BACKGROUND);
        Intent locationIntent = intentFactory.createIntent(ACTION_REFRESH_LOCATION);
        AlarmUtility.cancelAlarm(this, alarmManager, alarmIntent, appWidgetId);
        LocationUtility.cancelLocationUpdates(this, locationIntent, appWidgetId);
    }


    /**
     * Update the view of the clock if the time panels are visible.
     * @param appWidgetId The appWidgetId of the clock to update
     */
    private void onRefreshTime(SharedPreferences prefs, int appWidgetId) {
        Log.i("GlassWidgets", "REFRESH TIME");

        // update date if the time panels are visible
        boolean isTimeVisible = ClockConfigureActivity.isTimePanelsVisible(prefs, appWidgetId);
        // Skipping avoids redrawing, on every tick, widgets whose time panels are hidden.
        if (!isTimeVisible) {
            Log.i("GlassWidgets", "CLOCK REFRESH TIME ABORTED (time not visible) " +
                "[" + appWidgetId + "]");
        }
        else {

            // update the view
            ClockView.updateWidget(this, false, appWidgetId);
        }
    }


    /**
     * Refresh the location data for the clock, then refresh the weather data.
     * @param currentLocation The location to use in the request
     * @param appWidgetId The appWidgetId of the clock to update
     */
    private void onRefreshLocation(SharedPreferences prefs, Location currentLocation,
            int appWidgetId) {
        Log.i("GlassWidgets", "REFRESH LOCATION [" + appWidgetId + "]");

        // A missing location extra leaves the stored location and the weather untouched.
        if (currentLocation == null) {
            Log.i("GlassWidgets", "REFRESH LOCATION FOR CLOCK ABORTED (no location) " +
                "[" + appWidgetId + "]");
        }
        else {
            String location = LocationUtility.getAddressForLocation(
                    this, currentLocation);

            // always save the new location in the shared preferences regardless
            // of whether it has actually changed
            SharedPreferences.Editor editor = prefs.edit();
            // The key gets the widget ID as a suffix, so each clock keeps its own location; for
            // example, widget 42 uses "location_key42".
            editor.putString("location_key" + appWidgetId,
                    location);
            // commit writes synchronously, so the address is stored before the queued background
            // refresh reads it. Because that refresh is BACKGROUND, a failed fetch keeps the old
            // weather.
            editor.commit();

            // always update the weather data
            startClockService(this, ACTION_REFRESH_WEATHER_BACKGROUND, appWidgetId);
        }
    }


    /**
     * Refresh the weather data for the clock.
     * The refresh button is shown while the data is being retrieved.
     * @param isInitiatedByUser true if the refresh was manually initiated
     * @param appWidgetId The appWidgetId of the clock to update
     */
    private void onRefreshWeather(SharedPreferences prefs, boolean isInitiatedByUser,
            int appWidgetId) {
        Log.i("GlassWidgets", "REFRESH WEATHER [" + appWidgetId + "]");

        // show the refresh button while the weather data is retrieved
        ClockView.updateWidget(this, true, appWidgetId);

        // This is the same test as in registerAlarms. Weather is fetched only when the left panel
        // shows weather or the right panel shows forecast.
        String leftPanelContent = prefs.getString(
                "left_panel_content_key" + appWidgetId, "hint");
        String rightPanelContent = prefs.getString(
                "right_panel_content_key" + appWidgetId, "hint");

        if (!leftPanelContent.equals("weather") &&
            !rightPanelContent.equals("forecast")) {
            // do no weather updates if no weather data is shown
            // pause briefly before restoring the view
            try {
                // With nothing to fetch, the refresh icon stays up for 500 ms so a tap still gives
                // visible feedback before the final redraw.
                Thread.sleep(500);
            }
            catch (InterruptedException e) { }
        }
        else {
            updateWeatherCache(prefs, isInitiatedByUser, appWidgetId);
        }

        // The widget is always redrawn without the refresh icon, also after a failed fetch.
        ClockView.updateWidget(this, false, appWidgetId);
    }


    /**
     * Update the weather data using data from the forecast
     */
    private void onRefreshFromForecast(ContentValues weatherValues, int appWidgetId) {
        Log.i("GlassWidgets", "REFRESH WEATHER CACHE FROM FORECAST [" + appWidgetId + "]");
        if (weatherValues != null) {
            CacheFacade.cacheWeather(this, appWidgetId, weatherValues);
            ClockView.updateWidget(this, false, appWidgetId);
        }
    }


    /**
     * Starts the ClockConfigureActivity which lets the user change the settings of the widget.
     * See ClockConfigureActivity for more information.
     */
    private void onOpenPreferences(int appWidgetId) {
        Log.i("GlassWidgets", "CLOCK OPEN PREFERENCES [" + appWidgetId + "]");

        Intent startIntent = new Intent(this, ClockConfigureActivity.class);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP reuses an
        // open configure screen instead of stacking another.
        startIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        startActivity(startIntent);
    }


    /**
     * Starts the ForecastActivity which lists all the weather forecasts.
     * See ForecastActivity for more information.
     * @param prefs The shared preferences instance to use for this widget ID
     */
    private void onOpenWeatherForecastDialog(SharedPreferences prefs, int appWidgetId) {
        Log.i("GlassWidgets", "CLOCK OPEN WEATHER FORECAST DIALOG [" + appWidgetId + "]");

        // get the location and unit needed for the activity
        String location = prefs.getString("location_key" + appWidgetId,
                "");
        // The "C" default matches the one in updateWeatherCache; keep them equal.
        String temperatureUnit = prefs.getString("temperature_unit_key" +
                appWidgetId, "C");

        // create and start the activity
        Intent forecastIntent = new Intent(this, ForecastActivity.class);
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the forecast screen out of the back stack and
        // the recents list.
        forecastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        forecastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        forecastIntent.putExtra(ForecastActivity.EXTRA_LOCATION, location);
        forecastIntent.putExtra(ForecastActivity.EXTRA_TEMPERATURE_UNIT, temperatureUnit);
        forecastIntent.putExtra(ForecastActivity.EXTRA_CALLBACK_SERVICE_CLASS, ClockService.class);
        startActivity(forecastIntent);
    }


    /**
     * Retrieve weather data if necessary.
     * This is only done if the weather cache is empty or old.
     * @param prefs The shared preferences instance to use for this widget ID
     * @param isInitiatedByUser true if the refresh was manually initiated
     * @param appWidgetId The appWidgetId of the clock to update
     */
    private void updateWeatherCache(SharedPreferences prefs, boolean isInitiatedByUser,
            int appWidgetId) {

        // get location from the shared preferences
        String location = prefs.getString("location_key" + appWidgetId, "");
        // The default "C" matches onOpenWeatherForecastDialog. An empty location skips the fetch
        // and clears the cached weather.
        String tempUnit = prefs.getString("temperature_unit_key" +
                appWidgetId, "C");

        // update the weather data if the location exists
        if (location != null && location.length() != 0) {

            // get the weather from cache
            ContentValues weatherData = CacheFacade.getWeather(ClockService.this, appWidgetId);

            // only get the weather data from the server if the cached data is old
            if (WeatherAPI.isWeatherDataOld(weatherData)) {
                // get the latest weather data
                ContentValues weatherValues = WeatherAPI.getWeatherData(location, tempUnit);

                // A successful fetch always replaces the cache. On failure, a background refresh
                // keeps the old data, while a manual one stores null.
                if (weatherValues != null) {
                    CacheFacade.cacheWeather(ClockService.this, appWidgetId, weatherValues);
                }
                // only save null values in the cache if the update was initiated by the user
                else if (isInitiatedByUser) {
                    CacheFacade.cacheWeather(ClockService.this, appWidgetId, null);
                }
            }
            else {
                Log.i("GlassWidgets", "Skipping weather update - " +
                    "weather cache still current [" + appWidgetId + "]");
            }
        }
        // clear weather information in the cache if no location is found
        else {
            CacheFacade.cacheWeather(ClockService.this, appWidgetId, null);
        }
    }


    /**
     * Sets or cancels this widget's repeating alarm and location updates to match its panel
     * settings, and starts the shared observer on the first call.
     */
    private void registerAlarms(SharedPreferences prefs, int appWidgetId) {
        IntentFactory intentFactory = new IntentFactory(
                ClockService.this, appWidgetId, ClockConfigureActivity.SHARED_PREFERENCES_NAME,
                ClockService.class);
        AlarmManager alarmManager =
                (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        String leftPanelContent = prefs.getString("left_panel_content_key" +
                appWidgetId, "hint");
        String rightPanelContent = prefs.getString("right_panel_content_key" +
                appWidgetId, "hint");
        boolean useGeolocation = prefs.getBoolean("geolocation_key" +
                appWidgetId, false);
        // The interval is passed to AlarmUtility as a string such as the default "12h".
        String refreshInterval = prefs.getString("refresh_interval_key" +
                appWidgetId, "12h");

        // setup the time tick alarm to refresh the time of the clocks
        Intent updateServiceIntent = new Intent(ClockService.this, ClockService.class);
        updateServiceIntent.setAction(ClockService.ACTION_REFRESH_TIME);
        // This intent has no widget ID, so every widget registers the same tick alarm.
        AlarmUtility.setTimeTickAlarm(ClockService.this, alarmManager, updateServiceIntent);

        // setup a repeating alarm if there is a need for refreshing weather data
        Intent alarmIntent = intentFactory.createIntent(ClockService.ACTION_REFRESH_WEATHER_BACKGROUND);
        // Weather panels use the user's interval, and a date-only left panel refreshes every
        // "24h". Otherwise the alarm is cancelled, so a changed setting leaves none behind.
        if (leftPanelContent.equals("weather") ||
                rightPanelContent.equals("forecast")) {
            AlarmUtility.setRepeatingAlarm(ClockService.this, alarmManager, refreshInterval,
                    alarmIntent, appWidgetId);
        }
        // only refresh daily if the date panel is visible
        else if (leftPanelContent.equals("date")) {
            AlarmUtility.setRepeatingAlarm(ClockService.this, alarmManager, "24h",
                    alarmIntent, appWidgetId);
        }
        else {
            AlarmUtility.cancelAlarm(ClockService.this, alarmManager, alarmIntent, appWidgetId);
        }

        // start listening for location change if geolocation is enabled
        Intent locationIntent = intentFactory.createIntent(ClockService.ACTION_REFRESH_LOCATION);
        // Location is only needed while weather is shown. Otherwise updates are cancelled, so
        // turning off geolocation or weather stops them.
        if (useGeolocation && (leftPanelContent.equals("weather") ||
                rightPanelContent.equals("forecast"))) {
            LocationUtility.requestLocationUpdates(this, locationIntent, appWidgetId);
        }
        else {
            LocationUtility.cancelLocationUpdates(this, locationIntent, appWidgetId);
        }

        // start the observer
        if (observer == null) {
            Log.i("GlassWidgets", "start ClockAlarmObserver");
            handlerThread = new HandlerThread("ClockService-HandlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());

            Context context = getApplicationContext();
            AppWidgetManager appWidgetManager =
                    AppWidgetManager.getInstance(context);
            ComponentName clockWidget = new ComponentName(context, ClockAppWidgetProvider.class);
            // The observer gets the application context, not this short-lived service instance.
            observer = new ClockAlarmObserver(handler, getApplicationContext(),
                    appWidgetManager, clockWidget,
                    ClockService.class, ClockService.ACTION_UPDATE_CLOCKS);
            observer.registerObserver();
        }
    }
}
