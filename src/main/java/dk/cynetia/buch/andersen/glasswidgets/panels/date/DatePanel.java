/*
 * Renders a date panel on the left side of a glass widget. It loads the widget's date settings and
 * splits the locale's day, month and year order into three parts: a header field, a fixed
 * day-of-month and a footer made from the other two fields. The result is added to the host
 * RemoteViews with the hot-spot click intent. The panel does no scheduled work: refresh and
 * onPanelRemoved do nothing and hasAutoRefresh reports false, so the shown date comes from the
 * view formatting the patterns it is given. Deleting the panel removes only its stored settings.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.date;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.app.Fragment;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.GlassPanelLeft;
import dk.cynetia.buch.andersen.glasswidgets.panels.date.provider.DatePanelSettings;
import dk.cynetia.buch.andersen.glasswidgets.panels.date.provider.DatePanelStore;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;
import dk.cynetia.buch.andersen.glasswidgets.utilities.DisplayUtils;
import dk.cynetia.buch.andersen.glasswidgets.utilities.HotSpotIntents;

import java.util.Locale;

public class DatePanel extends GlassPanelLeft {
    @Override
    public Fragment createSettingsFragment(int widgetId, WidgetStyle config) {
        return DatePanelSettingsFragment.newInstance(widgetId, config);
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.panel_date_name);
    }

    @Override
    public void refresh(Context context, int appWidgetId) {
        //no action
    }

    @Override
    public void update(Context context, int appWidgetId, WidgetStyle panelConfig, RemoteViews panel) {
        DatePanelSettings settings = DatePanelStore.DatePanelSettingsDao.load(context, appWidgetId);
        PendingIntent hotSpotIntent = HotSpotIntents.createPendingIntent(context, appWidgetId, settings.hotSpot);
        // getDateFormatOrder gives the user's order of day, month and year as three chars, such as
        // d, M, y. The first becomes the header and the other two form the footer, each mapped to
        // a pattern by DisplayUtils, with or without abbreviation according to the settings.
        char[] dateFormatOrder = DateFormat.getDateFormatOrder(context);
        String firstFormat = DisplayUtils.getDateFormat(dateFormatOrder[0], settings.abbreviateDate);
        String secondFormat = DisplayUtils.getDateFormat(dateFormatOrder[1], settings.abbreviateDate);
        String thirdFormat = DisplayUtils.getDateFormat(dateFormatOrder[2], settings.abbreviateDate);
        String footerFormat;
        // On the first branch the two footer fields are passed as one skeleton, so the platform
        // chooses the locale's order and separators; the fallback just joins them with a space.
        if (Build.VERSION.SDK_INT > 18) { //getBestDateTimePattern only available on API level 18+
            footerFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), secondFormat + thirdFormat);
        } else { //fallback
            footerFormat = secondFormat + " " + thirdFormat;
        }

        RemoteViews datePanel = new RemoteViews(context.getPackageName(), R.layout.widget_panel_left_date);

        //update font color
        datePanel.setTextColor(R.id.panel_date_header, panelConfig.textColor);
        datePanel.setTextColor(R.id.panel_date_day_in_month, panelConfig.textColor);
        datePanel.setTextColor(R.id.panel_date_footer, panelConfig.textColor);

        //update text formatting
        datePanel.setCharSequence(R.id.panel_date_header, "setFormat24Hour", firstFormat);
        datePanel.setCharSequence(R.id.panel_date_header, "setFormat12Hour", firstFormat);

        // The day number is always the plain d pattern, whatever the locale order or abbreviation.
        // Like the header and footer, it is set through both the 24-hour and 12-hour setters, so
        // the same pattern shows in either clock mode.
        datePanel.setCharSequence(R.id.panel_date_day_in_month, "setFormat24Hour", "d");
        datePanel.setCharSequence(R.id.panel_date_day_in_month, "setFormat12Hour", "d");

        datePanel.setCharSequence(R.id.panel_date_footer, "setFormat24Hour", footerFormat);
        datePanel.setCharSequence(R.id.panel_date_footer, "setFormat12Hour", footerFormat);

        //add panel to widget
        panel.removeAllViews(viewId);
        // The inherited viewId container is emptied first, so repeated updates replace the date
        // view instead of stacking copies.
        panel.addView(viewId, datePanel);

        //make panel clickable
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
        // Only the stored settings are deleted; this panel schedules nothing that would need
        // cancelling.
        DatePanelStore.delete(context, appWidgetId);
    }
}
