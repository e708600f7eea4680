/*
 * Builds the Intents and PendingIntents for one widget instance and stamps each with the
 * appWidgetId given at construction. Service intents target the IntentService class passed in.
 * Their PendingIntents use the appWidgetId as request code, so two widgets asking for the same
 * action get separate PendingIntents rather than overwriting each other's extras.
 * createAppPendingIntent turns a stored intent URI into a click target and falls back to the
 * preferences action when the URI is absent or can't be parsed.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import dk.cynetia.buch.andersen.glasswidgets.util.apps.AppPickerActivity;

import java.net.URISyntaxException;

/**
 * Utility class to avoid repetitive initialization of intents
 * 
 * All intents for App Widget Provider and Intent Service
 * for a single appWidgetId instance is created by one instance
 * of this class. Getting appWidgetIds confused between different
 * instances or having to add appWidgetId for every intent as extra
 * while creating this intent is not needed any more.
 * 
 * Most intent initialization is thus a one-liner like this:
 * context.startService(factory.createIntent(action));
 */
public class IntentFactory {
	
	// ////////////////////////////////////////////////////
	// Phone/tablet events
	// ////////////////////////////////////////////////////
	public static final String ACTION_UPDATE_WIDGETS = "com.example.author.glasswidgets.update";
	public static final String ACTION_REMOVE_WIDGETS = "com.example.author.glasswidgets.remove";
	

	// ////////////////////////////////////////////////////
	// Widget events
	// ////////////////////////////////////////////////////
	public static final String ACTION_INIT_WIDGET = "com.example.author.glasswidgets.init";
	public static final String ACTION_BUTTON_REFRESH_WIDGET = "com.example.author.glasswidgets.refresh.widget";
	public static final String ACTION_REFRESH_DATE = "com.example.author.glasswidgets.refresh.date";
	public static final String ACTION_REFRESH_TIME = "com.example.author.glasswidgets.refresh.clock";
	public static final String ACTION_BUTTON_REFRESH_TOP_PANEL = "com.example.author.glasswidgets.refresh.toppanel";
	public static final String ACTION_BUTTON_REFRESH_CENTER_PANEL = "com.example.author.glasswidgets.refresh.centerpanel";
	public static final String ACTION_BUTTON_REFRESH_BOTTOM_PANEL = "com.example.author.glasswidgets.refresh.bottompanel";
	
	
	// ////////////////////////////////////////////////////
	// Calendar service
	// ////////////////////////////////////////////////////
	public static final String EXTRA_CALENDAR_EVENT_ID = "calendar_event_id";
	public static final String EXTRA_CALENDAR_EVENT_BEGIN_TIME = "calendar_event_begin";
	public static final String EXTRA_CALENDAR_EVENT_END_TIME = "calendar_event_end";
	
	
	// ////////////////////////////////////////////////////
	// Widget RemoteViewsFactory data
	// ////////////////////////////////////////////////////
	public static final String EXTRA_SHARED_PREFERENCE_NAME = "extra_shared_preference_name";

	
	// ////////////////////////////////////////////////////
	// Configure
	// ////////////////////////////////////////////////////
	public static final String ACTION_OPEN_WIDGET_PREFERENCES = "dk.cynetia.buch.andersen.glasswidgets.open.preferences";
	public static final String ACTION_OPEN_WEATHER_FORECAST = "dk.cynetia.buch.andersen.glasswidgets.open.weatherforecast";
	
	// ////////////////////////////////////////////////////
	// News service
	// ////////////////////////////////////////////////////
	public static final String ACTION_OPEN_NEWS = "com.example.author.appwidget.news.open";
	public static final String EXTRA_NEWS_ITEM_LINK = "news_item_link";
	
	// ////////////////////////////////////////////////////
	// Calendar service
	// ////////////////////////////////////////////////////
	public static final String ACTION_OPEN_CALENDAR_EVENT = "com.example.author.appwidget.calendar.open.event";
	
	
	/**
	 * These are set once in the constructor and read by every builder method, so one factory
	 * serves a single widget.
	 */
	private Context context;
	private int appWidgetId;
	private String sharedPreferencesName;
	private Class<? extends IntentService> service;
	
	public IntentFactory(Context context, int appWidgetId, String sharedPreferencesName, Class<? extends IntentService> service) {
		this.context = context;
		this.appWidgetId = appWidgetId;
		this.sharedPreferencesName = sharedPreferencesName;
		this.service = service;
	}
	
	/**
	 * This is meant for a direct startService call, so no request code is involved.
	 */
	public Intent createIntent(String action) {
		Intent i = new Intent(context, service);
		i.setAction(action);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		return i;
	}
	
	public PendingIntent createPendingIntent(String action) {
		Intent i = new Intent(context, service);
		i.setAction(action);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		// PendingIntent identity ignores extras, so without appWidgetId as request code, widgets
		// sharing an action would share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite
		// the first widget's id with the second's.
		PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}
	
	public Intent createRemoteAdapterIntent(Class<? extends Service> remoteViewsService) {
		// build a data Uri unique to this appWidgetId to include as Intent Data
		// this data is used by the RemoteViewsService to distinguish between factories
		final Uri.Builder builder = new Uri.Builder();
		builder.scheme("glasswidgets");
		builder.authority("remoteviews");
		builder.appendPath(""+appWidgetId);
		
		Intent serviceIntent = new Intent(context, remoteViewsService);
		serviceIntent.setData(builder.build());
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		serviceIntent.putExtra(EXTRA_SHARED_PREFERENCE_NAME, sharedPreferencesName);
		return serviceIntent;
	}
	
	/**
	 * A null URI, a URI accepted by AppPickerActivity.isPreferencesApp, or an unparseable URI
	 * opens the widget preferences; the forecast case opens the weather forecast, and anything
	 * else launches the parsed activity.
	 */
	public PendingIntent createAppPendingIntent(String intentUri) {
		PendingIntent pendingActivityIntent = null;
		
		if (intentUri == null) {
			pendingActivityIntent = createPendingIntent(ACTION_OPEN_WIDGET_PREFERENCES);
		} else if (AppPickerActivity.isPreferencesApp(intentUri)) {
			pendingActivityIntent = createPendingIntent(ACTION_OPEN_WIDGET_PREFERENCES);
		} else if (AppPickerActivity.isForecastApp(intentUri)) {
			pendingActivityIntent = createPendingIntent(ACTION_OPEN_WEATHER_FORECAST);
		} else {
			Intent actionIntent = null;
			try {
				// URI_INTENT_SCHEME parses the "intent:" form that Intent.toUri writes with that
				// flag; a syntax error is swallowed and leaves actionIntent null, which then falls
				// back to preferences.
				actionIntent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException e) {
			}
			
			if (actionIntent == null) {
				pendingActivityIntent = createPendingIntent(ACTION_OPEN_WIDGET_PREFERENCES);
			} else { // application pending intent
				// getActivity PendingIntents are kept apart from getService ones even with the
				// same request code, so this doesn't replace the widget's service PendingIntents;
				// a later call for this widget with a matching intent replaces its extras.
				pendingActivityIntent = PendingIntent.getActivity(context, appWidgetId, 
						actionIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}
		
		return pendingActivityIntent;
	}
}
