/*
 * Runs every news-widget action as a queued intent on the IntentService worker thread.
 * onHandleIntent reads the intent's action and hands the widget id or ids to one handler. The
 * handlers update the per-widget cache through CacheFacade, set or cancel repeating alarms, fetch
 * items through NewsAPI, and redraw through NewsView.updateWidget. The static lastActionTimestamp
 * is shared by all handlers: update, refresh and user scroll set it, and auto-scroll reads it to
 * hold off for 30 seconds. Initialization queues a user refresh back into the service, and a user
 * scroll on an empty cache queues a background refresh.
 */
package dk.cynetia.buch.andersen.glasswidgets.news;

import android.app.AlarmManager;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.AlarmUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.IntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsAPI;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsItem;

import java.util.List;

public class NewsService extends IntentService {
    /**
     * Milliseconds from SystemClock.elapsedRealtime. It is static, so it outlives each service
     * instance for as long as the process lives. It starts at 0, so the first auto-scroll in a new
     * process runs unless the device booted less than 30 seconds before.
     */
    private static long lastActionTimestamp;

    /**
     * Each action string is matched with equals in onHandleIntent. NewsView sends the refresh,
     * scroll, open and init actions as pending intents, and registerAlarms sends the refresh and
     * auto-scroll actions from alarms.
     */
    public static final String ACTION_INIT_NEWS = "example.glasswidgets.appwidget.news.init";
    public static final String ACTION_UPDATE_NEWS = "example.glasswidgets.appwidget.news.update";
    public static final String ACTION_REMOVE_NEWS = "example.glasswidgets.appwidget.news.remove";
    public static final String ACTION_REFRESH_NEWS_USER = "com.example.appwidget.news.refresh.user";
    public static final String ACTION_REFRESH_NEWS_BACKGROUND = "com.example.appwidget.news.refresh.background";
    public static final String ACTION_OPEN_NEWS = "com.example.appwidget.news.open";
    public static final String ACTION_SCROLL_FORWARD_NEWS = "com.example.appwidget.news.scroll.forward";
    public static final String ACTION_SCROLL_BACK_NEWS = "com.example.appwidget.news.scroll.back";
    public static final String ACTION_AUTO_SCROLL_NEWS = "com.example.appwidget.news.scroll.auto";

    /**
     * The platform creates services through a public no-argument constructor, and IntentService
     * needs a name for its worker thread.
     */
    public NewsService() {
        super(NewsService.class.getName());
    }

