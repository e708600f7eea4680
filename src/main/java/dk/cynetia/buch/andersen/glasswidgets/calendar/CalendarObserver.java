/*
 * A content observer that, once registered on the calendar events URI, answers any change by
 * starting the configured service with the configured action and the ids of all widgets bound to
 * the given component. The constructor only stores its arguments. Registering and unregistering
 * must use the same instance, because unregistering matches on this object.
 */
package dk.cynetia.buch.andersen.glasswidgets.calendar;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarAPI;

public class CalendarObserver extends ContentObserver {

	private Context context;
	private AppWidgetManager appWidgetManager;
	private ComponentName component;
	private Class<? extends Service> service;
	private String action;

	public CalendarObserver(Handler handler, Context context, 
			AppWidgetManager appWidgetManager, ComponentName component, 
			Class<? extends Service> clazz, String action)
	{
		super(handler);
		this.context = context;
		this.appWidgetManager = appWidgetManager;
		this.component = component;
		this.service = clazz;
		this.action = action;
	}
	
	public void registerObserver() 
	{
		// Passing true also reports changes to URIs beneath the events URI.
		context.getContentResolver().registerContentObserver(
				CalendarAPI.getInstance().getEventURI(), true, this);
	}
	
	public void unregisterObserver() 
	{
		context.getContentResolver().unregisterContentObserver(this);
	}

	@Override
	public void onChange(boolean selfChange) 
	{		
		Log.i("GlassWidgets", CalendarObserver.class.getSimpleName() + ".onChange");			
		// The ids are looked up on each change rather than stored, so widgets added or removed
		// after registration are still covered.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);
		
		Intent serviceIntent = new Intent(context, service);
		serviceIntent.setAction(action);
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(serviceIntent);
	}

}
