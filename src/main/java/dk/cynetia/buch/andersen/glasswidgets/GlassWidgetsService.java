/*
 * Runs as a background service that builds and pushes the home-screen widget views for each widget
 * id, dispatching on the intent action string to draw, refresh, initialise, delete or open
 * settings for that widget. Every path starts by loading the widget's PanelConfig from
 * SettingsStore, then walks its GlassPanel list so each panel can react or draw into a shared
 * RemoteViews. updateWidget is the central step: it picks a layout, applies hot spots, lets each
 * panel fill in its views, pushes the result to AppWidgetManager, and only then notifies scrolling
 * lists and asks panels to refresh. initializeWidget writes default settings and then re-enters
 * the service through startService, so the follow-up work happens as later intents on the same
 * worker.
 */
package dk.cynetia.buch.andersen.glasswidgets;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.panels.GlassPanel;
import dk.cynetia.buch.andersen.glasswidgets.panels.GlassPanelRight;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.CalendarPanel;
import dk.cynetia.buch.andersen.glasswidgets.panels.clock.ClockPanel;
import dk.cynetia.buch.andersen.glasswidgets.panels.date.DatePanel;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.NewsLabelPanel;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.NewsPanel;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.provider.NewsStore;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.WeatherPanel;
import dk.cynetia.buch.andersen.glasswidgets.settings.SettingsActivity;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.HotSpotSettings;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.PanelConfig;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.SettingsStore;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.utilities.HotSpotIntents;
import dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents;

import java.util.ArrayList;
import java.util.List;

/**
 * IntentService delivers each started intent to onHandleIntent on one worker thread, one at a time
 * and in the order started, so the handlers below never run concurrently with each other.
 */
public class GlassWidgetsService extends IntentService {
    public GlassWidgetsService() {
        // IntentService uses this name for its worker thread.
        super(GlassWidgetsService.class.getName());
    }

