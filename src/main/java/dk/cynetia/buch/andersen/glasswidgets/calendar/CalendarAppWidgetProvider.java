/*
 * Receives the calendar widget's broadcasts and turns each one into a request to CalendarService.
 * Time and timezone changes are caught before the base class sees them, and they update every
 * widget bound to this provider. Updates and deletions pass on the ids that the system supplied.
 * Disabling stops the shared observer.
 */
package dk.cynetia.buch.andersen.glasswidgets.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class CalendarAppWidgetProvider extends AppWidgetProvider 
{
	@Override
	public void onReceive(Context context, Intent intent)
	{		
		// Special handling when device time/timezone settings change:
		if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIME_CHANGED))
		{
			// The time broadcast carries no widget ids, so the update below gathers them itself.
			onTimeSettingsChanged(context);
		}
		else if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED))
		{
			onTimeSettingsChanged(context);
		}
		else
		{
			// Every other action goes to the base class, which dispatches the standard widget
			// broadcasts to onUpdate, onDeleted, onEnabled and onDisabled below.
			super.onReceive(context, intent);
		}
	}

	private void onTimeSettingsChanged(Context context)
	{
		Log.w("GlassWidgets", "TIME SETTINGS CHANGED - RE-INITIALIZING CALENDAR WIDGETS");
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		// Asks for every id currently bound to this provider class, so all calendar widgets are
		// refreshed, not just one.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
				new ComponentName(context, CalendarAppWidgetProvider.class));
		
		CalendarService.startCalendarService(context, CalendarService.ACTION_UPDATE_CALENDARS, appWidgetIds);
		
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Log.i("GlassWidgets", "UPDATE CALENDAR" + Arrays.toString(appWidgetIds));
		
		// A null array is only logged, so no service request is made with it.
		if (appWidgetIds == null)
		{
			Log.i("GlassWidgets", "UPDATE CALENDAR ABORTED (no appWidgetIds)");
		}
		else
		{
			CalendarService.startCalendarService(context, CalendarService.ACTION_UPDATE_CALENDARS, appWidgetIds);
		}
	}
	
	@Override
	public void onEnabled(Context context) 
	{
		Log.i("GlassWidgets", "ENABLE CALENDAR");
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		Log.i("GlassWidgets", "DELETE CALENDAR" + Arrays.toString(appWidgetIds));
		
		if (appWidgetIds == null)
		{
			Log.i("GlassWidgets", "DELETE CALENDAR ABORTED (no appWidgetIds) ");
		}
		else
		{
			CalendarService.startCalendarService(context, CalendarService.ACTION_REMOVE_CALENDARS, appWidgetIds);
		}
	}
	
	@Override
	public void onDisabled(Context context)
	{
		Log.i("GlassWidgets", "DISABLE CALENDAR");
		
		// The framework calls this after the last instance of this widget is removed, so no widget
		// is left to refresh when the calendar changes.
		CalendarService.stopObserver();
		
	}
}
