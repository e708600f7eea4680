/*
 * Shows a text label for the news feeds configured on a widget as a left panel. It loads the news
 * settings, builds the label from the feed names, picks a font size from the feed count and label
 * length, and places the label view in the host RemoteViews with the hot-spot click intent. The
 * panel owns no refresh or alarms, and deleting it removes the widget's news store entries.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.news;

import android.app.PendingIntent;
import android.content.Context;
import android.app.Fragment;
import android.util.TypedValue;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.GlassPanelLeft;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.provider.NewsPanelSettings;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.provider.NewsStore;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;
import dk.cynetia.buch.andersen.glasswidgets.utilities.HotSpotIntents;

import java.util.Set;

public class NewsLabelPanel extends GlassPanelLeft {
    @Override
    public Fragment createSettingsFragment(int widgetId, WidgetStyle config) {
        return NewsLabelPanelSettingsFragment.newInstance(widgetId, config);
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.fragment_panel_news_label_name);
    }

    @Override
    public void refresh(Context context, int appWidgetId) {
        //no action
    }

    @Override
    public void update(Context context, int appWidgetId, WidgetStyle panelConfig, RemoteViews panel) {
        //get settings
        NewsPanelSettings settings = NewsStore.NewsPanelSettingsDao.load(context, appWidgetId, true);
        // The same feed-name set is used to build the label and is counted by the size rule below.
        Set<String> feeds = settings.getFeedNames();
        String label = settings.getLabel(context, feeds);
        PendingIntent hotSpotIntent = HotSpotIntents.createPendingIntent(context, appWidgetId, settings.hotSpot);

        int textSize;
        // Large text is used only when there is at most one feed and the label has at most four
        // characters. For example, one feed with a three-character label gets font_large, while
        // two feeds, or one feed with a five-character label, get font_medium.
        if (feeds.size() > 1 || label.length() > 4) { //standard font size for several feeds or labels longer than 4 characters
            textSize = context.getResources().getDimensionPixelSize(R.dimen.font_medium);
        } else {
            textSize = context.getResources().getDimensionPixelSize(R.dimen.font_large);
        }

        RemoteViews newsLabelPanel = new RemoteViews(context.getPackageName(), R.layout.widget_panel_left_news);

        //update font color and size, as well as label content
        newsLabelPanel.setTextColor(R.id.panel_news_label, panelConfig.textColor);
        // The size is applied in raw pixels because getDimensionPixelSize has already converted
        // the dimension resource to pixels.
        newsLabelPanel.setTextViewTextSize(R.id.panel_news_label, TypedValue.COMPLEX_UNIT_PX, textSize);
        newsLabelPanel.setTextViewText(R.id.panel_news_label, label);

        //add panel to widget
        panel.removeAllViews(viewId);
        // Added after the inherited viewId container is emptied, so an update replaces the label
        // view rather than adding a second one.
        panel.addView(viewId, newsLabelPanel);

        panel.setOnClickPendingIntent(viewId, hotSpotIntent);
    }

    @Override
    public void onPanelRemoved(Context context, int appWidgetId) {
        //no action
    }

    @Override
    public boolean hasAutoRefresh(Context context, int appWidgetId) {
        return false;
    }

    @Override
    public void onPanelDeleted(Context context, int appWidgetId) {
        // This calls the same NewsStore.delete, with the same widget id, as
        // NewsPanel.onPanelDeleted does.
        NewsStore.delete(context, appWidgetId);
    }
}
