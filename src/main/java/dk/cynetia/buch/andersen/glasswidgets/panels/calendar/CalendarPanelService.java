/*
 * Runs calendar refreshes off the main thread. Each ACTION_REFRESH_CALENDAR intent, whether it
 * comes from CalendarPanel or from an alarm, names a widget in its data URI. handleRefresh reloads
 * that widget's events, schedules the next alarm-tagged refresh 30 seconds after the first event's
 * refresh time, and then tells AppWidgetManager that each calendar panel's list data has changed.
 * That call makes the list's factory in CalendarRemoteViewsService reload through
 * onDataSetChanged. The IntentService handles intents one at a time on its worker thread.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.calendar;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.panels.GlassPanel;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider.CalendarEvent;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider.CalendarLoader;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider.CalendarSettings;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.PanelConfig;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.SettingsStore;
import dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents;
import dk.cynetia.buch.andersen.glasswidgets.utilities.alarm.RefreshScheduler;

import java.util.Calendar;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class CalendarPanelService extends IntentService {
    public CalendarPanelService() {
        // The class name is passed to IntentService as the name of its worker thread.
        super(CalendarPanelService.class.getName());
    }

    /**
     * Always builds the fromAlarm=true variant, which is the second intent that
     * CalendarPanel.onPanelRemoved cancels.
     */
    private Intent createRefreshIntent(Context context, int appWidgetId) {
        Intent result = new Intent(context, CalendarPanelService.class);
        result.setAction("dk.cynetia.buch.andersen.glasswidgets.panels.calendar.ACTION_REFRESH_CALENDAR");
        result.setData(WidgetIdIntents.createRefreshUri(appWidgetId, true));
        return result;
    }

    private void handleRefresh(Intent intent) {
        int appWidgetId = WidgetIdIntents.getAppWidgetId(intent);

        CalendarSettings calendarSettings = CalendarLoader.CalendarSettingsStore.load(this, appWidgetId);
        List<CalendarEvent> calendarEvents = CalendarLoader.loadEvents(
                this, calendarSettings.getSelection(), calendarSettings.getSelectionArgs());

        // With no events, no new refresh is scheduled here, but the widget is still notified
        // below.
        if (calendarEvents != null && calendarEvents.size() > 0) {
            Intent refreshIntent = createRefreshIntent(this, appWidgetId);

            // Schedule a refresh 30 seconds after the first event's refresh time.
            CalendarEvent nextEvent = calendarEvents.get(0);
            Calendar refreshTime = Calendar.getInstance();
            refreshTime.setTimeInMillis(nextEvent.refreshTime.toMillis(false));
            refreshTime.add(Calendar.SECOND, 30);
            // For example, a first event with refresh time 09:15:00 gets an alarm at 09:15:30.
            RefreshScheduler refreshScheduler = new RefreshScheduler(refreshTime.getTimeInMillis());
            refreshScheduler.schedule(this, appWidgetId, refreshIntent);
        }

        // Notification comes after scheduling and only reaches panels listed in the widget's
        // stored PanelConfig. A widget with no stored config is skipped.
        PanelConfig widgetConfig = SettingsStore.panelSettings.load(this, appWidgetId);
        notifyWidgets(widgetConfig, appWidgetId);
    }

    private void notifyWidgets(PanelConfig widgetConfig, int appWidgetId) {
        if (widgetConfig != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // Panels are requested by class name, and the instanceof check still guards the cast.
            // Each matching panel's list view ID gets its own data-changed call.
            for (GlassPanel glassPanel : widgetConfig.getPanels(CalendarPanel.class.getName())) {
                if (glassPanel instanceof CalendarPanel) {
                    CalendarPanel calendarPanel = (CalendarPanel) glassPanel;
                    appWidgetManager.notifyAppWidgetViewDataChanged(
                            appWidgetId, calendarPanel.getListViewId());
                }
            }

        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        // Only the refresh action is handled. Any other action is logged as an error and dropped.
        switch (action) {
            case "dk.cynetia.buch.andersen.glasswidgets.panels.calendar.ACTION_REFRESH_CALENDAR":
                Log.i("Statistics/Calendar", "ACTION_REFRESH_CALENDAR");
                handleRefresh(intent);
                break;
            default:
                Log.e("GlassWidgets", "CalendarPanelService.onHandleIntent"
                        + " - unknown action: " + action);
        }
    }
}
