/*
 * Watches the system setting that holds the formatted next alarm and, on each change, asks a
 * service to refresh every widget of one provider component. The creator supplies the handler,
 * widget manager, component, service class and action. onChange fires only after registerObserver
 * has been called, and unregisterObserver detaches the observer through the same context's content
 * resolver.
 */
package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

public class ClockAlarmObserver extends ContentObserver
{
	private Context context;
	private AppWidgetManager appWidgetManager;
	private ComponentName component;
	private Class<? extends Service> service;
	private String action;


	public ClockAlarmObserver( Handler handler, Context context, AppWidgetManager appWidgetManager, ComponentName component, Class<? extends Service> service, String action )
	{
		super( handler );
		this.context = context;
		this.appWidgetManager = appWidgetManager;
		this.component = component;
		this.service = service;
		this.action = action;
	}


	public void registerObserver()
	{
		// Passing true also reports changes to URIs below this path.
		context.getContentResolver().registerContentObserver( Uri.withAppendedPath( Settings.System.CONTENT_URI, Settings.System.NEXT_ALARM_FORMATTED ), true, this );
	}


	public void unregisterObserver()
	{
		context.getContentResolver().unregisterContentObserver( this );
	}


	@Override
	public void onChange( boolean selfChange )
	{
		Log.i( "GlassWidgets", "ClockAlarmObserver.onChange" );
		// The ids are read fresh on every change, so widgets added after construction are
		// included.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds( component );
		Intent intent = new Intent( context, service );
		intent.setAction( action );
		intent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds );
		context.startService( intent );
	}

}
