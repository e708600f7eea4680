/*
 * Repeats a widget's service intent every hour, first one hour after scheduling.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities.alarm;

import android.app.AlarmManager;

/** Every hour. */
public class HourlyAlarm extends RepeatingAlarm {
	public HourlyAlarm() {
		super(AlarmManager.INTERVAL_HOUR);
	}
}
