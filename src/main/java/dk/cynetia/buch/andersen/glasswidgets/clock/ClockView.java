package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.IntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.AlarmPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.ClockPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.DatePanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.ForecastPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.LeftHintPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.RightHintPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.WeatherPanelBuilder;

import java.util.TimeZone;

/**
 * This class is reponsible for the UI of the Clock widget.
 */
public class ClockView {

    // Private constructor to prevent this class from being instantiated.
    private ClockView() { }


    /**
     * Each call builds a fresh RemoteViews from the layout and replaces the widget's whole view
     * with it, so updateViews must set every part each time. showRefreshButton is true while
     * weather is being fetched.
     */
    public static void updateWidget(Context context, boolean showRefreshButton, int appWidgetId) {

        SharedPreferences prefs = context.getSharedPreferences(
                ClockConfigureActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        IntentFactory intentFactory = new IntentFactory(
                context, appWidgetId, ClockConfigureActivity.SHARED_PREFERENCES_NAME,
                ClockService.class);

        // setup the views
        RemoteViews views =
                new RemoteViews(context.getPackageName(), R.layout.glass_widget);
        updateViews(context, prefs, intentFactory, views, showRefreshButton, appWidgetId);

        // update the widget
        AppWidgetManager appWidgetManager =
                AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    /**
     * Setup the widget views.
     * @param context The application context
     * @param prefs The shared preferences instance to use for this widget ID
     * @param intentFactory The intent factory instance to use for this widget ID
     * @param views The RemoteViews to set the click listeners on 
     * @param showRefreshButton Whether the refresh button should be displayed
     * @param appWidgetId The widget ID
     */
    public static void updateViews(Context context, SharedPreferences prefs,
            IntentFactory intentFactory, RemoteViews views, boolean showRefreshButton,
            int appWidgetId) {

        // get preference values
        boolean translateDates = prefs.getBoolean("translate_dates_key" +
                appWidgetId, true);
        // The "hint" defaults match ClockService, so a new widget starts with both hint panels.
        String leftPanelContent = prefs.getString("left_panel_content_key" +
                appWidgetId, "hint");
        String leftPanelApp = prefs.getString("left_panel_app_key" +
                appWidgetId, ClockConfigureActivity.LEFT_PANEL_APP_DEFAULT);
        String rightPanelContent = prefs.getString("right_panel_content_key" +
                appWidgetId, "hint");
        String rightPanelApp = prefs.getString("right_panel_app_key" +
                appWidgetId, ClockConfigureActivity.RIGHT_PANEL_APP_DEFAULT);
        String location = prefs.getString("location_key" + appWidgetId, "");
        // Without a stored zone, the device's current default zone is read at each redraw.
        String timeZone = prefs.getString("timezone_key" + appWidgetId,
                TimeZone.getDefault().getID());
        String timeFormat = prefs.getString("time_format_key" + appWidgetId,
                "24_hour");
        String dateFormat = prefs.getString("date_format_key" + appWidgetId,
                "DDMMYYYY");
        int backgroundColor = prefs.getInt("background_color_key" + appWidgetId,
                context.getResources().getColor(R.color.default_background_color));
        int textColor = prefs.getInt("text_color_key" + appWidgetId,
                context.getResources().getColor(R.color.default_text_color));

        // retrieve weather data
        ContentValues weatherValues = CacheFacade.getWeather(context, appWidgetId);

        // setup pending intents
        PendingIntent preferencePendingIntent = intentFactory.createPendingIntent(
                IntentFactory.ACTION_OPEN_WIDGET_PREFERENCES);
        PendingIntent refreshPendingIntent = intentFactory.createPendingIntent(
                ClockService.ACTION_REFRESH_WEATHER_USER);
        PendingIntent hideHintPendingIntent = intentFactory.createPendingIntent(
                ClockService.ACTION_INIT_CLOCK);
        // Panel taps launch the app chosen for that side. Hint panels use hideHintPendingIntent
        // instead.
        PendingIntent leftPanelPendingIntent = intentFactory.createAppPendingIntent(leftPanelApp);
        PendingIntent rightPanelPendingIntent = intentFactory.createAppPendingIntent(rightPanelApp);


       // Resource 0 leaves a button without an icon. Icons show only while refreshing or while a
       // hint panel is up.
       int configureIconResId = 0;
       int refreshIconResId = 0;

       // show the refresh button if requested
       if (showRefreshButton) {
           refreshIconResId = R.drawable.ic_menu_refresh;
       }

        // if both panels are set to hide then reset them to hint to avoid an empty widget
        if (leftPanelContent.equals("hide") && rightPanelContent.equals("hide")) {
            leftPanelContent = "hint";
            rightPanelContent = "hint";
        }

        // if the left panel is supposed to display hint do that instead
        if (leftPanelContent.equals("hint")) {

            // Tapping a hint sends ACTION_INIT_CLOCK, which hides the hints and sets up the
            // alarms.
            LeftHintPanelBuilder builder = new LeftHintPanelBuilder(context);
            builder.setTextColor(textColor);
            builder.setPendingIntent(hideHintPendingIntent);
            CharSequence hint = context.getText(R.string.clock_hint_left_panel);
            builder.setHint(hint);
            builder.buildViews(views, R.id.widget_left_panel);

            // While hints are shown, both buttons keep their icons so configure and refresh can be
            // found.
            configureIconResId = R.drawable.configure;
            refreshIconResId = R.drawable.ic_menu_refresh;
        }

        // if the left panel is supposed to display weather do that instead
        else if (leftPanelContent.equals("weather")) {
            WeatherPanelBuilder builder = new WeatherPanelBuilder(context);
            builder.setTextColor(textColor);
            builder.setPendingIntent(leftPanelPendingIntent);
            builder.setWeatherData(location, weatherValues);
            builder.buildViews(views, R.id.widget_left_panel);
        }

        // if left panel is supposed to display alarms then do that
        else if (leftPanelContent.equals("alarm")) {
            AlarmPanelBuilder builder = new AlarmPanelBuilder(context);
            builder.setTextColor(textColor);
            builder.setPendingIntent(leftPanelPendingIntent);
            builder.buildViews(views, R.id.widget_left_panel);
        }

        // if left panel is supposed to display date do that instead
        else if (leftPanelContent.equals("date")) {

            DatePanelBuilder builder = new DatePanelBuilder(context);
            builder.setTextColor(textColor);
            builder.setPendingIntent(leftPanelPendingIntent);
            builder.setDateOptions(dateFormat, translateDates, timeZone);
            builder.buildViews(views, R.id.widget_left_panel);
        }

        // hide the whole panel if no longer needed
        else {
            // Any other value, including "hide", removes the panel; for example, "clock" is valid
            // only on the right.
            views.setViewVisibility(R.id.widget_left_panel, View.GONE);
        }

        // if the right panel is supposed to display hint do that instead
        if (rightPanelContent.equals("hint")) {
            RightHintPanelBuilder builder = new RightHintPanelBuilder(context);
            builder.setTextColor(textColor);
            builder.setPendingIntent(hideHintPendingIntent);
            CharSequence hint = context.getText(R.string.clock_hint_right_panel);
            builder.setHint(hint);
            builder.buildViews(views, R.id.widget_right_panel);
            // Either hint panel shows both button icons, the same as the left hint.
            configureIconResId = R.drawable.configure;
            refreshIconResId = R.drawable.ic_menu_refresh;
        }

        // if the right panel is supposed to display clock do that instead
        else if (rightPanelContent.equals("clock")) {
            ClockPanelBuilder builder = new ClockPanelBuilder(context);
            builder.setTextColor(textColor);
            builder.setPendingIntent(rightPanelPendingIntent);
            builder.setTimeOptions(timeFormat, timeZone);
            builder.buildViews(views, R.id.widget_right_panel);
        }

        // if the right panel is supposed to display forecast do that instead
        else if (rightPanelContent.equals("forecast")) {
            ForecastPanelBuilder builder = new ForecastPanelBuilder(context);
            builder.setTextColor(textColor);
            builder.setPendingIntent(rightPanelPendingIntent);
            builder.setWeatherData(weatherValues);
            builder.buildViews(views, R.id.widget_right_panel);
        }

        // hide the whole panel if no longer needed
        else {
            // Any value other than hint, clock or forecast, including "hide", removes the panel.
            // "weather", "alarm" and "date" are valid only on the left.
            views.setViewVisibility(R.id.widget_right_panel, View.GONE);
        }


        // set background colors
        views.setInt(R.id.widget_left_panel, "setBackgroundColor", backgroundColor);
        // Colors are set on both panels even when one of them is GONE.
        views.setInt(R.id.widget_right_panel, "setBackgroundColor", backgroundColor);

        // set the icons of the configure and refresh buttons
        views.setImageViewResource(R.id.widget_button_configure,
                configureIconResId);
        views.setImageViewResource(R.id.widget_button_refresh,
                refreshIconResId);

        // set the listeners for the configure and refresh buttons
        views.setOnClickPendingIntent(R.id.widget_button_configure, preferencePendingIntent);
        views.setOnClickPendingIntent(R.id.widget_button_refresh, refreshPendingIntent);
    }
}
