/*
 * Repeats a widget's service intent every twelve hours, first twelve hours after scheduling.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities.alarm;

import android.app.AlarmManager;

/** Every twelve hours. */
public class HalfDayAlarm extends RepeatingAlarm {
	public HalfDayAlarm() {
		super(AlarmManager.INTERVAL_HALF_DAY);
	}
}
