/*
 * Repeats a widget's service intent every three hours (3 × INTERVAL_HOUR);
 * AlarmHelper.scheduleDefault uses this interval.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities.alarm;

import android.app.AlarmManager;

/** Every three hours: the weather panel's medium update interval. */
public class MediumIntervalAlarm extends RepeatingAlarm {
	public MediumIntervalAlarm() {
		super(3 * AlarmManager.INTERVAL_HOUR);
	}
}
