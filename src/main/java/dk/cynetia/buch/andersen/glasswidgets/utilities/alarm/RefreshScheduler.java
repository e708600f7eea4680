/*
 * Sets a one-shot RTC alarm for a widget's service intent at an absolute wall-clock time, through
 * AlarmHelper's PendingIntent.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Runs a widget's service intent once, at the given time.
 */
public class RefreshScheduler {

	private final long triggerTime;

	public RefreshScheduler(long triggerTime) {
		this.triggerTime = triggerTime;
	}

	public void schedule(Context context, int appWidgetId, Intent intent) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A trigger time already past fires at once; setting again with a matching intent and
		// widget id replaces any alarm, repeating or not, that holds the same PendingIntent.
		alarmManager.set(AlarmManager.RTC, triggerTime,
				AlarmHelper.pendingIntent(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}
}