    /**
     * Puts the ids under EXTRA_APPWIDGET_IDS, the array extra that only the update and remove
     * branches read.
     */
    public static void startNewsService(Context context, String action, int[] appWidgetIds){
        Intent intent = new Intent(context, NewsService.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(intent);
    }

    /**
     * Puts one id under EXTRA_APPWIDGET_ID, which every other branch reads. The service uses this
     * overload to queue more work for itself.
     */
    public static void startNewsService(Context context, String action, int appWidgetId){
        Intent intent = new Intent(context, NewsService.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        context.startService(intent);
    }

    @Override public void onHandleIntent(Intent intent) {
        //do nothing if intent is empty
        if (intent == null) {
            Log.w("GlassWidgets", "NewsService started with empty intent");
            return;
        }

        //interpret action
        String action = intent.getAction();
        if (action == null) {
            Log.w("GlassWidgets", "NewsService started with empty action");
            return;
        }

    	//get preferences
    	SharedPreferences preferences = getSharedPreferences(NewsConfigureActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        //initialize widget
        if (action.equals(ACTION_INIT_NEWS)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            onInitializeNews(preferences, appWidgetId);
        }

        //update widget
        if (action.equals(ACTION_UPDATE_NEWS)) {
            // The update and remove actions carry an id array, as the array overload of
            // startNewsService sends it.
            for(int appWidgetId : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                onUpdateNews(preferences, appWidgetId);
            }
        }
        //remove widget
        else if (action.equals(ACTION_REMOVE_NEWS)) {
            for(int appWidgetId : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                onRemoveNews(appWidgetId);
            }
        }
        //user initiated refresh
        else if (action.equals(ACTION_REFRESH_NEWS_USER)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                NewsConfigureActivity.resetLockedPreferences(this, appWidgetId);
                // Passing true makes the cache get overwritten and the position reset even when
                // the fetch returns null.
                onRefreshNews(preferences, true, appWidgetId);
            }
        }
        //background refresh (scheduled or autoupdate on scroll)
        else if (action.equals(ACTION_REFRESH_NEWS_BACKGROUND)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                NewsConfigureActivity.resetLockedPreferences(this, appWidgetId);
                // Passing false lets a failed fetch leave the cached items and position as they
                // were.
                onRefreshNews(preferences, false, appWidgetId);
            }
        }
        //widget taped
        else if (action.equals(ACTION_OPEN_NEWS)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                onOpenNewsInBrowser(appWidgetId);
            }
        }
        //manual scroll
        else if (action.equals(ACTION_SCROLL_FORWARD_NEWS) ||
                 action.equals(ACTION_SCROLL_BACK_NEWS)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Forward and back share one handler. scrollNews picks the direction from the
                // action passed along here.
                onUserScrollNews(appWidgetId, action);
            }
        }
        //auto scroll
        else if (action.equals(ACTION_AUTO_SCROLL_NEWS)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                onAutoScrollNews(appWidgetId, action);
            }
        }
        //configure widget
        else if (action.equals("com.example.glasswidgets.open.preferences")) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            onOpenPreferences(appWidgetId);
        }
    }

    /**
     * Reached when a hint panel is tapped, because NewsView wires the hint panels to
     * ACTION_INIT_NEWS. It hides the hints, sets the alarms that the new preferences need,
     * redraws, and then queues the first refresh.
     */
    private void onInitializeNews(SharedPreferences preferences, int appWidgetId) {
        Log.i("GlassWidgets", "INITIALIZE NEWS [" + appWidgetId + "]");
        if(NewsConfigureActivity.isShowingHintPanels(preferences, appWidgetId)) {
            NewsConfigureActivity.hideHintPanels(preferences, appWidgetId);
        }
        registerAlarms(preferences, appWidgetId);
        NewsView.updateWidget(this, false, appWidgetId);

        // Stamping here holds back auto-scroll alarms for 30 seconds after initialization.
        lastActionTimestamp = SystemClock.elapsedRealtime();

        // Queued rather than called directly, so the refresh runs after this intent finishes and
        // goes through the user-refresh branch, including resetLockedPreferences.
        startNewsService(this, NewsService.ACTION_REFRESH_NEWS_USER, appWidgetId);
    }

    /**
     * Sets the alarms again from the current preferences and redraws without the refresh
     * indicator. It does not fetch.
     */
    private void onUpdateNews(SharedPreferences preferences, int appWidgetId) {
        Log.i("GlassWidgets", "UPDATE NEWS [" + appWidgetId + "]");
        registerAlarms(preferences, appWidgetId);
        NewsView.updateWidget(this, false, appWidgetId);

        lastActionTimestamp = SystemClock.elapsedRealtime();
    }

    private void onRemoveNews(int appWidgetId) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        CacheFacade.clearCache(this, appWidgetId);
        NewsConfigureActivity.clearPreferences(this, appWidgetId);
        // The factory is built with the same arguments as in registerAlarms, and the two intents
        // use the same actions, so the cancels target the alarms set there.
        IntentFactory intentFactory = new IntentFactory(this, appWidgetId, NewsConfigureActivity.SHARED_PREFERENCES_NAME, NewsService.class);
        Intent updateIntent = intentFactory.createIntent(ACTION_REFRESH_NEWS_BACKGROUND);
        Intent scrollIntent = intentFactory.createIntent(ACTION_AUTO_SCROLL_NEWS);

        AlarmUtility.cancelAlarm(this, alarmManager, updateIntent, appWidgetId);
        AlarmUtility.cancelAlarm(this, alarmManager, scrollIntent, appWidgetId);
    }

    /**
     * Draws the refreshing state first, then fetches on this worker thread, then caches and
     * redraws. For example, a background refresh whose fetch returns null skips the cache block
     * and redraws the old items at their old position. A user refresh that returns null resets the
     * position to 0 and passes null to cacheNewsItems.
     */
    private void onRefreshNews(SharedPreferences preferences, boolean isInitiatedByUser, int appWidgetId) {
        Log.i("GlassWidgets", "REFRESH NEWS [" + appWidgetId + "]");

        //show refreshing item
        NewsView.updateWidget(this, true, appWidgetId);

        //get configuration
        String newsFeedDefinition = NewsConfigureActivity.getNewsFeedDefinition(this, preferences, appWidgetId);
        NewsFeed newsFeed = new NewsFeed(newsFeedDefinition);

        //fetch data from online source
        List<NewsItem> items = NewsAPI.getInstance().fetchNewsItems(newsFeed.url);

        //reset scroll position and prepare to save online data to cache
        //note: if this is a background refresh and no news items were received,
        //the existing cache will remain intact
        if(isInitiatedByUser || items != null) {
            // Slot 1 holds the scroll position that scrollNews and NewsView read. Resetting it to
            // 0 shows the first item of the new list.
            CacheFacade.cachePosition(this, appWidgetId, 1, 0);
            CacheFacade.cacheNewsItems(this, appWidgetId, items);
        }

        //refresh widget
        NewsView.updateWidget(this, false, appWidgetId);
        lastActionTimestamp = SystemClock.elapsedRealtime();
    }

    /**
     * Reached from the label panel, whose pending intent is ACTION_OPEN_NEWS. It opens whichever
     * item sits at the cached scroll position.
     */
    private void onOpenNewsInBrowser(int appWidgetId) {
        Log.i("GlassWidgets", "OPEN NEWS IN BROSER [" + appWidgetId + "]");

        //lookup article from cache
        int scrollIndex = CacheFacade.getPosition(this, appWidgetId, 1);
        NewsItem activeNewsItem = CacheFacade.getNewsItem(this, appWidgetId, scrollIndex);

        //open in browser
        NewsAPI.getInstance().openBrowser(this, activeNewsItem);
    }

    /**
     * Driven by the repeating auto-scroll alarm. This method does not set lastActionTimestamp
     * itself, so one auto-scroll never delays the next. Example: the last action was at 100000 ms.
     * At 120000 the gap is 20000, so the scroll is skipped. At 131000 the gap is 31000, so it
     * scrolls.
     */
    private void onAutoScrollNews(int appWidgetId, String action) {
        Log.i("GlassWidgets", "AUTO SCROLL NEWS [" + appWidgetId + "]");
        long now = SystemClock.elapsedRealtime();

        //do not autoscroll, if the last scroll, update or refresh happened less than 30 seconds ago
        if(now - lastActionTimestamp < 30000) {
            Log.i("GlassWidgets", "SCROLL NEWS SKIPPED (user just scrolled) [" + appWidgetId + "]");
        } else {
            scrollNews(appWidgetId, action);
        }
    }

    /**
     * With no cached items it queues a background refresh instead of scrolling and leaves the
     * timestamp alone. Otherwise it stamps first, so auto-scroll pauses for 30 seconds after the
     * user scrolls.
     */
    private void onUserScrollNews(int appWidgetId, String action) {
        Log.i("GlassWidgets", "USER SCROLL NEWS [" + appWidgetId + "]");

        //start refreshing, if widget is empty
        int newsCount = CacheFacade.countNewsItems(this, appWidgetId);
        if(newsCount == 0) {
            startNewsService(this, ACTION_REFRESH_NEWS_BACKGROUND, appWidgetId);
        //scroll, if widget is already filled with data
        } else {
            lastActionTimestamp = SystemClock.elapsedRealtime();
            scrollNews(appWidgetId, action);
        }
    }

    /**
     * Moves the cached position one step with wrap-around. Example with 5 items: going back from 0
     * gives -1, plus 5 is 4. Going forward from 4 gives 5, which is above the last index 4, so it
     * becomes 0. An action outside the three listed leaves scrollAmount at 0 and saves the
     * position again as it is.
     */
    private void scrollNews(int appWidgetId, String action){
        //determine scroll direction
        int scrollAmount = 0;
        // Counted again here because auto-scroll reaches this method without the empty check in
        // onUserScrollNews.
        int newsCount = CacheFacade.countNewsItems(this, appWidgetId);
        if(newsCount == 0) {
            Log.i("GlassWidgets", "SCROLL NEWS ABORTED - WIDGET IS EMPTY [" + appWidgetId + "]");
            return;
        } else if (action.equals(ACTION_AUTO_SCROLL_NEWS)) {
            scrollAmount = +1;
        } else if (action.equals(ACTION_SCROLL_FORWARD_NEWS)) {
            scrollAmount = +1;
        } else if (action.equals(ACTION_SCROLL_BACK_NEWS)) {
            scrollAmount = -1;
        }

        //enforce that scrolling is only possible within available items
        int scrollIndex = CacheFacade.getPosition(this, appWidgetId, 1);
        scrollIndex += scrollAmount;
        if (scrollIndex < 0) { scrollIndex += newsCount; }  //scroll back from 0 to last-1
        // Any index above the last one goes to 0, so a stored position beyond a shrunken list also
        // lands on 0.
        if (scrollIndex > newsCount - 1) { scrollIndex = 0; } //scroll forth from last-1 to 0

        //save new position to cache and refresh widget
        CacheFacade.cachePosition(this, appWidgetId, 1, scrollIndex);
        NewsView.updateWidget(this, false, appWidgetId);
    }

    private void onOpenPreferences(int appWidgetId) {
        Log.i("GlassWidgets", "NEWS OPEN PREFERENCES [" + appWidgetId + "]");

        //open ConfigureActivity
        Intent activityIntent = new Intent(this, NewsConfigureActivity.class);
        // NEW_TASK is needed to start an activity from a Service context. CLEAR_TOP clears
        // activities above an existing instance of the activity in its task.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        this.startActivity(activityIntent);
    }

    /**
     * Only a right panel showing "news_items" needs periodic refresh and auto-scroll, so any other
     * content cancels both alarms. The default "hint" means a widget with no saved choice gets no
     * alarms. The interval strings go to AlarmUtility unparsed.
     */
    private void registerAlarms(SharedPreferences preferences, int appWidgetId) {
        IntentFactory intentFactory = new IntentFactory(this, appWidgetId, NewsConfigureActivity.SHARED_PREFERENCES_NAME, NewsService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        String rightPanelContent = preferences.getString("right_panel_content_key" + appWidgetId, "hint");
        String refreshInterval = preferences.getString("refresh_interval_key" + appWidgetId, "1h");
        String scrollInterval = preferences.getString("auto_scroll_interval_key" + appWidgetId, "1m");
        Intent updateIntent = intentFactory.createIntent(ACTION_REFRESH_NEWS_BACKGROUND);
        Intent scrollIntent = intentFactory.createIntent(ACTION_AUTO_SCROLL_NEWS);

        if (rightPanelContent.equals("news_items")) {
            AlarmUtility.setRepeatingAlarm(this, alarmManager, refreshInterval, updateIntent, appWidgetId);
            AlarmUtility.setRepeatingAlarm(this, alarmManager, scrollInterval, scrollIntent, appWidgetId);
        } else {
            AlarmUtility.cancelAlarm(this, alarmManager, updateIntent, appWidgetId);
            AlarmUtility.cancelAlarm(this, alarmManager, scrollIntent, appWidgetId);
        }
    }
}
