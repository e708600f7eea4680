/*
 * Renders one all-in-one widget instance into RemoteViews from its per-widget SharedPreferences.
 * updateWidget reads six panel content choices and six app choices, creates every PendingIntent
 * through one IntentFactory, and then handles three rows in turn. For each row it sets the
 * configure and refresh button images, then either collapses the row or fills its left and right
 * panels through buildPanelRemoteViews. The finished views are pushed through AppWidgetManager.
 * buildPanelRemoteViews selects a panel builder from the content string. It gives the builder
 * cached weather, news items and scroll positions from CacheFacade, or calendar events fetched on
 * each render.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.IntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarAPI;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarEvent;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsItem;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.AlarmPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.CalendarEventsPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.ClockPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.DatePanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.ForecastPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.LeftHintPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.NewsItemPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.NewsLabelPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.RightHintPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.WeatherPanelBuilder;

import java.util.List;

/**
 * Builds the "all in one" RemoteViews for the given appWidgetId.
 * 
 */
public class AllInOneView {

    private AllInOneView() {
        // Prevents instantiation
    }

    /**
     * Passes -1 as visibleRefreshButton. Generated resource ids are never -1, so this matches no
     * row, and only rows with a hint in their left panel get button images.
     */
    public static void updateWidget(Context context, int appWidgetId) {
        AllInOneView.updateWidget(context, -1, appWidgetId);
    }
    
