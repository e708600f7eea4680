/*
 * Repeats a widget's service intent every hour, the same interval as HourlyAlarm.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities.alarm;

import android.app.AlarmManager;

/** Every hour: the weather panel's short update interval. */
public class ShortIntervalAlarm extends RepeatingAlarm {
	public ShortIntervalAlarm() {
		super(AlarmManager.INTERVAL_HOUR);
	}
}