    /**
     * Rejects a null intent or null action with a warning and does nothing else. Otherwise the
     * action picks one handler. The provider actions carry an id array in EXTRA_APPWIDGET_IDS, and
     * each id is handled in turn; the single-widget actions get their id through WidgetIdIntents.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            Log.w("GlassWidgets", "GlassWidgetsService started with empty intent");
        } else {
            String action = intent.getAction();
            if (action == null) {
                Log.w("GlassWidgets", "GlassWidgetsService started with empty action");
            } else {
                Log.d("GlassWidgets", "GlassWidgetService.onHandleIntent, action: " + action);
                switch (action) {
                    case "dk.cynetia.buch.andersen.glasswidgets.ACTION_PROVIDER_UPDATE_WIDGETS":
                        // A full update both notifies scrolling lists of new data and asks each
                        // panel to refresh after drawing.
                        for (final int appWidgetId : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                            updateWidget(appWidgetId, true, true);
                        }
                        break;
                    case "dk.cynetia.buch.andersen.glasswidgets.ACTION_USER_PRESENT":
                        // Each widget decides for itself whether the user becoming present needs a
                        // redraw, so ids are handled independently.
                        for (final int appWidgetId : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                            handleUserPresent(appWidgetId);
                        }
                        break;
                    case "dk.cynetia.buch.andersen.glasswidgets.ACTION_REQUEST_REFRESH_WIDGET":
                        // Redraws only if at least one panel reports auto refresh; see
                        // refreshWidget.
                        refreshWidget(WidgetIdIntents.getAppWidgetId(intent));
                        break;
                    case "dk.cynetia.buch.andersen.glasswidgets.ACTION_REDRAW_WIDGET":
                        // Redraw only: no list-data notification and no panel refresh, so this is
                        // the cheap path for re-rendering with already stored data.
                        updateWidget(WidgetIdIntents.getAppWidgetId(intent), false, false);
                        break;
                    case "dk.cynetia.buch.andersen.glasswidgets.ACTION_PROVIDER_DELETE_WIDGETS":
                        // Each id is deleted separately; panels are told before that widget's
                        // settings are removed.
                        for (final int appWidgetId : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                            deleteWidget(appWidgetId);
                        }
                        break;
                    case "dk.cynetia.buch.andersen.glasswidgets.ACTION_INITIALIZE":
                        // Defaults of an empty size and false mean an intent without a usable data
                        // URI still reaches initializeWidget, which then matches no layout case.
                        int appWidgetId = WidgetIdIntents.getAppWidgetId(intent);
                        String widgetSize = "";
                        boolean openSettings = false;
                        final Uri uri = intent.getData();
                        if (uri != null) {
                            final List<String> paths = uri.getPathSegments();
                            // The hint intents build paths such as /clock/false/42: size,
                            // open-settings flag and widget id. Only that three-segment shape is
                            // accepted. The first two segments are read here; the third is not
                            // read, and the id comes from WidgetIdIntents instead.
                            if (paths != null && paths.size() == 3) {
                                widgetSize = paths.get(0);
                                // Boolean.parseBoolean gives true only for "true", ignoring case,
                                // so any other text opens no settings.
                                openSettings = Boolean.parseBoolean(paths.get(1));
                            }
                        }
                        initializeWidget(appWidgetId, widgetSize, openSettings);
                        break;
                    case "dk.cynetia.buch.andersen.glasswidgets.ACTION_OPEN_SETTINGS":
                        openSettings(WidgetIdIntents.getAppWidgetId(intent));
                        break;
                    default:
                        // Unrecognised actions are logged and dropped, not thrown, so one bad
                        // intent does not stop the queued ones after it.
                        Log.e("GlassWidgets", "GlassWidgetsService.onHandleIntent - unknown action: " + action);
                        break;
                }
            }
        }
    }

    /**
     * Collects the panels whose onUserPresent returns true, redraws once if any did, then notifies
     * list data only for those panels. For example, with three panels where only a right-hand
     * scrolling panel answers true, the widget is redrawn once and that one list is notified.
     */
    private void handleUserPresent(int appWidgetId) {
        Log.d("GlassWidgets", "GlassWidgetsService.onUserPresent(" + appWidgetId + ")");
        final List<GlassPanel> panels = SettingsStore.panelSettings.load(this, appWidgetId).getPanels();
        final List<GlassPanel> panelsToUpdate = new ArrayList<>();
        for (GlassPanel panel : panels) {
            if (panel.onUserPresent(this, appWidgetId)) {
                panelsToUpdate.add(panel);
            }
        }
        if (!panelsToUpdate.isEmpty()) {
            // One redraw covers all panels that asked for it. The flags are false so that no list
            // is notified here; the loop below notifies only the panels that changed.
            updateWidget(appWidgetId, false, false);
        }
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        for (GlassPanel panel : panelsToUpdate) {
            // Only GlassPanelRight exposes a list view id, and only panels with scrolling items
            // have a collection view whose data needs reloading.
            if (panel instanceof GlassPanelRight && panel.hasScrollingItems()) {
                widgetManager.notifyAppWidgetViewDataChanged(appWidgetId, ((GlassPanelRight) panel).getListViewId());
            }
        }
    }

    /**
     * Same shape as handleUserPresent, but a panel is selected when hasAutoRefresh is true. Panels
     * are not asked to refresh here; the redraw uses what they already hold.
     */
    private void refreshWidget(int appWidgetId) {
        Log.d("GlassWidgets", "GlassWidgetsService.onRefreshWidget(" + appWidgetId + ")");
        final List<GlassPanel> panels = SettingsStore.panelSettings.load(this, appWidgetId).getPanels();
        final List<GlassPanel> panelsToUpdate = new ArrayList<>();
        for (GlassPanel panel : panels) {
            if (panel.hasAutoRefresh(this, appWidgetId)) {
                panelsToUpdate.add(panel);
            }
        }
        if (!panelsToUpdate.isEmpty()) {
            updateWidget(appWidgetId, false, false);
        }
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        for (GlassPanel panel : panelsToUpdate) {
            if (panel instanceof GlassPanelRight && panel.hasScrollingItems()) {
                widgetManager.notifyAppWidgetViewDataChanged(appWidgetId, ((GlassPanelRight) panel).getListViewId());
            }
        }
    }

