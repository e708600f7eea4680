/*
 * Immutable holder of the four corner tap actions, built by SettingsStore.hotSpotSettings from one
 * hot_spot_settings row; each field is the stored text of its column, or null when that column is
 * unset.
 */
package dk.cynetia.buch.andersen.glasswidgets.settings.provider;

/**
 * The tap action of each corner of a panels widget, as HotSpotIntents reads it; null for none.
 */
public class HotSpotSettings {
	public final String upperLeft;
	public final String upperRight;
	public final String lowerLeft;
	public final String lowerRight;

	public HotSpotSettings(String upperLeft, String upperRight, String lowerLeft, String lowerRight) {
		this.upperLeft = upperLeft;
		this.upperRight = upperRight;
		this.lowerLeft = lowerLeft;
		this.lowerRight = lowerRight;
	}
}
