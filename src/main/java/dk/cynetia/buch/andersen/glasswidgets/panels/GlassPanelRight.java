package dk.cynetia.buch.andersen.glasswidgets.panels;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;

/**
 * A panel shown as a list view with an empty view. Subclasses supply the list service, the empty
 * text and the empty view's click intent, and update wires them into the widget.
 */
public abstract class GlassPanelRight extends GlassPanel {
    /**
     * Resource ID of the list view in the panel's layout.
     */
    protected int listViewId;

    /**
     * Resource ID of the empty-list view in the panel's layout.
     */
    protected int emptyViewId;

    /**
     * Both IDs must be set before update runs, because every action there targets these views.
     */
    public void setViewIds(int listViewId, int emptyViewId) {
        this.listViewId = listViewId;
        this.emptyViewId = emptyViewId;
    }

    /**
     * @param context The context argument passed to update
     * @param appWidgetId The appWidgetId argument passed to update
     * @return An intent to start a {@link android.widget.RemoteViewsService} for this panel's list view,
     * or {@code null} to leave the list view without an adapter.
     */
    abstract protected Intent createServiceIntent(Context context, int appWidgetId);

    /**
     * @param context The context argument passed to update
     * @param appWidgetId The appWidgetId argument passed to update
     * @return A String or Spanned object which is set in the empty view's {@link R.id#panel_empty_text} text view.
     */
    abstract protected CharSequence createEmptyText(Context context, int appWidgetId);

    /**
     * @param context The context argument passed to update
     * @param appWidgetId The appWidgetId argument passed to update
     * @return The pending intent fired when the empty view is clicked.
     */
    abstract protected PendingIntent createClickIntent(Context context, int appWidgetId);

    /**
     * Binds the list view, its empty view and the click target of the empty view.
     */
    @Override
    public void update(Context context, int appWidgetId,
                          WidgetStyle config, RemoteViews widget) {
        PendingIntent viewIntentTemplate;
        Intent serviceIntent;
        RemoteViews emptyRemoteViews;
        CharSequence emptyText;
        PendingIntent clickIntent;
        {   // set the widget's list view and content views
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The widget ID is the request code, so each widget gets its own template
            // PendingIntent. FLAG_UPDATE_CURRENT makes a repeat call for the same widget update
            // that one instead of creating another.
            viewIntentTemplate = PendingIntent.getActivity(context, appWidgetId,
                    viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            serviceIntent = createServiceIntent(context, appWidgetId);
            emptyText = createEmptyText(context, appWidgetId);

            emptyRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_panel_right_empty);
            emptyRemoteViews.setTextColor(R.id.panel_empty_text, config.textColor);
            emptyRemoteViews.setTextViewText(R.id.panel_empty_text, emptyText);
        }

        {   // set the widget's hotspot click target
            clickIntent = createClickIntent(context, appWidgetId);
        }

        //region assemble RemoteViews
        {
            // A null service intent leaves the list without an adapter and without an item click
            // template, so only the empty view can appear.
            if (serviceIntent != null) {
                widget.setRemoteAdapter(listViewId, serviceIntent);
                widget.setPendingIntentTemplate(listViewId, viewIntentTemplate);
            }

            // Clearing first keeps exactly one empty layout in the container when update runs
            // again on the same widget.
            widget.removeAllViews(emptyViewId);
            widget.addView(emptyViewId, emptyRemoteViews);
            widget.setEmptyView(listViewId, emptyViewId);

            // The click intent sits on the empty view container, so it is reachable whenever that
            // view is shown.
            widget.setOnClickPendingIntent(emptyViewId, clickIntent);
        }
        //endregion
    }

    public int getListViewId() {
        return listViewId;
    }
}
