/*
 * Turns widget broadcasts into requests to NewsService. Updates and system time or timezone
 * changes send an update action, and deleted widgets send a remove action. Time broadcasts are
 * caught before the base class sees them. Enabling and disabling the widget only log.
 */
package dk.cynetia.buch.andersen.glasswidgets.news;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

/**
 * Broadcast receiver for the news widget. Also responsible for updating the widget.
 * 
 */
public class NewsAppWidgetProvider extends AppWidgetProvider {

	/**
	 * The two time actions are matched by string and never reach super.onReceive, so the base
	 * class does not dispatch them. Every other intent, including null, goes to the base class.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// special handling for system time/timezone changed events
		if (intent != null && intent.getAction() != null
				&& intent.getAction().equals("android.intent.action.TIME_SET")) {
			onTimeSettingsChanged(context);
		} else if (intent != null
				&& intent.getAction() != null
				&& intent.getAction()
						.equals("android.intent.action.TIMEZONE_CHANGED")) {
			onTimeSettingsChanged(context);
		} else {
			super.onReceive(context, intent);
		}
	}

	/**
	 * System time or timezone changed, re-initialize every news widget.
	 */
	private void onTimeSettingsChanged(Context context) {
		Log.w("GlassWidgets",
				"TIME SETTINGS CHANGED - RE-INITIALIZING NEWS WIDGETS");
		// Ids are fetched for every placed instance of this provider, because a time broadcast
		// carries none. An empty array is still passed to the service.
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);

		// update every instance of the widget
		int[] appWidgetIds = appWidgetManager
				.getAppWidgetIds(new ComponentName(context,
						NewsAppWidgetProvider.class));

		// the request to update the widget(s) is sent to the NewsService
		NewsService.startNewsService(context, "example.glasswidgets.appwidget.news.update",
				appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.i("GlassWidgets", "UPDATE NEWS" + Arrays.toString(appWidgetIds));

		// A null id array ends the call without contacting the service. An empty array still
		// passes through.
		if (appWidgetIds == null) {
			Log.i("GlassWidgets", "UPDATE NEWS ABORTED (no appWidgetIds)");
			return;
		}

		NewsService.startNewsService(context, "example.glasswidgets.appwidget.news.update",
				appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		Log.i("GlassWidgets", "ENABLE NEWS");

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.i("GlassWidgets", "DELETE NEWS" + Arrays.toString(appWidgetIds));

		if (appWidgetIds == null) {
			Log.i("GlassWidgets", "DELETE NEWS ABORTED (no appWidgetIds) ");
			return;
		}

		// The remove action hands the deleted ids to the service. Nothing else is done here for
		// deleted widgets.
		NewsService.startNewsService(context, "example.glasswidgets.appwidget.news.remove",
				appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		Log.i("GlassWidgets", "DISABLE NEWS");
	}
}
