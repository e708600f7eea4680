/*
 * Supplies the calendar panel of a widget. Its list is filled by CalendarRemoteViewsService for
 * the widget ID, its empty view shows text from the widget's CalendarSettings, and its refreshes
 * run through an ACTION_REFRESH_CALENDAR intent to CalendarPanelService. refresh schedules that
 * intent for just after the first loaded event's refresh time and registers the same intent
 * against the calendar events content URI, so both the clock and calendar changes lead back to the
 * service. onPanelRemoved cancels the alarms and drops the observer registration, and
 * onPanelDeleted does the same and then calls CalendarLoader.delete for the widget.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.calendar;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.app.Fragment;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.GlassPanelRight;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider.CalendarEvent;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider.CalendarLoader;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider.CalendarSettings;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;
import dk.cynetia.buch.andersen.glasswidgets.utilities.HotSpotIntents;
import dk.cynetia.buch.andersen.glasswidgets.utilities.UriObserverRegistry;
import dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents;
import dk.cynetia.buch.andersen.glasswidgets.utilities.alarm.AlarmHelper;
import dk.cynetia.buch.andersen.glasswidgets.utilities.alarm.RefreshScheduler;

import java.util.Calendar;
import java.util.List;

@SuppressWarnings("unused")
public class CalendarPanel extends GlassPanelRight {

    /**
     * The data URI carries the widget ID and the fromAlarm flag, so the false and true variants
     * for one widget are different intents. refresh schedules the false variant, and
     * CalendarPanelService schedules the true one.
     */
    private Intent createRefreshIntent(Context context, int appWidgetId, boolean fromAlarm) {
        Intent result = new Intent(context, CalendarPanelService.class);
        result.setAction("dk.cynetia.buch.andersen.glasswidgets.panels.calendar.ACTION_REFRESH_CALENDAR");
        result.setData(WidgetIdIntents.createRefreshUri(appWidgetId, fromAlarm));
        return result;
    }

    @Override
    public Fragment createSettingsFragment(int appWidgetId, WidgetStyle panelConfig) {
        return CalendarSettingsFragment.newInstance(appWidgetId, panelConfig);
    }

    @Override public String getName(Context context) {
        return context.getString(R.string.fragment_panel_calendar_name);
    }

    @Override public boolean isAutoRefresh() {
        return true;
    }

    /**
     * Both refresh-intent variants are cancelled because refresh schedules the fromAlarm=false one
     * and CalendarPanelService schedules the fromAlarm=true one.
     */
    @Override public void onPanelRemoved(Context context, int appWidgetId) {
        Intent refreshIntent = createRefreshIntent(context, appWidgetId, false);
        AlarmHelper.cancel(context, appWidgetId, refreshIntent);
        AlarmHelper.cancel(context, appWidgetId, createRefreshIntent(context, appWidgetId, true));
        UriObserverRegistry.getInstance(context).unregister(appWidgetId, CalendarContract.Events.CONTENT_URI);
    }

    @Override
    public boolean onUserPresent(Context context, int appWidgetId) {
        Log.d("GlassWidgets", "CalendarPanel.onUserPresent(" + appWidgetId + ")");
        refresh(context, appWidgetId);
        return false;
    }

    /**
     * Instead of reading stored state, this starts CalendarPanelService with the fromAlarm=true
     * refresh intent, so one refresh pass runs on the service's worker thread, and it then returns
     * false.
     */
    @Override
    public boolean hasAutoRefresh(Context context, int appWidgetId) {
        Intent refreshIntent = createRefreshIntent(context, appWidgetId, true);
        context.startService(refreshIntent);
        return false;
    }

    /**
     * Loads events with the widget's stored selection. When at least one event comes back, the
     * next refresh is set 30 seconds after the first event's refreshTime, so 14:00:00 gives
     * 14:00:30.
     */
    @Override
    public void refresh(Context context, int appWidgetId) {
        CalendarSettings calendarSettings = CalendarLoader.CalendarSettingsStore.load(context, appWidgetId);
        List<CalendarEvent> calendarEvents = CalendarLoader.loadEvents(
                context, calendarSettings.getSelection(), calendarSettings.getSelectionArgs());

        Intent refreshIntent = createRefreshIntent(context, appWidgetId, false);
        if (calendarEvents != null && calendarEvents.size() > 0) {
            // Schedule a refresh 30 seconds after the first event's refresh time.
            CalendarEvent nextEvent = calendarEvents.get(0);
            Calendar refreshTime = Calendar.getInstance();
            refreshTime.setTimeInMillis(nextEvent.refreshTime.toMillis(false));
            refreshTime.add(Calendar.SECOND, 30);
            RefreshScheduler refreshScheduler = new RefreshScheduler(refreshTime.getTimeInMillis());
            refreshScheduler.schedule(context, appWidgetId, refreshIntent);
        }

        // The Events URI registration runs whether or not any events were found, and it uses the
        // same fromAlarm=false intent that the alarm uses.
        UriObserverRegistry.getInstance(context).register(appWidgetId, CalendarContract.Events.CONTENT_URI, refreshIntent);
    }

    @Override
    public void onPanelDeleted(Context context, int appWidgetId) {
        onPanelRemoved(context, appWidgetId);
        CalendarLoader.delete(context, appWidgetId);
    }

    /**
     * CalendarViewsFactory reads the widget ID back from this data URI with
     * WidgetIdIntents.getAppWidgetId.
     */
    @Override
    protected Intent createServiceIntent(Context context, int appWidgetId) {
        Intent result = new Intent(context, CalendarRemoteViewsService.class);
        result.setData(WidgetIdIntents.createUri(appWidgetId));
        return result;
    }

    @Override
    protected CharSequence createEmptyText(Context context, int appWidgetId) {
        // Settings are loaded again on each call, so the empty text follows the current stored
        // settings every time update rebuilds the panel.
        CalendarSettings calendarSettings = CalendarLoader.CalendarSettingsStore.load(context, appWidgetId);
        return calendarSettings.getEmptyText(context);
    }

    @Override
    protected PendingIntent createClickIntent(Context context, int appWidgetId) {
        // GlassPanelRight.update attaches this to the empty view, so tapping an empty calendar
        // list fires the CALENDAR hotspot intent.
        return HotSpotIntents.createPendingIntent(context, appWidgetId, HotSpotIntents.CALENDAR);
    }
}