    /**
     * visibleRefreshButton is compared with each row's refresh button id, for example
     * R.id.center_button_refresh, to decide which single row shows its refresh icon.
     */
    public static void updateWidget(Context context, int visibleRefreshButton, int appWidgetId) {

        // Every key is a base name followed by the widget id, so widget 42 reads
        // "top_left_panel_content_key42". Missing content keys fall back to the hint values, so an
        // unconfigured widget shows hints in all six panels.
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(AllInOneConfigureActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // The factory is bound to this widget id, the preferences name and the service class, and
        // every PendingIntent below is created from it.
        IntentFactory intentFactory = new IntentFactory(context, appWidgetId,
                AllInOneConfigureActivity.SHARED_PREFERENCES_NAME, AllInOneService.class);

        // Read configuration from SharedPreferences:
        String topLeftPanelContent = sharedPreferences.getString("top_left_panel_content_key" + appWidgetId,
                "hint_left_clock");
        String topRightPanelContent = sharedPreferences.getString("top_right_panel_content_key" + appWidgetId,
                "hint_right_clock");

        String centerLeftPanelContent = sharedPreferences.getString("center_left_panel_content_key" + appWidgetId,
                "hint_left_calendar");
        String centerRightPanelContent = sharedPreferences.getString("center_right_panel_content_key" + appWidgetId,
                "hint_right_calendar");

        String bottomLeftPanelContent = sharedPreferences.getString("bottom_left_panel_content_key" + appWidgetId,
                "hint_left_news");
        String bottomRightPanelContent = sharedPreferences.getString("bottom_right_panel_content_key" + appWidgetId,
                "hint_right_news");

        // The app keys choose what a tap on each panel opens. Their defaults come from constants
        // on the configure activity.
        String topLeftPanelApp = sharedPreferences.getString("top_left_panel_app_key" + appWidgetId,
                AllInOneConfigureActivity.TOP_LEFT_PANEL_APP_DEFAULT);
        String topRightPanelApp = sharedPreferences.getString("top_right_panel_app_key" + appWidgetId,
                AllInOneConfigureActivity.TOP_RIGHT_PANEL_APP_DEFAULT);

        String centerLeftPanelApp = sharedPreferences.getString("center_left_panel_app_key" + appWidgetId,
                AllInOneConfigureActivity.CENTER_LEFT_PANEL_APP_DEFAULT);
        String centerRightPanelApp = sharedPreferences.getString("center_right_panel_app_key" + appWidgetId,
                AllInOneConfigureActivity.CENTER_RIGHT_PANEL_APP_DEFAULT);

        String bottomLeftPanelApp = sharedPreferences.getString("bottom_left_panel_app_key" + appWidgetId,
                AllInOneConfigureActivity.BOTTOM_LEFT_PANEL_APP_DEFAULT);
        String bottomRightPanelApp = sharedPreferences.getString("bottom_right_panel_app_key" + appWidgetId,
                AllInOneConfigureActivity.BOTTOM_RIGHT_PANEL_APP_DEFAULT);

        // Styling:
        int backgroundColor = sharedPreferences.getInt("background_color_key" + appWidgetId, context.getResources()
                .getColor(R.color.default_background_color));
        // Both colors come from resources when unset. The same pair is passed to every panel of
        // every row.
        int textColor = sharedPreferences.getInt("text_color_key" + appWidgetId, context.getResources().getColor(
                R.color.default_text_color));

        // One preferences intent is shared by all three configure buttons.
        PendingIntent preferencePendingIntent = intentFactory
                .createPendingIntent(IntentFactory.ACTION_OPEN_WIDGET_PREFERENCES);

        // Each row gets its own refresh action string, so a tap on the top, center or bottom
        // refresh button sends a different action.
        PendingIntent topRefreshPendingIntent = intentFactory
                .createPendingIntent("com.example.widgetdev.glasswidgets.refresh.toppanel");
        PendingIntent topLeftAppPendingIntent = intentFactory.createAppPendingIntent(topLeftPanelApp);
        PendingIntent topRightAppPendingIntent = intentFactory.createAppPendingIntent(topRightPanelApp);

        PendingIntent centerRefreshPendingIntent = intentFactory
                .createPendingIntent("com.example.widgetdev.glasswidgets.refresh.centerpanel");
        PendingIntent centerLeftAppPendingIntent = intentFactory.createAppPendingIntent(centerLeftPanelApp);
        PendingIntent centerRightAppPendingIntent = intentFactory.createAppPendingIntent(centerRightPanelApp);

        PendingIntent bottomRefreshPendingIntent = intentFactory
                .createPendingIntent("com.example.widgetdev.glasswidgets.refresh.bottompanel");
        PendingIntent bottomLeftAppPendingIntent = intentFactory.createAppPendingIntent(bottomLeftPanelApp);
        PendingIntent bottomRightAppPendingIntent = intentFactory.createAppPendingIntent(bottomRightPanelApp);

        // A new RemoteViews is built on every call and handed to updateAppWidget, which replaces
        // the widget's whole view. That is why every row, button and panel is set again below.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.all_in_one_widget);

        // When all six panels are "hide", the local values are reset to the default hints so the
        // widget is never blank. The stored preferences are not changed.
        if (topLeftPanelContent.equals("hide")
                && topRightPanelContent.equals("hide")
                && centerLeftPanelContent.equals("hide")
                && centerRightPanelContent.equals("hide")
                && bottomLeftPanelContent.equals("hide")
                && bottomRightPanelContent.equals("hide")) {

            // Show hints if all panels are configured to be hidden
            topLeftPanelContent = "hint_left_clock";
            topRightPanelContent = "hint_right_clock";
            centerLeftPanelContent = "hint_left_calendar";
            centerRightPanelContent = "hint_right_calendar";
            bottomLeftPanelContent = "hint_left_news";
            bottomRightPanelContent = "hint_right_news";
        }

        // Button images for a row depend only on that row's left panel content. For example,
        // top-left "clock" with visibleRefreshButton -1 clears both top images, even if the
        // top-right panel is a hint.
        setButtonsVisibility(views, topLeftPanelContent, visibleRefreshButton, R.id.top_button_configure, R.id.top_button_refresh);
        views.setOnClickPendingIntent(R.id.top_button_configure, preferencePendingIntent);
        views.setOnClickPendingIntent(R.id.top_button_refresh, topRefreshPendingIntent);
        
        // The row collapses only when both sides are "hide". If just one side is "hide",
        // buildPanelRemoteViews reaches its final branch and hides that single panel.
        if (topLeftPanelContent.equals("hide")
                && topRightPanelContent.equals("hide")) {
            views.setViewVisibility(R.id.top_panel, View.GONE);
        } else {
            views.setViewVisibility(R.id.top_panel, View.VISIBLE);
            // The left panel is built before the right one, and both write into the same
            // RemoteViews under their own panel ids.
            buildPanelRemoteViews(context, sharedPreferences, intentFactory, appWidgetId, views, R.id.top_left_panel, topLeftPanelContent,
                    topLeftAppPendingIntent, backgroundColor, textColor);
            buildPanelRemoteViews(context, sharedPreferences, intentFactory, appWidgetId, views, R.id.top_right_panel, topRightPanelContent,
                    topRightAppPendingIntent, backgroundColor, textColor);
        }

        setButtonsVisibility(views, centerLeftPanelContent, visibleRefreshButton, R.id.center_button_configure, R.id.center_button_refresh);
        views.setOnClickPendingIntent(R.id.center_button_configure, preferencePendingIntent);
        views.setOnClickPendingIntent(R.id.center_button_refresh, centerRefreshPendingIntent);
        
        if (centerLeftPanelContent.equals("hide")
                && centerRightPanelContent.equals("hide")) {
            views.setViewVisibility(R.id.center_panel, View.GONE);
        } else {
            views.setViewVisibility(R.id.center_panel, View.VISIBLE);
            buildPanelRemoteViews(context, sharedPreferences, intentFactory, appWidgetId, views, R.id.center_left_panel, centerLeftPanelContent,
                    centerLeftAppPendingIntent, backgroundColor, textColor);
            buildPanelRemoteViews(context, sharedPreferences, intentFactory, appWidgetId, views, R.id.center_right_panel, centerRightPanelContent,
                    centerRightAppPendingIntent, backgroundColor, textColor);
        }

        setButtonsVisibility(views, bottomLeftPanelContent, visibleRefreshButton, R.id.bottom_button_configure, R.id.bottom_button_refresh);
        views.setOnClickPendingIntent(R.id.bottom_button_configure, preferencePendingIntent);
        views.setOnClickPendingIntent(R.id.bottom_button_refresh, bottomRefreshPendingIntent);
        
        if (bottomLeftPanelContent.equals("hide")
                && bottomRightPanelContent.equals("hide")) {
            views.setViewVisibility(R.id.bottom_panel, View.GONE);
        } else {
            views.setViewVisibility(R.id.bottom_panel, View.VISIBLE);
            buildPanelRemoteViews(context, sharedPreferences, intentFactory, appWidgetId, views, R.id.bottom_left_panel, bottomLeftPanelContent,
                    bottomLeftAppPendingIntent, backgroundColor, textColor);
            buildPanelRemoteViews(context, sharedPreferences, intentFactory, appWidgetId, views, R.id.bottom_right_panel, bottomRightPanelContent,
                    bottomRightAppPendingIntent, backgroundColor, textColor);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Only this one widget id is updated, even when several instances share the provider.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * A hint in the row's left panel shows both icons. Otherwise only the row whose refresh id
     * equals visibleRefreshButton keeps its refresh icon. Resource 0 leaves a button without an image.
     */
    private static void setButtonsVisibility(RemoteViews views, String leftPanelContent, int visibleRefreshButton, int configureButtonId, int refreshButtonId) {
        
        if (leftPanelContent.startsWith("hint")) {
            views.setImageViewResource(refreshButtonId, R.drawable.ic_menu_refresh);
            views.setImageViewResource(configureButtonId, R.drawable.configure);
        } else if (refreshButtonId == visibleRefreshButton) {
            views.setImageViewResource(refreshButtonId, R.drawable.ic_menu_refresh);
            views.setImageViewResource(configureButtonId, 0);
        } else {
            // Any other row ends with both images cleared. The click intents that updateWidget
            // sets on these buttons stay attached.
            views.setImageViewResource(refreshButtonId, 0);
            views.setImageViewResource(configureButtonId, 0);
        }
    }
    
    /**
     * Dispatches on panelContent. The two hint families match by prefix and every other choice
     * matches exactly, so "hide" or an unknown value reaches the final branch. Each branch
     * configures a builder with the text color and a PendingIntent, then calls buildViews to write
     * into views under panelResId.
     */
    private static void buildPanelRemoteViews(Context context, SharedPreferences sharedPreferences, IntentFactory intentFactory,
            int appWidgetId, RemoteViews views, int panelResId, String panelContent, PendingIntent appPendingIntent, int backgroundColor,
            int textColor) {

        // The background is set before dispatch, so even a panel hidden by the final branch
        // receives the color.
        views.setInt(panelResId, "setBackgroundColor", backgroundColor); 
        
        if (panelContent.startsWith("hint_left")) {
            // Tapping a hint fires the init action rather than the configured app intent.
            // appPendingIntent is unused for hints.
            PendingIntent hideHintPendingIntent = intentFactory
                    .createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.init");
            // hintText stays empty when the suffix is not clock, calendar or news.
            CharSequence hintText = "";
            if (panelContent.endsWith("clock")) {
                hintText = context.getText(R.string.clock_hint_left_panel);
            } else if (panelContent.endsWith("calendar")) {
                hintText = context.getText(R.string.calendar_hint_left_panel);
            } else if (panelContent.endsWith("news")) {
                hintText = context.getText(R.string.news_hint_left_panel);
            }
            LeftHintPanelBuilder leftHintPanelBuilder = new LeftHintPanelBuilder(context);
            leftHintPanelBuilder.setTextColor(textColor);
            leftHintPanelBuilder.setPendingIntent(hideHintPendingIntent);
            leftHintPanelBuilder.setHint(hintText);
            leftHintPanelBuilder.buildViews(views, panelResId);
        } else if (panelContent.equals("weather")) {

            // The location defaults to an empty string. Weather values are read from the cache
            // only and never fetched here.
            String location = sharedPreferences.getString("location_key" + appWidgetId, "");
            ContentValues cachedWeatherValues = CacheFacade.getWeather(context, appWidgetId);
            WeatherPanelBuilder weatherPanelBuilder = new WeatherPanelBuilder(context);
            weatherPanelBuilder.setTextColor(textColor);
            weatherPanelBuilder.setPendingIntent(appPendingIntent);
            weatherPanelBuilder.setWeatherData(location, cachedWeatherValues);
            weatherPanelBuilder.buildViews(views, panelResId);

        } else if (panelContent.equals("alarm")) {
            AlarmPanelBuilder alarmPanelBuilder = new AlarmPanelBuilder(context);
            alarmPanelBuilder.setTextColor(textColor);
            alarmPanelBuilder.setPendingIntent(appPendingIntent);
            alarmPanelBuilder.buildViews(views, panelResId);

        } else if (panelContent.equals("date")) {
            // These date keys and defaults match the ones read by the calendar events branch, so
            // both panels format dates alike when unset.
            String timezoneID = sharedPreferences.getString("timezone_key" + appWidgetId, "Default");
            String dateFormat = sharedPreferences.getString("date_format_key" + appWidgetId, "DDMMYYYY");
            boolean translateDates = sharedPreferences.getBoolean("translate_dates_key" + appWidgetId, true);

            DatePanelBuilder datePanelBuilder = new DatePanelBuilder(context);
            datePanelBuilder.setTextColor(textColor);
            datePanelBuilder.setPendingIntent(appPendingIntent);
            datePanelBuilder.setDateOptions(dateFormat, translateDates, timezoneID);
            datePanelBuilder.buildViews(views, panelResId);
        } else if (panelContent.equals("label")) {
            // The news label opens news through its own action, not through the configured app
            // intent.
            PendingIntent newsPendingIntent = intentFactory
                    .createPendingIntent("dk.cynetia.buch.andersen.appwidget.news.open");
            // The label text is resolved by the configure activity from the same preferences and
            // widget id.
            String newsLabelText = AllInOneConfigureActivity.getNewsFeedLabel(context, sharedPreferences, appWidgetId);

            NewsLabelPanelBuilder newsLabelPanelBuilder = new NewsLabelPanelBuilder(context);
            newsLabelPanelBuilder.setTextColor(textColor);
            newsLabelPanelBuilder.setPendingIntent(newsPendingIntent);
            newsLabelPanelBuilder.setLabelText(newsLabelText);
            newsLabelPanelBuilder.buildViews(views, panelResId);
        } else if (panelContent.startsWith("hint_right")) {
            // Same as the left hint, but with the right-panel strings and RightHintPanelBuilder.
            PendingIntent hideHintPendingIntent = intentFactory
                    .createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.init");
            CharSequence hintText = "";
            if (panelContent.endsWith("clock")) {
                hintText = context.getText(R.string.clock_hint_right_panel);
            } else if (panelContent.endsWith("calendar")) {
                hintText = context.getText(R.string.calendar_hint_right_panel);
            } else if (panelContent.endsWith("news")) {
                hintText = context.getText(R.string.news_hint_right_panel);
            }

            RightHintPanelBuilder rightHintPanelBuilder = new RightHintPanelBuilder(context);
            rightHintPanelBuilder.setTextColor(textColor);
            rightHintPanelBuilder.setPendingIntent(hideHintPendingIntent);
            rightHintPanelBuilder.setHint(hintText);
            rightHintPanelBuilder.buildViews(views, panelResId);

        } else if (panelContent.equals("clock")) {
            // The clock reads the same timezone_key as the date panel, with the same "Default"
            // fallback, so both follow one zone setting.
            String timezoneID = sharedPreferences.getString("timezone_key" + appWidgetId, "Default");
            String timeFormat = sharedPreferences.getString("time_format_key" + appWidgetId, "24_hour");

            ClockPanelBuilder clockPanelBuilder = new ClockPanelBuilder(context);
            clockPanelBuilder.setTextColor(textColor);
            clockPanelBuilder.setPendingIntent(appPendingIntent);
            clockPanelBuilder.setTimeOptions(timeFormat, timezoneID);
            clockPanelBuilder.buildViews(views, panelResId);
        } else if (panelContent.equals("forecast")) {
            // Forecast reads the same cached weather entry as the weather panel but is given no
            // location.
            ContentValues cachedWeatherValues = CacheFacade.getWeather(context, appWidgetId);
            ForecastPanelBuilder forecastBuilder = new ForecastPanelBuilder(context);
            forecastBuilder.setTextColor(textColor);
            forecastBuilder.setPendingIntent(appPendingIntent);
            forecastBuilder.setWeatherData(cachedWeatherValues);
            forecastBuilder.buildViews(views, panelResId);
        } else if (panelContent.equals("calendar_events")) {
            // show_time_for_all_events defaults to false, while translate_dates defaults to true
            // here as in the date branch.
            boolean showTimeForAllEvents = sharedPreferences.getBoolean("show_time_for_all_events_key" + appWidgetId, false);
            String dateFormat = sharedPreferences.getString("date_format_key" + appWidgetId, "DDMMYYYY");
            String timeFormat = sharedPreferences.getString("time_format_key" + appWidgetId, "24_hour");
            boolean translateDates = sharedPreferences.getBoolean("translate_dates_key" + appWidgetId, true);
            
            // Panel index 0 holds the calendar events scroll position
            int cachedPosition = CacheFacade.getPosition(context, appWidgetId, 0);
            // With no stored calendar selection, null is passed to decodeStoredValue.
            String calendars = sharedPreferences.getString("calendars_key" + appWidgetId, null);
            String[] selectedCalendars = ListPreferenceMultiSelect.decodeStoredValue(calendars);
            // Calendar events are requested from CalendarAPI on every render with the cached
            // position and a count of 4. News and weather, by contrast, come from CacheFacade.
            List<CalendarEvent> calendarEvents = CalendarAPI.getInstance().fetchNextCalendarEvents(context, selectedCalendars, cachedPosition, 4);

            // The back and forward actions are specific to the calendar, separate from the news
            // scroll actions below.
            PendingIntent scrollBackPendingIntent = intentFactory.createPendingIntent("com.example.widgetdev.appwidget.calendar.scroll.back");
            PendingIntent scrollForwardPendingIntent = intentFactory.createPendingIntent("com.example.widgetdev.appwidget.calendar.scroll.forward");

            CalendarEventsPanelBuilder eventsPanelBuilder = new CalendarEventsPanelBuilder(context);
            eventsPanelBuilder.setTextColor(textColor);
            // Events panels take two scroll intents instead of the single app intent, so
            // appPendingIntent is unused in this branch.
            eventsPanelBuilder.setScrollPendingIntents(scrollBackPendingIntent, scrollForwardPendingIntent);
            
            eventsPanelBuilder.setDateOptions(timeFormat, dateFormat, translateDates, showTimeForAllEvents);

            eventsPanelBuilder.setEvents(calendarEvents);

            eventsPanelBuilder.buildViews(views, panelResId);
        } else if (panelContent.equals("news_items")) {
            // The detail level defaults to "headlines_and_content".
            String detailsLevel = sharedPreferences.getString("news_details_key" + appWidgetId,
                    "headlines_and_content");
            // The total count, the position and the item at that position are passed together to
            // setNewsItem.
            int count = CacheFacade.countNewsItems(context, appWidgetId);
            // Panel index 1 holds the news items scroll position
            int cachedPosition = CacheFacade.getPosition(context, appWidgetId, 1);
            // The item is read from the cache at the stored news position under panel index 1,
            // which is kept apart from the calendar's index 0.
            NewsItem newsItem = CacheFacade.getNewsItem(context, appWidgetId, cachedPosition);

            PendingIntent scrollBackPendingIntent = intentFactory.createPendingIntent("com.example.widgetdev.appwidget.news.scroll.back");
            PendingIntent scrollForwardPendingIntent = intentFactory.createPendingIntent("com.example.widgetdev.appwidget.news.scroll.forward");

            NewsItemPanelBuilder newsPanelBuilder = new NewsItemPanelBuilder(context);
            newsPanelBuilder.setTextColor(textColor);
            newsPanelBuilder.setScrollPendingIntents(scrollBackPendingIntent, scrollForwardPendingIntent);
            newsPanelBuilder.setDetailLevel(detailsLevel);
            newsPanelBuilder.setNewsItem(cachedPosition, count, newsItem);
            newsPanelBuilder.buildViews(views, panelResId);
        } else {
            // "hide" and any unrecognized content value end here. Only this panel is hidden; its
            // row stays visible.
            views.setViewVisibility(panelResId, View.GONE);
        }
    }
}
