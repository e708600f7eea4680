/*
 * Builds the RemoteViews for one calendar widget from that widget's own preferences and pushes
 * them to the home screen. updateWidget loads the shared preferences and an IntentFactory, lets
 * updateViews fill the layout, then hands the views to AppWidgetManager. updateViews picks a panel
 * builder for the left and right panels, wires taps to CalendarService actions, and sets the
 * configure and refresh button icons. The events panel reads its scroll offset from CacheFacade,
 * so the events shown depend on the position that CalendarService stores when it scrolls or
 * refreshes.
 */
package dk.cynetia.buch.andersen.glasswidgets.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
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
import dk.cynetia.buch.andersen.glasswidgets.util.panels.CalendarEventsPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.DatePanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.LeftHintPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.RightHintPanelBuilder;

import java.util.List;

/**
 * Widget view for calendar widget.
 */
public class CalendarView {

    /**
     * A private constructor keeps the class from being instantiated, since it only offers static
     * methods.
     */
    private CalendarView() {
    }

    /**
     * Update the given calendar widget. Can be called from non-service context.
     *
     * @param context       The application context.
     * @param isRefreshing  Is the widget in refresh mode.
     * @param appWidgetId   The widget id.
     */
    public static void updateWidget(Context context, boolean isRefreshing, int appWidgetId) {
        SharedPreferences preferences = context.getSharedPreferences(CalendarConfigureActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Every pending intent in updateViews comes from this factory, which is built with this
        // widget id and CalendarService as its target class.
        IntentFactory intentFactory = new IntentFactory(context, appWidgetId, CalendarConfigureActivity.SHARED_PREFERENCES_NAME, CalendarService.class);

        // A fresh RemoteViews is built on each call, so updateViews must set every view state and
        // cannot rely on the previous update.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.glass_widget);
        updateViews(context, preferences, intentFactory, views, isRefreshing, appWidgetId);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // updateAppWidget replaces the widget's whole layout with these views.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Fill the given remote views with the panels and buttons of the given calendar widget.
     */
    public static void updateViews(Context context, SharedPreferences preferences, IntentFactory intentFactory,
                                   RemoteViews views, boolean isRefreshing, int appWidgetId) {
        // Each key is the base name followed by the widget id, so widget 7 reads
        // "left_panel_content_key7". Missing keys fall back to the defaults given here.
        String leftPanelContent = preferences.getString("left_panel_content_key" + appWidgetId,
                "hint");
        String leftPanelApp = preferences.getString("left_panel_app_key" + appWidgetId,
                CalendarConfigureActivity.LEFT_PANEL_APP_DEFAULT);
        String rightPanelContent = preferences.getString("right_panel_content_key" + appWidgetId,
                "hint");
        String dateFormat = preferences.getString("date_format_key" + appWidgetId,
                "DDMMYYYY");
        String timeFormat = preferences.getString("time_format_key" + appWidgetId,
                "24_hour");
        boolean translateDates = preferences.getBoolean("translate_dates_key" + appWidgetId,
                true);
        int backgroundColor = preferences.getInt("background_color_key" + appWidgetId,
                context.getResources().getColor(R.color.default_background_color));
        int textColor = preferences.getInt("text_color_key" + appWidgetId,
                context.getResources().getColor(R.color.default_text_color));

        // All six pending intents are created up front, but which ones get attached depends on the
        // panel contents chosen below.
        PendingIntent preferencePendingIntent = intentFactory.createPendingIntent(IntentFactory.ACTION_OPEN_WIDGET_PREFERENCES);
        PendingIntent refreshPendingIntent = intentFactory.createPendingIntent(CalendarService.ACTION_REFRESH_CALENDAR);
        // Tapping a hint panel sends the init action, which makes the service hide the hint
        // panels, re-register alarms and refresh.
        PendingIntent hideHintPendingIntent = intentFactory.createPendingIntent(CalendarService.ACTION_INIT_CALENDAR);
        PendingIntent leftPanelPendingIntent = intentFactory.createAppPendingIntent(leftPanelApp);
        PendingIntent scrollBackPendingIntent = intentFactory.createPendingIntent(CalendarService.ACTION_SCROLL_BACK_CALENDAR);
        PendingIntent scrollForwardPendingIntent = intentFactory.createPendingIntent(CalendarService.ACTION_SCROLL_FORWARD_CALENDAR);

        // Each button image keeps resource id 0 unless a hint panel is shown or the widget is in
        // refresh mode.
        int configureIcon = 0;
        int refreshIcon = 0;
        if (isRefreshing) {
            refreshIcon = R.drawable.ic_menu_refresh;
        }

        // If both panels were hidden the widget would be empty. So both revert to hints, which
        // also brings back the configure and refresh icons.
        if (leftPanelContent.equals("hide") && rightPanelContent.equals("hide")) {
            // failsafe to avoid hiding all panels:
            leftPanelContent = "hint";
            rightPanelContent = "hint";
        }

        if (leftPanelContent.equals("hint")) {
            LeftHintPanelBuilder panelBuilder = new LeftHintPanelBuilder(context);
            panelBuilder.setTextColor(textColor);
            panelBuilder.setPendingIntent(hideHintPendingIntent);
            panelBuilder.setHint(context.getText(R.string.calendar_hint_left_panel));
            panelBuilder.buildViews(views, R.id.widget_left_panel);
            // When a hint is shown, both button icons are set, and the refresh icon appears
            // whatever isRefreshing is.
            configureIcon = R.drawable.configure;
            refreshIcon = R.drawable.ic_menu_refresh;

        } else if (leftPanelContent.equals("date")) {
            DatePanelBuilder panelBuilder = new DatePanelBuilder(context);
            panelBuilder.setTextColor(textColor);
            panelBuilder.setPendingIntent(leftPanelPendingIntent);
            panelBuilder.setDateOptions(dateFormat, translateDates, "Default");
            panelBuilder.buildViews(views, R.id.widget_left_panel);

        } else {
            // Any other value, such as "hide", removes the left panel from the layout.
            views.setViewVisibility(R.id.widget_left_panel, View.GONE);
        }

        if (rightPanelContent.equals("hint")) {
            RightHintPanelBuilder panelBuilder = new RightHintPanelBuilder(context);
            panelBuilder.setTextColor(textColor);
            panelBuilder.setPendingIntent(hideHintPendingIntent);
            panelBuilder.setHint(context.getText(R.string.calendar_hint_right_panel));
            panelBuilder.buildViews(views, R.id.widget_right_panel);
            configureIcon = R.drawable.configure;
            refreshIcon = R.drawable.ic_menu_refresh;

        } else if (rightPanelContent.equals("calendar_events")) {
            boolean showTimeForAllEvents = preferences.getBoolean("show_time_for_all_events_key" + appWidgetId,
                    false);
            // CalendarService stores this offset: a refresh resets it to 0 and each scroll moves
            // it by SCROLL_AMOUNT. For example, two forward taps from 0 give 8.
            int index = CacheFacade.getPosition(context, appWidgetId, 0);
            String calendarIds = preferences.getString("calendars_key" + appWidgetId, null);
            String[] selectedCalendarIds = ListPreferenceMultiSelect.decodeStoredValue(calendarIds);
            // Events are fetched with the stored offset and a count of 4. The service's scroll
            // check passes the same offset with a count of 3 before it keeps a new offset.
            List<CalendarEvent> nextEvents = CalendarAPI.getInstance().fetchNextCalendarEvents(context, selectedCalendarIds,
                    index, 4);
            CalendarEventsPanelBuilder panelBuilder = new CalendarEventsPanelBuilder(context);
            panelBuilder.setTextColor(textColor);
            panelBuilder.setScrollPendingIntents(scrollBackPendingIntent, scrollForwardPendingIntent);
            panelBuilder.setDateOptions(timeFormat, dateFormat, translateDates, showTimeForAllEvents);
            panelBuilder.setEvents(nextEvents);
            panelBuilder.buildViews(views, R.id.widget_right_panel);

        } else {
            views.setViewVisibility(R.id.widget_right_panel, View.GONE);
        }

        // Both panels get the background color even when one has been set to GONE.
        views.setInt(R.id.widget_left_panel, "setBackgroundColor", backgroundColor);
        views.setInt(R.id.widget_right_panel, "setBackgroundColor", backgroundColor);
        // The click handlers are attached on every update, whatever icon the buttons show.
        views.setImageViewResource(R.id.widget_button_configure, configureIcon);
        views.setImageViewResource(R.id.widget_button_refresh, refreshIcon);
        views.setOnClickPendingIntent(R.id.widget_button_configure, preferencePendingIntent);
        views.setOnClickPendingIntent(R.id.widget_button_refresh, refreshPendingIntent);
    }
}
