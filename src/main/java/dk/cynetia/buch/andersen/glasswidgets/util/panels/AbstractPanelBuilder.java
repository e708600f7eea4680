/*
 * Base for the panel builders: callers set the shared text color and click intent, then call
 * buildViews(views, viewId), which asks the subclass for a freshly built RemoteViews and puts it
 * into the given container view, made visible.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

public abstract class AbstractPanelBuilder {

    protected Context context;
    /**
     * Stays 0 until setTextColor is called; subclasses apply it to each text view they fill.
     */
    protected int textColor;
    protected PendingIntent pendingIntent;

    public AbstractPanelBuilder(Context context) {
        this.context = context;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public void buildViews(RemoteViews views, int viewId) {
        RemoteViews panelViews = this.buildViews();
        // Clearing the container first keeps repeated builds from stacking panels inside it.
        views.removeAllViews(viewId);
        views.addView(viewId, panelViews);
        views.setViewVisibility(viewId, View.VISIBLE);
    }

    protected abstract RemoteViews buildViews();
}
