/*
 * Provides the scrolling news list panel on the right side of a widget and drives its background
 * work through NewsPanelService. refresh reads the stored refresh interval and auto-scroll flag,
 * then schedules or cancels two alarms keyed by the widget id: one sends a refresh-news intent,
 * the other an auto-scroll intent. onPanelRemoved and onPanelDeleted rebuild those same intents to
 * cancel the alarms, and deletion also clears the stored news data. The list is filled by
 * NewsRemoteViewsService, addressed through a widget-id URI, with a fixed empty text and the
 * default hot-spot click.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.news;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.app.Fragment;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.GlassPanelRight;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.provider.NewsPanelSettings;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.provider.NewsStore;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;
import dk.cynetia.buch.andersen.glasswidgets.utilities.HotSpotIntents;
import dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents;
import dk.cynetia.buch.andersen.glasswidgets.utilities.alarm.AlarmHelper;
import dk.cynetia.buch.andersen.glasswidgets.utilities.alarm.AutoScrollAlarm;
import dk.cynetia.buch.andersen.glasswidgets.utilities.alarm.DailyAlarm;
import dk.cynetia.buch.andersen.glasswidgets.utilities.alarm.HalfDayAlarm;
import dk.cynetia.buch.andersen.glasswidgets.utilities.alarm.HalfHourAlarm;
import dk.cynetia.buch.andersen.glasswidgets.utilities.alarm.HourlyAlarm;
import dk.cynetia.buch.andersen.glasswidgets.utilities.alarm.QuarterHourAlarm;

public class NewsPanel extends GlassPanelRight {
    /**
     * The widget id and the auto-refresh flag travel in the data URI, which is part of an intent's
     * identity when it is matched to a PendingIntent.
     */
    private Intent newRefreshIntent(Context context, int appWidgetId, boolean isAutoRefresh) {
        Intent refresh = new Intent(context, NewsPanelService.class);
        refresh.setAction(NewsPanelService.ACTION_REFRESH_NEWS);
        Uri data = WidgetIdIntents.createRefreshUri(appWidgetId, isAutoRefresh);
        refresh.setData(data);

        return refresh;
    }

    /**
     * Only the widget id goes into this URI. The separate action keeps it distinct from the same
     * widget's refresh intent, so the two alarms never replace each other.
     */
    private Intent newAutoScrollIntent(Context context, int appWidgetId) {
        Intent autoScroll = new Intent(context, NewsPanelService.class);
        autoScroll.setAction(NewsPanelService.ACTION_AUTO_SCROLL);
        Uri data = WidgetIdIntents.createUri(appWidgetId);
        autoScroll.setData(data);

        return autoScroll;
    }

    @Override
    public Fragment createSettingsFragment(int widgetId, WidgetStyle config) {
        return NewsPanelSettingsFragment.newInstance(widgetId, config);
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.fragment_panel_news_items_name);
    }

    @Override
    public void refresh(Context context, int appWidgetId) {
        NewsPanelSettings settings = NewsStore.NewsPanelSettingsDao.load(context, appWidgetId, false);
        Intent refresh = newRefreshIntent(context, appWidgetId, false);
        Intent autoScroll = newAutoScrollIntent(context, appWidgetId);
        // Interval codes map as follows: 0 is daily, 1 half-daily, 2 hourly, 3 half-hourly and 4
        // quarter-hourly. Any other value cancels the refresh alarm, so an unknown setting means
        // no automatic refresh.
        if (settings.refreshInterval == 0) {
            new DailyAlarm().schedule(context, appWidgetId, refresh);
        } else if (settings.refreshInterval == 1) {
            new HalfDayAlarm().schedule(context, appWidgetId, refresh);
        } else if (settings.refreshInterval == 2) {
            new HourlyAlarm().schedule(context, appWidgetId, refresh);
        } else if (settings.refreshInterval == 3) {
            new HalfHourAlarm().schedule(context, appWidgetId, refresh);
        } else if (settings.refreshInterval == 4) {
            new QuarterHourAlarm().schedule(context, appWidgetId, refresh);
        } else {
            AlarmHelper.cancel(context, appWidgetId, refresh);
        }

        // The auto-scroll alarm depends only on its own flag, not on the refresh interval, so
        // scrolling can keep running while refresh is cancelled.
        if (settings.isAutoScrollEnabled()) {
            new AutoScrollAlarm().schedule(context, appWidgetId, autoScroll);
        } else {
            AlarmHelper.cancel(context, appWidgetId, autoScroll);
        }
    }

    @Override
    public boolean hasScrollingItems() {
        return true;
    }

    @Override
    public void onPanelRemoved(Context context, int appWidgetId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when no matching pending intent exists, so only alarms that
        // were actually scheduled are cancelled. The intent is rebuilt with the same arguments as
        // in refresh so that it matches.
        PendingIntent refresh = PendingIntent.getService(context, appWidgetId, newRefreshIntent(context, appWidgetId, false), PendingIntent.FLAG_NO_CREATE);
        if (refresh != null) {
            alarmManager.cancel(refresh);
        }

        PendingIntent autoScroll = PendingIntent.getService(context, appWidgetId, newAutoScrollIntent(context, appWidgetId), PendingIntent.FLAG_NO_CREATE);
        if (autoScroll != null) {
            alarmManager.cancel(autoScroll);
        }
    }

    @Override
    public boolean hasAutoRefresh(Context context, int appWidgetId) {
        // Starts a refresh right away with isAutoRefresh set to true, outside any alarm, and then
        // returns false.
        context.startService(newRefreshIntent(context, appWidgetId, true));

        return false;
    }

    @Override
    public void onPanelDeleted(Context context, int appWidgetId) {
        onPanelRemoved(context, appWidgetId); //make sure that any alarms are canceled

        //remove content provider entries
        NewsStore.delete(context, appWidgetId);
    }

    @Override
    protected Intent createServiceIntent(Context context, int appWidgetId) {
        // The widget id goes in the intent data rather than an extra because Intent matching
        // ignores extras; this keeps the list-service intents of different widgets unequal.
        Intent remoteIntent = new Intent(context, NewsRemoteViewsService.class);
        remoteIntent.setData(WidgetIdIntents.createUri(appWidgetId));

        return remoteIntent;
    }

    @Override
    protected CharSequence createEmptyText(Context context, int appWidgetId) {
        return context.getText(R.string.fragment_panel_news_empty);
    }

    @Override
    protected PendingIntent createClickIntent(Context context, int appWidgetId) {
        // Clicks always use the default hot spot here, whereas the left panels read the hot spot
        // from their stored settings.
        return HotSpotIntents.createPendingIntent(context, appWidgetId, HotSpotIntents.DEFAULT_HOT_SPOT);
    }
}
