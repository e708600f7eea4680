/*
 * Repeats a widget's service intent every fifteen minutes, first fifteen minutes after scheduling.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities.alarm;

import android.app.AlarmManager;

/** Every quarter of an hour. */
public class QuarterHourAlarm extends RepeatingAlarm {
	public QuarterHourAlarm() {
		super(AlarmManager.INTERVAL_FIFTEEN_MINUTES);
	}
}