    /**
     * refreshWidget controls whether panels are asked to refresh after the views are pushed;
     * notifyChange controls whether every scrolling right-hand list is told its data changed. Any
     * exception from loading settings or drawing replaces the whole widget with the error layout,
     * so a failure shows as an error view.
     */
    private void updateWidget(int appWidgetId, boolean refreshWidget, boolean notifyChange) {
        Log.d("GlassWidgets", "GlassWidgetsService.onUpdateWidget(" + appWidgetId + "," + refreshWidget + "," + notifyChange + ")");

        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);

        try {
            // All three settings are loaded per widget id, so widgets never share layout, colours
            // or hot spots.
            final PanelConfig panelConfig = SettingsStore.panelSettings.load(this, appWidgetId);
            final WidgetStyle config = SettingsStore.colorSettings.load(this, appWidgetId);
            final HotSpotSettings hotSpotSettings = SettingsStore.hotSpotSettings.load(this, appWidgetId);

            final List<GlassPanel> panels = panelConfig.getPanels();
            final RemoteViews remoteViews;
            // No panels means the widget was never initialised or has been cleared, so the hint
            // layout offers the starter choices instead of panels.
            if (panels.isEmpty()) {
                remoteViews = createHintViews(appWidgetId, widgetManager, config);
            } else if (panelConfig.rows == 3) {
                remoteViews = createLargeViews(panelConfig, config);
            } else {
                remoteViews = createStandardViews(panelConfig, config);
            }

            // Hot spots are skipped on the hint layout because its own click handlers cover the
            // view.
            if (hotSpotSettings != null && !panels.isEmpty()) {
                applyHotSpots(remoteViews, appWidgetId, hotSpotSettings);
            }

            // Panels draw into the same RemoteViews after the layout, colours and hot spots are
            // set, so a panel's own settings on a shared view id win over the earlier ones.
            for (GlassPanel panel : panels) {
                panel.update(this, appWidgetId, config, remoteViews);
            }

            // The views are pushed before list notification: the collection adapters must already
            // be attached to the widget for notifyAppWidgetViewDataChanged to reach them.
            widgetManager.updateAppWidget(appWidgetId, remoteViews);

            if (notifyChange) {
                for (GlassPanel panel : panels) {
                    if (panel instanceof GlassPanelRight && panel.hasScrollingItems()) {
                        widgetManager.notifyAppWidgetViewDataChanged(appWidgetId, ((GlassPanelRight) panel).getListViewId());
                    }
                }
            }

            // Panel refresh runs last, after the current views are already on screen, so the
            // redraw does not wait on it.
            if (refreshWidget) {
                for (GlassPanel panel : panels) {
                    panel.refresh(this, appWidgetId);
                }
            }
        } catch (Exception e) {
            Log.e("GlassWidgets", "Error updating widget", e);
            final RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout_error);
            widgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Builds the three-row grid. For each row index 0 to 2, PanelConfig supplies visibility for
     * the row, its vertical divider and its left and right panels, keyed by the same column names
     * that initializeWidget stores. The two horizontal dividers between rows are coloured but
     * their visibility is left to the layout.
     */
    private RemoteViews createLargeViews(final PanelConfig panelConfig, WidgetStyle config) {
        final RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout_large);

        // Row indexes must match the order top, center, bottom used below.
        remoteViews.setViewVisibility(R.id.widget_top_row, panelConfig.getRowVisibility(0));
        remoteViews.setViewVisibility(R.id.widget_top_vertical_divider, panelConfig.getDividerVisibility(0));
        remoteViews.setViewVisibility(R.id.widget_top_left_panel, panelConfig.getPanelVisibility("top_panel_left"));
        remoteViews.setViewVisibility(R.id.widget_top_right_panel, panelConfig.getPanelVisibility("top_panel_right"));

