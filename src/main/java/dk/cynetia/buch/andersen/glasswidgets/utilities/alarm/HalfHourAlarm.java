/*
 * Repeats a widget's service intent every thirty minutes, first thirty minutes after scheduling.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities.alarm;

import android.app.AlarmManager;

/** Every half hour. */
public class HalfHourAlarm extends RepeatingAlarm {
	public HalfHourAlarm() {
		super(AlarmManager.INTERVAL_HALF_HOUR);
	}
}
