/*
 * Repeats a widget's service intent every day, first one day after scheduling.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities.alarm;

import android.app.AlarmManager;

/** Every day. */
public class DailyAlarm extends RepeatingAlarm {
	public DailyAlarm() {
		super(AlarmManager.INTERVAL_DAY);
	}
}
