/*
 * Holds the AlarmManager calls of the panel alarms: RepeatingAlarm subclasses and RefreshScheduler
 * build their service PendingIntents through pendingIntent, and cancel rebuilds the same one to
 * find an alarm. A PendingIntent matches when the request code and the filter-equal intent agree,
 * so each widget and action has at most one alarm.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules and cancels the panels' service alarms. Every alarm is a service PendingIntent with
 * the widget id as request code, so an intent built the same way finds it again.
 */
public class AlarmHelper {

	private AlarmHelper() {
	}

	static PendingIntent pendingIntent(Context context, int appWidgetId, Intent intent, int flags) {
		return PendingIntent.getService(context, appWidgetId, intent, flags);
	}

	/** Repeats the intent every interval, first one interval from now. */
	static void scheduleRepeating(Context context, int appWidgetId, Intent intent, long interval) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC alarms do not wake the device, and the first trigger is one interval ahead, e.g. an
		// hourly alarm set at 10:00 first fires at 11:00; setting it again replaces the earlier
		// alarm of the same PendingIntent.
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval,
				pendingIntent(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/** Repeats the intent at the default interval, the medium one. */
	public static void scheduleDefault(Context context, int appWidgetId, Intent intent) {
		new MediumIntervalAlarm().schedule(context, appWidgetId, intent);
	}

	/** Cancels the alarm of the intent, if there is one. */
	public static void cancel(Context context, int appWidgetId, Intent intent) {
		// FLAG_NO_CREATE returns null instead of creating a PendingIntent, so cancelling an alarm
		// that was never set does nothing.
		PendingIntent pendingIntent = pendingIntent(context, appWidgetId, intent, PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
		}
	}
}
