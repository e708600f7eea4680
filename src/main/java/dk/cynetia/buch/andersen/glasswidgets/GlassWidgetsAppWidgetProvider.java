/*
 * Turns home-screen widget lifecycle callbacks into intents for GlassWidgetsService. Deletions and
 * updates each become a service start whose action string names the event, while enable and
 * disable are only logged. If an update start cannot reach the service, the widgets are given the
 * error layout directly rather than being left without content.
 */
package dk.cynetia.buch.andersen.glasswidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Arrays;

/**
 * Forwards widget lifecycle events to GlassWidgetsService. The affected ids always travel in the
 * EXTRA_APPWIDGET_IDS extra.
 */
public class GlassWidgetsAppWidgetProvider extends AppWidgetProvider {
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i("GlassWidgets", "GlassWidgetsAppWidgetProvider.onDeleted " + Arrays.toString(appWidgetIds));

        // The service learns which event happened only from this action string, so the string has
        // to match the one the service compares against.
        Intent intent = new Intent(context, GlassWidgetsService.class);
        intent.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_PROVIDER_DELETE_WIDGETS");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(intent);
    }

    /**
     * No per-provider state is set up or torn down, so the first and last instance need nothing
     * beyond the log line.
     */
    @Override
    public void onDisabled(Context context) {
        Log.i("GlassWidgets", "GlassWidgetsAppWidgetProvider.onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        Log.i("GlassWidgets", "GlassWidgetsAppWidgetProvider.onEnabled");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i("GlassWidgets", "GlassWidgetsAppWidgetProvider.onUpdate " + Arrays.toString(appWidgetIds));

        // Starting service
        Intent intent = new Intent(context, GlassWidgetsService.class);
        intent.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_PROVIDER_UPDATE_WIDGETS");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // startService returns null when the service component cannot be found, and the update
        // then falls back to the error layout for every id in the batch.
        if(context.startService(intent) == null) {
            Log.e("GlassWidgets", "Unable to start GlassWidgetsService in order to update widget");

            // Starting service failed, showing error screen
            appWidgetManager.updateAppWidget(appWidgetIds, new RemoteViews(context.getPackageName(), R.layout.widget_layout_error));
        }
    }
}
