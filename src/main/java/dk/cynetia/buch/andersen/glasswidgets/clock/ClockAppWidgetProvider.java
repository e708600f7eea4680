/*
 * Receives widget broadcasts for clock widgets and hands the work to ClockService as intents.
 * Updates, system time changes and timezone changes start ACTION_UPDATE_CLOCKS, and deletions
 * start ACTION_REMOVE_CLOCKS. Time and timezone broadcasts are handled before the base class
 * dispatch, so they never reach onUpdate. When the provider is disabled, the time-tick alarm is
 * cancelled and the service's observer is stopped.
 */
package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.AlarmUtility;

import java.util.Arrays;

public class ClockAppWidgetProvider extends AppWidgetProvider
{

	@Override
	public void onReceive( Context context, Intent intent )
	{
		if ( intent != null && intent.getAction() != null && intent.getAction().equals( Intent.ACTION_TIME_CHANGED ) )
		{
			// The time has changed - re-initialize all clock widgets
			onTimeSettingsChanged( context );
		}
		else if ( intent != null && intent.getAction() != null && intent.getAction().equals( Intent.ACTION_TIMEZONE_CHANGED ) )
		{
			// Timezone has changed - re-initialize all clock widgets
			onTimeSettingsChanged( context );
		}
		else
		{
			// AppWidgetProvider dispatches the remaining actions to onUpdate, onDeleted, onEnabled
			// and onDisabled below.
			super.onReceive( context, intent );
		}
	}


	private void onTimeSettingsChanged( Context context )
	{
		Log.w( "GlassWidgets", "TIME SETTINGS CHANGED - RE-INITIALIZING CLOCK WIDGETS" );
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );
		ComponentName clockComponent = new ComponentName( context, ClockAppWidgetProvider.class );
		// Time broadcasts carry no widget ids, so the ids of every placed clock widget are queried
		// from the manager.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds( clockComponent );
		ClockService.startClockService( context, ClockService.ACTION_UPDATE_CLOCKS, appWidgetIds );
	}


	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds )
	{
		Log.i( "GlassWidgets", "UPDATE CLOCK " + Arrays.toString( appWidgetIds ) );
		// A null array ends the update here, so the service is never started without ids.
		if ( appWidgetIds == null )
		{
			Log.i( "GlassWidgets", "UPDATE CLOCK ABORTED (no appWidgetIds)" );
			return;
		}
		ClockService.startClockService( context, ClockService.ACTION_UPDATE_CLOCKS, appWidgetIds );
	}


	@Override
	public void onEnabled( Context context )
	{
		Log.i( "GlassWidgets", "ENABLE CLOCK" );
	}


	@Override
	public void onDeleted( Context context, int[] appWidgetIds )
	{
		Log.i( "GlassWidgets", "DELETE CLOCK" + Arrays.toString( appWidgetIds ) );
		// The same null guard applies here, so ACTION_REMOVE_CLOCKS is never sent without ids.
		if ( appWidgetIds == null )
		{
			Log.i( "GlassWidgets", "DELETE CLOCK ABORTED (no appWidgetIds)" );
			return;
		}
		ClockService.startClockService( context, ClockService.ACTION_REMOVE_CLOCKS, appWidgetIds );
	}


	@Override
	public void onDisabled( Context context )
	{
		Log.i( "GlassWidgets", "DISABLE CLOCK" );

		// Cancel the alarm for updating the clock
		Intent refreshTimeIntent = new Intent( context, ClockService.class );
		// The intent is rebuilt from the service class and action alone; PendingIntent matching
		// compares these and ignores extras.
		refreshTimeIntent.setAction( ClockService.ACTION_REFRESH_TIME );
		AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
		AlarmUtility.cancelTimeTickAlarm( context, alarmManager, refreshTimeIntent );

		// The observer is stopped after the alarm is cancelled, so neither keeps updating clocks
		// once no widget remains.
		ClockService.stopObserver();
	}
}
