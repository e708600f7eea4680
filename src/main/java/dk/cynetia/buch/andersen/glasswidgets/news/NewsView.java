/*
 * Builds the whole remote view of one news widget from its saved preferences and cached items and
 * pushes it to AppWidgetManager. updateWidget creates the layout and intent factory and hands them
 * to updateViews. updateViews fills the left panel with a hint, the feed label or nothing, and the
 * right panel with a hint, the current news item or nothing. It connects the clickable views to
 * pending intents for NewsService and sets colors and toolbar icons. NewsService calls
 * updateWidget after each change of state, and isRefreshingNews only affects the refresh icon.
 */
package dk.cynetia.buch.andersen.glasswidgets.news;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.IntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsItem;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.LeftHintPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.NewsItemPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.NewsLabelPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.RightHintPanelBuilder;

public class NewsView {
    private NewsView() {
        //will never be used
    }
    
    /**
     * This method updates the views of a specific widget.
     * Note: this method can cause a lot of cache read operations, which can be costly.
     */
    public static void updateWidget(Context context, boolean isRefreshingNews, int appWidgetId) {

    	//get preferences
    	SharedPreferences preferences = context.getSharedPreferences(NewsConfigureActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        //prepare main widget
        IntentFactory intentFactory = new IntentFactory(context, appWidgetId, NewsConfigureActivity.SHARED_PREFERENCES_NAME, NewsService.class);
        // A new RemoteViews is built on each call, and updateAppWidget replaces the widget's whole
        // view with it, so updateViews must set panels, colors and icons every time.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.glass_widget);
        updateViews(context, preferences, intentFactory, views, isRefreshingNews, appWidgetId);

        //update widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    
    /**
     * This method updates the views of a specific widget.
     * Note: this method can cause a lot of cache read operations, which can be costly.
     */
    public static void updateViews(Context context, SharedPreferences preferences, IntentFactory intentFactory, RemoteViews views, boolean isRefreshingNews, int appWidgetId) {
        //prepare views and icon resources
        int configureIconResId = 0;
        int refreshIconResId = 0;

        //get widget values
        String leftPanelContent = preferences.getString("left_panel_content_key" + appWidgetId, "hint");
        String rightPanelContent = preferences.getString("right_panel_content_key" + appWidgetId, "hint");
        String details = preferences.getString("details_key" + appWidgetId, "headlines_and_content");
        int backgroundColor = preferences.getInt("background_color_key" + appWidgetId, context.getResources().getColor(R.color.default_background_color));
        int textColor = preferences.getInt("text_color_key" + appWidgetId, context.getResources().getColor(R.color.default_text_color));

        //create intents
        PendingIntent configureIntent = intentFactory.createPendingIntent("com.example.glasswidgets.open.preferences");
        PendingIntent refreshIntent = intentFactory.createPendingIntent(NewsService.ACTION_REFRESH_NEWS_USER);
        // Tapping either hint panel sends the init action, which hides the hints and starts the
        // first refresh.
        PendingIntent hideHintIntent = intentFactory.createPendingIntent(NewsService.ACTION_INIT_NEWS);
        PendingIntent scrollBackIntent = intentFactory.createPendingIntent(NewsService.ACTION_SCROLL_BACK_NEWS);
        PendingIntent scrollForwardIntent = intentFactory.createPendingIntent(NewsService.ACTION_SCROLL_FORWARD_NEWS);

        //show the refresh icon while news are being refreshed
        if (isRefreshingNews) {
            refreshIconResId = R.drawable.ic_menu_refresh;
        }

        //compensate if both panels are hidden
        if (leftPanelContent.equals("hide") && rightPanelContent.equals("hide")) {
            leftPanelContent = "hint";
            rightPanelContent = "hint";
        }
        
        //view links can be assigned immediately
        views.setOnClickPendingIntent(R.id.widget_button_configure, configureIntent);
        views.setOnClickPendingIntent(R.id.widget_button_refresh, refreshIntent);

        //setup left panel
        if (leftPanelContent.equals("hint")) {
            LeftHintPanelBuilder builder = new LeftHintPanelBuilder(context);
            builder.setTextColor(textColor);
            builder.setPendingIntent(hideHintIntent);
            builder.setHint(context.getText(R.string.news_hint_left_panel));
            builder.buildViews(views, R.id.widget_left_panel);
            
            configureIconResId = R.drawable.configure;
            refreshIconResId = R.drawable.ic_menu_refresh;
            
        } else if (leftPanelContent.equals("label")) {
            // Tapping the label opens the item at the current scroll position, through
            // ACTION_OPEN_NEWS.
            String newsFeedLabel = NewsConfigureActivity.getNewsFeedLabel(context, preferences, appWidgetId);
            PendingIntent openIntent = intentFactory.createPendingIntent(NewsService.ACTION_OPEN_NEWS);

            NewsLabelPanelBuilder builder = new NewsLabelPanelBuilder(context);
            builder.setTextColor(textColor);
            builder.setPendingIntent(openIntent);
            builder.setLabelText(newsFeedLabel);
            builder.buildViews(views, R.id.widget_left_panel);
        } else {
            // Any value other than "hint" or "label", including "hide", hides the left panel.
            views.setViewVisibility(R.id.widget_left_panel, View.GONE);
        }

        //setup right panel
        if(rightPanelContent.equals("hint")) {
            RightHintPanelBuilder builder = new RightHintPanelBuilder(context);
            builder.setTextColor(textColor);
            builder.setPendingIntent(hideHintIntent);
            builder.setHint(context.getText(R.string.news_hint_right_panel));
            builder.buildViews(views, R.id.widget_right_panel);

            configureIconResId = R.drawable.configure;
            refreshIconResId = R.drawable.ic_menu_refresh;
            
        } else if (rightPanelContent.equals("news_items")) {
            // Three cache reads per redraw. This is the costly part noted above, and it runs on
            // every scroll and refresh. Position slot 1 is the one NewsService writes.
            int cacheSize = CacheFacade.countNewsItems(context, appWidgetId);
            int scrollPosition = CacheFacade.getPosition(context, appWidgetId, 1);
            NewsItem article = CacheFacade.getNewsItem(context, appWidgetId, scrollPosition);
            
            NewsItemPanelBuilder builder = new NewsItemPanelBuilder(context);
            builder.setTextColor(textColor);
            builder.setScrollPendingIntents(scrollBackIntent, scrollForwardIntent);
            builder.setDetailLevel(details);
            builder.setNewsItem(scrollPosition, cacheSize, article);
            builder.buildViews(views, R.id.widget_right_panel);
            
        } else {
            views.setViewVisibility(R.id.widget_right_panel, View.GONE);
        }

        //set lazily configured values
        views.setInt(R.id.widget_left_panel, "setBackgroundColor", backgroundColor);
        views.setInt(R.id.widget_right_panel, "setBackgroundColor", backgroundColor);
        // The icons are set last, after both panel branches have had a chance to change their ids.
        views.setImageViewResource(R.id.widget_button_configure, configureIconResId);
        views.setImageViewResource(R.id.widget_button_refresh, refreshIconResId);
    }
}
