/*
 * Runs the news panel's background jobs on the IntentService worker thread, choosing a refresh or
 * an auto-scroll from the intent action. A refresh loads the widget's news settings and reads each
 * configured feed into one list, adding an error item for each feed that throws. It stores that
 * list when the user asked or at least one feed succeeded, then resets the scroll position to 0
 * and tells the host that the list data changed. An auto-scroll moves the stored position down one
 * item, wrapping to the top after the last, and applies the same relative scroll to each panel
 * slot that holds a NewsPanel.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.news;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.GlassPanel;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.feed.FeedReader;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsItem;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.provider.NewsPanelSettings;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.provider.NewsStore;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.PanelConfig;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.SettingsStore;
import dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewsPanelService extends IntentService {
    /**
     * NewsPanel builds its service intents with these two constants, and onHandleIntent dispatches
     * on them.
     */
    public static final String ACTION_REFRESH_NEWS
            = "dk.example.glasswidgets.panels.news.ACTION_REFRESH_NEWS";
    public static final String ACTION_AUTO_SCROLL
            = "dk.example.glasswidgets.panels.news.ACTION_AUTO_SCROLL";

    public NewsPanelService() {
        super(NewsPanelService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // A switch on a String throws NullPointerException for a null action, so each intent sent
        // here needs an action.
        switch (action) {
            case ACTION_REFRESH_NEWS:
                Log.i("Statistics/News", "ACTION_REFRESH_NEWS");
                handleRefreshNews(intent);
                break;
            case ACTION_AUTO_SCROLL:
                handleAutoScroll(intent);
                break;
            default:
                Log.e("GlassWidgets", "NewsPanelService.onHandleIntent - unknown action: " + action);
                break;
        }
    }

    private void handleRefreshNews(Intent refresh) {
        // The id and flag are decoded by WidgetIdIntents from an intent that NewsPanel built with
        // createRefreshUri.
        int appWidgetId = WidgetIdIntents.getAppWidgetId(refresh);
        boolean userInitiatedAction = WidgetIdIntents.isUserInitiated(refresh);
        Log.d("GlassWidgets", "NewsPanelService.onRefreshNews - appWidgetId=" + appWidgetId);
        Log.d("GlassWidgets", "NewsPanelService.onRefreshNews - userInitiatedAction=" + userInitiatedAction);

        //load panel settings
        NewsPanelSettings settings = NewsStore.NewsPanelSettingsDao.load(this, appWidgetId, true);

        // Only the quarter-hour interval (value 4) skips the night. From hour 0 through 5 an
        // automatic refresh returns without fetching or storing anything; the user's still runs.
        if (settings.refreshInterval == 4 && !userInitiatedAction) //skip auto refresh in the range 00-05 [24 hour clock]
        {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (hour >= 0 && hour < 6) {
                Log.d("GlassWidgets", "Skipping night time refresh of news");
                return;
            }
        }

        List<NewsItem> fetchedItems = new ArrayList<>();
        // A feed counts as a success when it reads without throwing, even if it returned no items.
        // An exception outside readFeed ends the loop but keeps the items already collected.
        boolean anySucceeded = false;
        try {
            //read each feed, aggregating the results
            for (NewsFeed feed : settings.feeds) {
                boolean succeeded = readFeed(feed, fetchedItems);
                anySucceeded = anySucceeded || succeeded;
            }
        } catch (Exception e) {
            Log.e("GlassWidgets", "Unable to refresh news", e);
        }

        Log.d("GlassWidgets", "fetched news items, result : " + anySucceeded);
        Log.d("GlassWidgets", "fetched news items: " + fetchedItems.size());
        // An automatic refresh in which every feed failed leaves the store and widget untouched. A
        // user refresh stores the list even if it holds only error items.
        if (userInitiatedAction || anySucceeded) { //refresh the widget if user-initiated or at least one feed succeeded
            //store fetched items
            int inserted = NewsStore.NewsFeedDao.insert(this, appWidgetId, toContentValues(fetchedItems, appWidgetId));

            Log.d("GlassWidgets", "inserted items: " + inserted);

            PanelConfig panelConfig = SettingsStore.panelSettings.load(this, appWidgetId);

            //update the widget
            updateWidget(panelConfig, appWidgetId);
            // The lists are told to reload only after the insert, so the reload happens once the
            // new items are stored.
            notifyDataChanged(panelConfig, appWidgetId);
        }
    }

    private void updateWidget(PanelConfig panelConfig, int appWidgetId) {
        //update the current position
        //(resets the current position to 0 in case of changes from previous or additional news items)
        NewsStore.ScrollPositionDao.setPosition(this, appWidgetId, 0);

        RemoteViews remoteViews;
        // Three rows selects the large layout and any other row count the normal one; the partial
        // update is built on that layout so the list ids used below resolve.
        if (panelConfig.rows == 3) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout_large);
        } else {
            remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout);
        }

        //reset scroll position for this widget
        if (panelConfig.topRightPanel != null && panelConfig.topRightPanel.equals(NewsPanel.class.getName())) {
            remoteViews.setScrollPosition(R.id.widget_top_right_list, 0);
        }
        if (panelConfig.centerRightPanel != null && panelConfig.centerRightPanel.equals(NewsPanel.class.getName())) {
            remoteViews.setScrollPosition(R.id.widget_center_right_list, 0);
        }
        if (panelConfig.bottomRightPanel != null && panelConfig.bottomRightPanel.equals(NewsPanel.class.getName())) {
            remoteViews.setScrollPosition(R.id.widget_bottom_right_list, 0);
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // A partial update applies only these scroll actions to the existing widget and leaves the
        // rest of its views as they are.
        manager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    private boolean readFeed(NewsFeed newsFeed, List<NewsItem> accumulatedItems) {
        boolean result;

        try {
            // A null result counts as a success with no items; only an exception marks the feed as
            // failed.
            List<NewsItem> newsItems = FeedReader.read(newsFeed.url);
            if (newsItems != null) {
                for (NewsItem newsItem : newsItems) {
                    newsItem.feed = newsFeed.label;
                    accumulatedItems.add(newsItem);
                }
            }
            result = true;
        } catch (Exception e) {
            Log.e("GlassWidgets", "Unable to read feed: " + newsFeed.url + ", " + e.getMessage(), e);
            // On failure an error item carrying the feed's label and URL is still added, with a
            // null link, so the list shows which feed failed.
            result = false;

            //flag that fetching failed for this feed
            accumulatedItems.add(new NewsItem(
                    newsFeed.label,
                    getString(R.string.fragment_panel_news_error_item_title),
                    getString(R.string.fragment_panel_news_error_item_content, newsFeed.url),
                    null));
        }

        return result;
    }

    private ContentValues[] toContentValues(List<NewsItem> newsItems, int appWidgetId) {
        // Builds one row per item in list order, each tagged with the widget id and keeping the
        // feed label set in readFeed.
        ContentValues[] values = new ContentValues[newsItems.size()];
        for (int i = 0; i < newsItems.size(); i++) {
            NewsItem newsItem = newsItems.get(i);

            ContentValues value = new ContentValues();
            value.put("appwidgetid", appWidgetId);
            value.put("feed", newsItem.feed);
            value.put("title", newsItem.title);
            value.put("content", newsItem.content);
            value.put("link", newsItem.link);

            values[i] = value;
        }

        return values;
    }

    private void handleAutoScroll(Intent autoScroll) {
        boolean scrolling = false;

        int appWidgetId = WidgetIdIntents.getAppWidgetId(autoScroll);

        // The checks run in order, first that the device is awake and then the item count, and the
        // position changes only after both pass. An aborted call therefore leaves both the stored
        // position and the widget untouched.
        Log.d("GlassWidgets", "NewsPanelService.onAutoScroll - appWidgetId=" + appWidgetId);

        //abort unless the device is awake
        if (!isDeviceAwake()) {
            Log.d("GlassWidgets", "Aborting auto scroll - device is not awake");
            return;
        }

        //abort if there is no news
        int numberOfNewsItems = NewsStore.NewsFeedDao.count(this, appWidgetId);
        if (numberOfNewsItems == 0) {
            Log.d("GlassWidgets", "Aborting auto scroll - no news items");
            return;
        }

        //update the current position
        int scrollAmount;
        int position = NewsStore.ScrollPositionDao.getPosition(this, appWidgetId);
        // Position is the item at the top of the list. With 3 items it goes 1, 2; at 2, the last
        // item, the next call scrolls back by 2 and stores 0.
        if (position >= numberOfNewsItems - 1) { //scroll back to the top once at the last item
            // With one item, position 0 is already at the last index, so the scroll amount is 0
            // and the position stays 0.
            scrollAmount = -position;
            position = 0;
        } else {
            scrollAmount = 1;
            ++position;
        }
        // The new position is stored before the widget is updated, and it is stored even when no
        // slot holds a NewsPanel.
        NewsStore.ScrollPositionDao.setPosition(this, appWidgetId, position);

        //initiate the scrolling
        PanelConfig panelConfig = SettingsStore.panelSettings.load(this, appWidgetId);

        RemoteViews remoteViews;
        if (panelConfig.rows == 3) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout_large);
        } else {
            remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout);
        }

        //scroll each list
        if (panelConfig.topRightPanel != null && panelConfig.topRightPanel.equals(NewsPanel.class.getName())) {
            // Every news list gets the same relative amount, so all of them on a widget stay in
            // step with the one stored position.
            remoteViews.setRelativeScrollPosition(R.id.widget_top_right_list, scrollAmount);
            scrolling = true;
        }
        if (panelConfig.centerRightPanel != null && panelConfig.centerRightPanel.equals(NewsPanel.class.getName())) {
            remoteViews.setRelativeScrollPosition(R.id.widget_center_right_list, scrollAmount);
            scrolling = true;
        }
        if (panelConfig.bottomRightPanel != null && panelConfig.bottomRightPanel.equals(NewsPanel.class.getName())) {
            remoteViews.setRelativeScrollPosition(R.id.widget_bottom_right_list, scrollAmount);
            scrolling = true;
        }

        //update the widget once it has been setup
        try {
            // The update is sent only when at least one slot held a NewsPanel; a
            // NullPointerException raised during the update is logged and not rethrown.
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            if (manager != null) {
                if (scrolling) {
                    manager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
                }
            }
        } catch (NullPointerException e) {
            Log.e("GlassWidgets", "NullPointerException when auto-scrolling, appWidgetsId=" + appWidgetId, e);
        }
    }

    /**
     * Before KITKAT_WATCH this checks whether the screen is on, and from then on whether the
     * device is interactive. A missing PowerManager counts as awake, so scrolling goes ahead.
     */
    private boolean isDeviceAwake() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager == null) {
            return true; //can't tell - lets assume the device is awake
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            //noinspection deprecation
            return powerManager.isScreenOn();
        } else {
            return powerManager.isInteractive();
        }
    }

    private void notifyDataChanged(PanelConfig panelConfig, int appWidgetId) {
        // A null config skips notifying. Each NewsPanel found is cast only after an instanceof
        // check, and its list view id is notified so the host reloads that list.
        if (panelConfig != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

            List<GlassPanel> glassPanels = panelConfig.getPanels(NewsPanel.class.getName());
            for (GlassPanel glassPanel : glassPanels) {
                if (glassPanel instanceof NewsPanel) {
                    NewsPanel newsPanel = (NewsPanel) glassPanel;
                    int viewId = newsPanel.getListViewId();
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, viewId);
                }
            }
        }
    }
}
