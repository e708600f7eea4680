/*
 * Reacts to the user becoming present on the device. It gathers the ids of every placed widget of
 * both the normal and the large provider and hands them to GlassWidgetsService in a single start
 * under its own action. Any other broadcast action matches no case and is ignored.
 */
package dk.cynetia.buch.andersen.glasswidgets;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GlassWidgetsBroadcastReceiver extends BroadcastReceiver {
    /**
     * Copies array1 and then array2 into a new array of their summed length, keeping their order.
     * For example, [3, 5] and [7] give [3, 5, 7], and two empty arrays give an empty array.
     */
    private static int[] concatIntArrays(int[] array1, int[] array2) {
        int[] array = new int[array1.length + array2.length];
        System.arraycopy(array1, 0, array, 0, array1.length);
        System.arraycopy(array2, 0, array, array1.length, array2.length);
        return array;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case Intent.ACTION_USER_PRESENT:
                Log.d("GlassWidgets", "GlassWidgetsBroadcastReceiver ACTION_USER_PRESENT");
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // Both providers' ids share one array, so a single service request covers all
                // widgets of either size.
                int[] appWidgetIds = concatIntArrays(
                        appWidgetManager.getAppWidgetIds(new ComponentName(context, GlassWidgetsAppWidgetProvider.class)),
                        appWidgetManager.getAppWidgetIds(new ComponentName(context, GlassWidgetsLargeAppWidgetProvider.class)));
                Intent startServiceIntent = new Intent(context, GlassWidgetsService.class);
                startServiceIntent.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_USER_PRESENT");
                startServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                context.startService(startServiceIntent);
                break;
        }
    }
}
