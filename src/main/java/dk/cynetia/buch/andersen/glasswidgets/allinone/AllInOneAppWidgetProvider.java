/*
 * Routes the all-in-one widget's lifecycle broadcasts to AllInOneService. Clock and timezone
 * change broadcasts are caught in onReceive and turned into a full update of every placed
 * instance. Updates and deletions pass the affected widget ids to the service, each under its own
 * action string. When the last instance is disabled, the repeating time alarm is cancelled and the
 * service's observer is stopped.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.AlarmUtility;

import java.util.Arrays;

public class AllInOneAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Time and timezone changes are handled here instead of being passed to super, so the
        // default AppWidgetProvider dispatch never sees them.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
            onTimeSettingsChanged(context);
        } else if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            onTimeSettingsChanged(context);
        } else {
            super.onReceive(context, intent);
        }
    }

    private void onTimeSettingsChanged(Context context) {
        Log.w("GlassWidgets", "TIME SETTINGS CHANGED - RE-INITIALIZING ALL-IN-ONE WIDGETS");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // These broadcasts carry no widget ids, so the ids of every placed instance of this
        // provider are looked up before reusing onUpdate.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AllInOneAppWidgetProvider.class));
        
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A null id array starts no service, so nothing is redrawn.
        if (appWidgetIds == null) {
            Log.i("GlassWidgets", "UPDATE ALL-IN-ONE ABORTED (no appWidgetIds)");
        } else {
            AllInOneService.startAllInOneService(context, "com.example.widgetdev.glasswidgets.update", appWidgetIds);
        }
    }

    @Override
    public void onEnabled(Context context) {
        Log.i("GlassWidgets", "ENABLE ALL-IN-ONE WIDGET");

        // NOTE: Do NOT start the AllInOneService here - it is started
        // when actually updating widgets (= in onUpdate())
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i("GlassWidgets", "DELETE ALL-IN-ONE WIDGET" + Arrays.toString(appWidgetIds));

        if (appWidgetIds == null) {
            Log.i("GlassWidgets", "DELETE ALL-IN-ONE WIDGET ABORTED (no appWidgetIds)");
        } else {
            AllInOneService.startAllInOneService(context, "com.example.widgetdev.glasswidgets.remove", appWidgetIds);
        }
    }

    @Override
    public void onDisabled(Context context) {
        Log.i("GlassWidgets", "DISABLE ALL-IN-ONE WIDGET");

        // The intent is built with the service class and the clock refresh action, and
        // AlarmUtility receives it to identify which time-tick alarm to cancel.
        Intent refreshTimeIntent = new Intent(context, AllInOneService.class);
        refreshTimeIntent.setAction("com.example.widgetdev.appwidget.clock.refreshclock");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        AlarmUtility.cancelTimeTickAlarm(context, alarmManager, refreshTimeIntent);
                
        AllInOneService.stopObserver();
    }

}
