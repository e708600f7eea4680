/*
 * Holds one clock panel's settings as loaded by ClockProvider.ClockSettingsLoader.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.clock.provider;

/**
 * The settings of a clock panel.
 */
public class ClockSettings {
	/**
	 * Both flags come from int columns, with non-zero meaning true.
	 */
	public final boolean showDate;
	public final boolean showAlarm;
	/** The size of the time in sp. */
	public final int textSize;
	/** The zone id, or null for the device's zone. */
	public final String timeZone;
	/**
	 * The tap action from the intent column; HotSpotIntents.DEFAULT_HOT_SPOT when none is stored.
	 */
	public final String hotSpot;

	public ClockSettings(boolean showDate, boolean showAlarm, int textSize, String timeZone, String hotSpot) {
		this.showDate = showDate;
		this.showAlarm = showAlarm;
		this.textSize = textSize;
		this.timeZone = timeZone;
		this.hotSpot = hotSpot;
	}
}
