/*
 * Builds the PendingIntent behind a widget tap area from a stored action string. The default
 * action starts the settings service, the forecast action opens ForecastActivity for the weather
 * panel's place, the calendar action opens the calendar at the current time, and anything else is
 * read as an intent URI. Every PendingIntent uses the widget id as request code, and activity
 * intents start in a new task.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.GlassWidgetsService;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.WeatherPanelService;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider.WeatherConfig;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider.WeatherContract;
import dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider.WeatherData;
import dk.cynetia.buch.andersen.glasswidgets.util.apps.AppPickerActivity;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.ForecastActivity;

import java.net.URISyntaxException;

/**
 * Turns a stored tap action into the PendingIntent of a widget's tap area. The action is one of
 * the constants here, or an intent URI of the app that AppPickerActivity returned; its forecast
 * entry opens the forecast screen, as on the separate widgets.
 */
public class HotSpotIntents {

	/** Opens the widget's settings. */
	public static final String DEFAULT_HOT_SPOT = "default";

	/** Opens the calendar app. */
	public static final String CALENDAR = "calendar";

	private HotSpotIntents() {
	}

	/** The PendingIntent for the tap action, or null for none (or one that cannot be read). */
	public static PendingIntent createPendingIntent(Context context, int appWidgetId, String hotSpot) {
		if (hotSpot == null) {
			return null;
		}
		// The settings intent carries the widget id in its data URI, so the settings
		// PendingIntents of different widgets never match each other.
		if (hotSpot.equals(DEFAULT_HOT_SPOT)) {
			Intent settings = new Intent(context, GlassWidgetsService.class);
			settings.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_OPEN_SETTINGS");
			settings.setData(WidgetIdIntents.createUri(appWidgetId));
			return PendingIntent.getService(context, appWidgetId, settings, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		Intent intent;
		// The forecast check comes before the calendar and URI cases, so a stored forecast action
		// is never parsed and started as a plain intent.
		if (AppPickerActivity.isForecastApp(hotSpot)) {
			intent = createForecastIntent(context, appWidgetId);
		} else if (hotSpot.equals(CALENDAR)) {
			// The time is read when the PendingIntent is built, so a tap opens the calendar at the
			// moment of the last draw, not of the tap.
			Uri now = ContentUris.withAppendedId(CalendarContract.CONTENT_URI.buildUpon().appendPath("time").build(), System.currentTimeMillis());
			intent = new Intent(Intent.ACTION_VIEW, now);
		} else {
			try {
				intent = Intent.parseUri(hotSpot, Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException e) {
				// An unparsable string is logged and the tap area gets no PendingIntent.
				Log.e("GlassWidgets", "Unreadable tap action: " + hotSpot, e);
				return null;
			}
		}
		// A widget tap starts the activity from outside any activity, so it needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The forecast screen for the place and unit of the widget's weather panel: its fixed place, or
	 * the place of its last weather data when it follows the device.
	 */
	private static Intent createForecastIntent(Context context, int appWidgetId) {
		WeatherConfig config = WeatherContract.Settings.get(context, appWidgetId);
		String location = config.location;
		if (config.followsDevice()) {
			WeatherData data = WeatherContract.Data.get(context, appWidgetId);
			// With no weather data yet the location extra is null.
			location = data == null ? null : data.getLocationName();
		}
		Intent intent = new Intent(context, ForecastActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra(ForecastActivity.EXTRA_LOCATION, location);
		// Only displayUnit 1 gives "F"; every other value gives "C".
		intent.putExtra(ForecastActivity.EXTRA_TEMPERATURE_UNIT, config.displayUnit == 1 ? "F" : "C");
		// The screen hands the data it shows to this service, which ignores its forecast.refresh.
		intent.putExtra(ForecastActivity.EXTRA_CALLBACK_SERVICE_CLASS, WeatherPanelService.class);
		return intent;
	}
}
