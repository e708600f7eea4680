/*
 * Repeats a widget's service intent every six hours (6 × INTERVAL_HOUR), first six hours after
 * scheduling.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities.alarm;

import android.app.AlarmManager;

/** Every six hours: the weather panel's long update interval. */
public class LongIntervalAlarm extends RepeatingAlarm {
	public LongIntervalAlarm() {
		super(6 * AlarmManager.INTERVAL_HOUR);
	}
}