        remoteViews.setViewVisibility(R.id.widget_center_row, panelConfig.getRowVisibility(1));
        remoteViews.setViewVisibility(R.id.widget_center_vertical_divider, panelConfig.getDividerVisibility(1));
        remoteViews.setViewVisibility(R.id.widget_center_left_panel, panelConfig.getPanelVisibility("center_panel_left"));
        remoteViews.setViewVisibility(R.id.widget_center_right_panel, panelConfig.getPanelVisibility("center_panel_right"));

        remoteViews.setViewVisibility(R.id.widget_bottom_row, panelConfig.getRowVisibility(2));
        remoteViews.setViewVisibility(R.id.widget_bottom_vertical_divider, panelConfig.getDividerVisibility(2));
        remoteViews.setViewVisibility(R.id.widget_bottom_left_panel, panelConfig.getPanelVisibility("bottom_panel_left"));
        remoteViews.setViewVisibility(R.id.widget_bottom_right_panel, panelConfig.getPanelVisibility("bottom_panel_right"));

        // Set colors
        remoteViews.setInt(R.id.widget_top_left_panel, "setBackgroundColor", config.backgroundColor);
        remoteViews.setInt(R.id.widget_top_vertical_divider, "setBackgroundColor", config.dividerColor);
        remoteViews.setInt(R.id.widget_top_right_panel, "setBackgroundColor", config.backgroundColor);
        remoteViews.setInt(R.id.widget_hotizontal_divider_1, "setBackgroundColor", config.dividerColor);
        remoteViews.setInt(R.id.widget_center_left_panel, "setBackgroundColor", config.backgroundColor);
        remoteViews.setInt(R.id.widget_center_vertical_divider, "setBackgroundColor", config.dividerColor);
        remoteViews.setInt(R.id.widget_center_right_panel, "setBackgroundColor", config.backgroundColor);
        remoteViews.setInt(R.id.widget_hotizontal_divider_2, "setBackgroundColor", config.dividerColor);
        remoteViews.setInt(R.id.widget_bottom_left_panel, "setBackgroundColor", config.backgroundColor);
        remoteViews.setInt(R.id.widget_bottom_vertical_divider, "setBackgroundColor", config.dividerColor);
        remoteViews.setInt(R.id.widget_bottom_right_panel, "setBackgroundColor", config.backgroundColor);
        return remoteViews;
    }

    /**
     * Builds the one-row layout. Only row 0 and the top_panel_left and top_panel_right keys
     * matter, so center and bottom settings are ignored here even if stored.
     */
    private RemoteViews createStandardViews(final PanelConfig panelConfig, WidgetStyle config) {
        final RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout);

        remoteViews.setViewVisibility(R.id.widget_top_vertical_divider, panelConfig.getDividerVisibility(0));
        remoteViews.setViewVisibility(R.id.widget_top_left_panel, panelConfig.getPanelVisibility("top_panel_left"));
        remoteViews.setViewVisibility(R.id.widget_top_right_panel, panelConfig.getPanelVisibility("top_panel_right"));

        // Set colors
        remoteViews.setInt(R.id.widget_top_vertical_divider, "setBackgroundColor", config.dividerColor);
        remoteViews.setInt(R.id.widget_top_left_panel, "setBackgroundColor", config.backgroundColor);
        remoteViews.setInt(R.id.widget_top_right_panel, "setBackgroundColor", config.backgroundColor);
        return remoteViews;
    }

    /**
     * Chooses between the large and the standard hint by the class name of the provider that owns
     * this widget id: only the large provider class gives the large hint, and a null provider or
     * class name gives the standard one.
     */
    private RemoteViews createHintViews(int appWidgetId, final AppWidgetManager widgetManager, WidgetStyle config) {
        final AppWidgetProviderInfo widgetInfo = widgetManager.getAppWidgetInfo(appWidgetId);
        boolean largeWidget = false;
        if (widgetInfo.provider != null) {
            final String className = widgetInfo.provider.getClassName();
            if (className != null && className.equals(GlassWidgetsLargeAppWidgetProvider.class.getName())) {
                largeWidget = true;
            }
        }

        final RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout_hint);
        if (largeWidget) {
            remoteViews.setViewVisibility(R.id.widget_hint_large, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_hint_clock, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_hint_calendar, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_hint_news, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_hint_settings, View.VISIBLE);

            Intent largeIntent = new Intent(this, GlassWidgetsService.class);
            largeIntent.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_INITIALIZE");
            // Produces a path of the form /large/false/<id>, matching the three-segment shape that
            // ACTION_INITIALIZE parses.
            largeIntent.setData(Uri.parse("glasswidgets:")
                    .buildUpon().appendPath("large").appendPath(Boolean.toString(false))
                    .appendPath("" + appWidgetId).build());

            Intent settingsIntent = new Intent(this, GlassWidgetsService.class);
            settingsIntent.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_INITIALIZE");
            // Same size segment as the large intent, but with true in the second segment, so the
            // widget is initialised and the settings screen opens.
            settingsIntent.setData(Uri.parse("glasswidgets:")
                    .buildUpon().appendPath("large").appendPath(Boolean.toString(true))
                    .appendPath("" + appWidgetId).build());

            // Both PendingIntents use the widget id as request code. They still stay separate
            // because their data URIs differ, and PendingIntent matching compares the data;
            // FLAG_UPDATE_CURRENT only refreshes extras of a matching one.
            PendingIntent largeIntentPendingIntent = PendingIntent.getService(this, appWidgetId, largeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent settingsIntentPendingIntent = PendingIntent.getService(this, appWidgetId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Set click handlers
            remoteViews.setOnClickPendingIntent(R.id.widget_hint_large, largeIntentPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_hint_settings, settingsIntentPendingIntent);
        } else {
            // The standard hint offers three starter layouts plus settings; the large option is
            // hidden because the one-row widget cannot show three rows.
            remoteViews.setViewVisibility(R.id.widget_hint_large, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_hint_clock, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_hint_calendar, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_hint_news, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_hint_settings, View.VISIBLE);

            Intent clockIntent = new Intent(this, GlassWidgetsService.class);
            clockIntent.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_INITIALIZE");
            clockIntent.setData(Uri.parse("glasswidgets:")
                    .buildUpon().appendPath("clock").appendPath(Boolean.toString(false))
                    .appendPath("" + appWidgetId).build());

            Intent calendarIntent = new Intent(this, GlassWidgetsService.class);
            calendarIntent.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_INITIALIZE");
            calendarIntent.setData(Uri.parse("glasswidgets:")
                    .buildUpon().appendPath("calendar").appendPath(Boolean.toString(false))
                    .appendPath("" + appWidgetId).build());

            Intent newsIntent = new Intent(this, GlassWidgetsService.class);
            newsIntent.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_INITIALIZE");
            newsIntent.setData(Uri.parse("glasswidgets:")
                    .buildUpon().appendPath("news").appendPath(Boolean.toString(false))
                    .appendPath("" + appWidgetId).build());

            Intent settingsIntent = new Intent(this, GlassWidgetsService.class);
            settingsIntent.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_INITIALIZE");
            // The settings choice on a small widget starts from the clock layout (weather and
            // clock) and then opens settings, since a layout must be saved before settings have
            // panels to configure.
            settingsIntent.setData(Uri.parse("glasswidgets:")
                    .buildUpon().appendPath("clock").appendPath(Boolean.toString(true))
                    .appendPath("" + appWidgetId).build());

            // Four PendingIntents share one request code but differ in data path (clock, calendar,
            // news, and clock with true), so each keeps its own target.
            PendingIntent clockPendingIntent = PendingIntent.getService(this, appWidgetId, clockIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent calendarPendingIntent = PendingIntent.getService(this, appWidgetId, calendarIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent newsPendingIntent = PendingIntent.getService(this, appWidgetId, newsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent settingsIntentPendingIntent = PendingIntent.getService(this, appWidgetId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Set click handlers
            remoteViews.setOnClickPendingIntent(R.id.widget_hint_clock, clockPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_hint_calendar, calendarPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_hint_news, newsPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_hint_settings, settingsIntentPendingIntent);
        }

        // Set colors
        remoteViews.setInt(R.id.widget_panel, "setBackgroundColor", config.backgroundColor);
        remoteViews.setTextColor(R.id.widget_hint_message, config.textColor);
        remoteViews.setTextColor(R.id.widget_hint_large, config.textColor);
        remoteViews.setTextColor(R.id.widget_hint_clock, config.textColor);
        remoteViews.setTextColor(R.id.widget_hint_calendar, config.textColor);
        remoteViews.setTextColor(R.id.widget_hint_news, config.textColor);
        remoteViews.setTextColor(R.id.widget_hint_settings, config.textColor);

        return remoteViews;
    }

    /**
     * Panels are notified first because the panel list is read from the settings that
     * deleteSettings removes next; the reverse order would leave no panels to notify.
     */
    private void deleteWidget(int appWidgetId) {
        final List<GlassPanel> panels = SettingsStore.panelSettings.load(this, appWidgetId).getPanels();
        for (GlassPanel panel : panels) {
            panel.onPanelDeleted(this, appWidgetId);
        }
        SettingsStore.deleteSettings(this, appWidgetId);
    }

    /**
     * Writes a starter layout for the chosen size, stores the default news sources, then queues a
     * refresh and either opens settings or queues a full update. Each size fills all six panel
     * columns, using explicit nulls for unused rows, so an older layout is overwritten rather than
     * partly kept. An empty or unknown size matches no case and saves an empty ContentValues.
     */
    private void initializeWidget(int appWidgetId, String widgetSize, boolean openSettings) {
        ContentValues values = new ContentValues();
        switch (widgetSize) {
            case "large":
                // The large layout is the only one with three rows, which makes updateWidget
                // choose the large grid.
                values.put("_id", appWidgetId);
                values.put("rows", 3);
                values.put("top_panel_left", WeatherPanel.class.getName());       // top
                values.put("top_panel_right", ClockPanel.class.getName());        // top
                values.put("center_panel_left", DatePanel.class.getName());    // center
                values.put("center_panel_right", CalendarPanel.class.getName());  // center
                values.put("bottom_panel_left", NewsLabelPanel.class.getName());  // bottom
                values.put("bottom_panel_right", NewsPanel.class.getName());      // bottom
                break;
            case "clock":
                values.put("_id", appWidgetId);
                values.put("rows", 1);
                values.put("top_panel_left", WeatherPanel.class.getName());       // top
                values.put("top_panel_right", ClockPanel.class.getName());        // top
                // The (String) cast picks the String overload of put, since a bare null would be
                // ambiguous between the put overloads.
                values.put("center_panel_left", (String) null);    // center
                values.put("center_panel_right", (String) null);  // center
                values.put("bottom_panel_left", (String) null);  // bottom
                values.put("bottom_panel_right", (String) null);      // bottom
                break;
            case "calendar":
                values.put("_id", appWidgetId);
                values.put("rows", 1);
                values.put("top_panel_left", DatePanel.class.getName());       // top
                values.put("top_panel_right", CalendarPanel.class.getName());        // top
                values.put("center_panel_left", (String) null);    // center
                values.put("center_panel_right", (String) null);  // center
                values.put("bottom_panel_left", (String) null);  // bottom
                values.put("bottom_panel_right", (String) null);      // bottom
                break;
            case "news":
                values.put("_id", appWidgetId);
                values.put("rows", 1);
                values.put("top_panel_left", NewsLabelPanel.class.getName());       // top
                values.put("top_panel_right", NewsPanel.class.getName());        // top
                values.put("center_panel_left", (String) null);    // center
                values.put("center_panel_right", (String) null);  // center
                values.put("bottom_panel_left", (String) null);  // bottom
                values.put("bottom_panel_right", (String) null);      // bottom
                break;
        }
        SettingsStore.panelSettings.save(this, appWidgetId, values);

        ContentValues newsValues = new ContentValues();
        // Every initialised widget gets the default news sources, even for layouts without a news
        // panel.
        newsValues.put("news_sources", NewsFeed.registry.getDefaultSources(this));
        NewsStore.NewsPanelSettingsDao.save(this, appWidgetId, newsValues);

        // This refresh goes back through the service queue. It redraws only if a panel has auto
        // refresh, and it runs after this method returns.
        Intent refreshIntent = new Intent(this, GlassWidgetsService.class);
        refreshIntent.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_REQUEST_REFRESH_WIDGET");
        refreshIntent.setData(WidgetIdIntents.createUri(appWidgetId));
        startService(refreshIntent);

        // With settings opened, no full update is queued here. Without it, a full update for just
        // this id is queued behind the refresh, drawing the new layout and asking its panels to
        // refresh.
        if (openSettings) {
            SettingsActivity.start(this, appWidgetId);
        } else {
            Intent initIntent = new Intent(this, GlassWidgetsService.class);
            initIntent.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_PROVIDER_UPDATE_WIDGETS");
            initIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
            startService(initIntent);
        }
    }

    /**
     * Each panel gets a chance to react before the settings screen starts for this widget.
     */
    private void openSettings(int appWidgetId) {
        Log.d("GlassWidgets", "onOpenSettings, appWidgetId: " + appWidgetId);
        for (GlassPanel panel : SettingsStore.panelSettings.load(this, appWidgetId).getPanels()) {
            panel.onOpenSettings(this, appWidgetId);
        }
        SettingsActivity.start(this, appWidgetId);
    }

    /**
     * Each of the four corners gets a click intent from HotSpotIntents for its stored setting.
     * When that returns null, the corner view is hidden, so an unset corner does not take clicks
     * away from the panel under it.
     */
    private void applyHotSpots(final RemoteViews remoteViews, final int appWidgetId, final HotSpotSettings hotSpotSettings) {
        PendingIntent pendingIntentUpperLeft = HotSpotIntents.createPendingIntent(this, appWidgetId, hotSpotSettings.upperLeft);
        remoteViews.setOnClickPendingIntent(R.id.widget_hot_spot_upper_left, pendingIntentUpperLeft);
        remoteViews.setViewVisibility(R.id.widget_hot_spot_upper_left, pendingIntentUpperLeft == null ? View.GONE : View.VISIBLE);

        PendingIntent pendingIntentUpperRight = HotSpotIntents.createPendingIntent(this, appWidgetId, hotSpotSettings.upperRight);
        remoteViews.setOnClickPendingIntent(R.id.widget_hot_spot_upper_right, pendingIntentUpperRight);
        remoteViews.setViewVisibility(R.id.widget_hot_spot_upper_right, pendingIntentUpperRight == null ? View.GONE : View.VISIBLE);

        PendingIntent pendingIntentLowerLeft = HotSpotIntents.createPendingIntent(this, appWidgetId, hotSpotSettings.lowerLeft);
        remoteViews.setOnClickPendingIntent(R.id.widget_hot_spot_lower_left, pendingIntentLowerLeft);
        remoteViews.setViewVisibility(R.id.widget_hot_spot_lower_left, pendingIntentLowerLeft == null ? View.GONE : View.VISIBLE);

        PendingIntent pendingIntentLowerRight = HotSpotIntents.createPendingIntent(this, appWidgetId, hotSpotSettings.lowerRight);
        remoteViews.setOnClickPendingIntent(R.id.widget_hot_spot_lower_right, pendingIntentLowerRight);
        remoteViews.setViewVisibility(R.id.widget_hot_spot_lower_right, pendingIntentLowerRight == null ? View.GONE : View.VISIBLE);
    }
}
