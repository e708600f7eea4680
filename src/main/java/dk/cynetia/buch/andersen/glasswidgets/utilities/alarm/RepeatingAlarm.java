/*
 * Base of the fixed-interval alarms: a subclass only passes its interval in milliseconds, and
 * schedule hands it, with the widget id and intent, to AlarmHelper.scheduleRepeating.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities.alarm;

import android.content.Context;
import android.content.Intent;

/**
 * An alarm that repeats a widget's service intent at a fixed interval; each subclass is one
 * interval.
 */
public abstract class RepeatingAlarm {

	private final long interval;

	protected RepeatingAlarm(long interval) {
		this.interval = interval;
	}

	public void schedule(Context context, int appWidgetId, Intent intent) {
		AlarmHelper.scheduleRepeating(context, appWidgetId, intent, interval);
	}
}
