/*
 * Weather panel for the left side of a glass widget: it schedules per-widget refresh alarms,
 * renders stored weather into RemoteViews, and cancels alarms and deletes data when the panel goes
 * away. When the widget follows the device, the refresh intent goes to WeatherLocationService,
 * which first gets a location. Otherwise it goes straight to WeatherPanelService with the fixed
 * place. refresh and onPanelRemoved rely on rebuilding identical intents, so AlarmManager's
 * PendingIntent can be found and cancelled. update reads only stored settings and data, so it
 * shows placeholders until a refresh has saved weather.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.app.Fragment;
import android.util.TypedValue;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.GlassPanelLeft;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider.WeatherConfig;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider.WeatherContract;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider.WeatherData;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;
import dk.cynetia.buch.andersen.glasswidgets.utilities.HotSpotIntents;
import dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents;
import dk.cynetia.buch.andersen.glasswidgets.utilities.alarm.AlarmHelper;
import dk.cynetia.buch.andersen.glasswidgets.utilities.alarm.LongIntervalAlarm;
import dk.cynetia.buch.andersen.glasswidgets.utilities.alarm.MediumIntervalAlarm;
import dk.cynetia.buch.andersen.glasswidgets.utilities.alarm.ShortIntervalAlarm;

public class WeatherPanel extends GlassPanelLeft {
	/**
	 * onPanelRemoved rebuilds this intent with userInitiated=false. Component, action and data must
	 * stay identical to the scheduled one, or the alarm is not found.
	 */
	private Intent buildLocationIntent(Context context, int appWidgetId, boolean userInitiated) {
		Intent serviceIntent = new Intent(context, WeatherLocationService.class);
		serviceIntent.setAction("com.example.glasswidgets.panels.weather.ACTION_REFRESH_LOCATION");
		serviceIntent.setData(WidgetIdIntents.createRefreshUri(appWidgetId, userInitiated));
		return serviceIntent;
	}
	
	/**
	 * Must match the intent scheduled by refresh, for the same reason as
	 * buildLocationIntent.
	 */
	private Intent buildFixedLocationIntent(Context context, int appWidgetId, boolean userInitiated) {
		Intent serviceIntent = new Intent(context, WeatherPanelService.class);
		serviceIntent.setAction("com.example.glasswidgets.panels.weather.ACTION_REFRESH_WEATHER_FIXED_LOCATION");
		serviceIntent.setData(WidgetIdIntents.createRefreshUri(appWidgetId, userInitiated));
		return serviceIntent;
	}
	
	@Override
	public Fragment createSettingsFragment(int appWidgetId, WidgetStyle panelConfig) {
		return WeatherSettingsFragment.newInstance(appWidgetId, panelConfig);
	}
	
	@Override
	public String getName(Context context) {
		return context.getString(R.string.fragment_settings_weather_name);
	}
	
	@Override
	public void refresh(Context context, int appWidgetId) {
		// The other kind's alarm may still be scheduled from before the location setting changed.
		onPanelRemoved(context, appWidgetId);
		WeatherConfig config = WeatherContract.Settings.get(context, appWidgetId);
		Intent intent;
		if (!config.followsDevice()) {
			intent = buildFixedLocationIntent(context, appWidgetId, false);
		} else {
			intent = buildLocationIntent(context, appWidgetId, false);
		}
		// updateFrequency 0, 1 and 2 pick the short, medium and long alarm classes; any other
		// value, e.g. 5, falls back to AlarmHelper.scheduleDefault. Each gets the widget id and
		// the intent chosen above.
		if (config.updateFrequency == 0) {
			(new ShortIntervalAlarm()).schedule(context, appWidgetId, intent);
		} else if (config.updateFrequency == 1) {
			(new MediumIntervalAlarm()).schedule(context, appWidgetId, intent);
		} else if (config.updateFrequency == 2) {
			(new LongIntervalAlarm()).schedule(context, appWidgetId, intent);
		} else {
			AlarmHelper.scheduleDefault(context, appWidgetId, intent);
		}
	}
	
	@Override
	public void update(Context context, int appWidgetId, WidgetStyle panelConfig, RemoteViews remoteViews) {
		WeatherConfig weatherConfig = WeatherContract.Settings.get(context, appWidgetId);
		WeatherData weatherData = WeatherContract.Data.get(context, appWidgetId);
		
		String location;
		String temperature;
		String condition;
		PendingIntent pendingIntent;
		
		// With data, a click runs the configured clickAction. Without data, the header and footer
		// show the no-data strings with "?" as temperature, and a click goes to the default hot
		// spot.
		if (weatherData != null) {
			location = weatherData.getLocationName();
			temperature = weatherData.getTemperature(weatherConfig.displayUnit);
			condition = weatherData.getCondition(weatherConfig.displayUnit);
			pendingIntent = HotSpotIntents.createPendingIntent(context, appWidgetId, weatherConfig.clickAction);
		} else {
			location = context.getString(R.string.fragment_panel_weather_header_no_data);
			temperature = "?";
			condition = context.getString(R.string.fragment_panel_weather_footer_no_data);
			pendingIntent = HotSpotIntents.createPendingIntent(context, appWidgetId, HotSpotIntents.DEFAULT_HOT_SPOT);
		}
		
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_panel_left_weather);
		// The dimension is already resolved to pixels, so COMPLEX_UNIT_PX applies it without
		// scaling it again.
		view.setTextViewTextSize(R.id.panel_weather_temperature, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_large));
		view.setTextColor(R.id.panel_weather_location, panelConfig.textColor);
		view.setTextColor(R.id.panel_weather_temperature, panelConfig.textColor);
		view.setTextColor(R.id.panel_weather_condition, panelConfig.textColor);
		view.setTextViewText(R.id.panel_weather_location, location);
		view.setTextViewText(R.id.panel_weather_temperature, temperature);
		view.setTextViewText(R.id.panel_weather_condition, condition);
		
		// viewId comes from the panel base class; clearing it first keeps repeated updates from
		// stacking copies of the weather layout in the container.
		remoteViews.removeAllViews(viewId);
		remoteViews.addView(viewId, view);
		remoteViews.setOnClickPendingIntent(viewId, pendingIntent);
	}
	
	@Override
	public void onPanelRemoved(Context context, int appWidgetId) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so only an alarm
		// already scheduled is cancelled and nothing new is created. Both kinds are tried because
		// the widget may have switched between device and fixed location.
		PendingIntent locationIntent = PendingIntent.getService(context, appWidgetId, buildLocationIntent(context, appWidgetId, false), PendingIntent.FLAG_NO_CREATE);
		if (locationIntent != null) {
			am.cancel(locationIntent);
		}
		PendingIntent fixedIntent = PendingIntent.getService(context, appWidgetId, buildFixedLocationIntent(context, appWidgetId, false), PendingIntent.FLAG_NO_CREATE);
		if (fixedIntent != null) {
			am.cancel(fixedIntent);
		}
	}
	
	@Override
	public boolean hasAutoRefresh(Context context, int appWidgetId) {
		WeatherConfig config = WeatherContract.Settings.get(context, appWidgetId);
		Intent intent;
		// Builds the refresh with userInitiated=true, which makes WeatherPanelService drop any
		// cached data and fetch again.
		if (!config.followsDevice()) {
			intent = buildFixedLocationIntent(context, appWidgetId, true);
		} else {
			intent = buildLocationIntent(context, appWidgetId, true);
		}
		// Started directly rather than through an alarm, so the scheduled alarm intent built with
		// false is left in place; the method then reports false.
		context.startService(intent);
		return false;
	}
	
	@Override
	public void onPanelDeleted(Context context, int appWidgetId) {
		onPanelRemoved(context, appWidgetId);
		// onPanelRemoved only stops alarms; deletion also drops the widget's stored weather
		// settings and data.
		WeatherContract.deleteAll(context, appWidgetId);
	}
}
