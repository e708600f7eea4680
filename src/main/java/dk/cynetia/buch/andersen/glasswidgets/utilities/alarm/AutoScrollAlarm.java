/*
 * Repeats a widget's service intent every 60,000 ms, first one minute after scheduling.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities.alarm;

/** Every minute: the news list's auto scroll. */
public class AutoScrollAlarm extends RepeatingAlarm {
	public AutoScrollAlarm() {
		super(60 * 1000L);
	}
}
