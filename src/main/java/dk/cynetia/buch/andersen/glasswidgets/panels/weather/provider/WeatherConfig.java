/*
 * Holds one weather panel's settings as read by WeatherContract.Settings.get, which fills a
 * default for anything not stored; the fields are final, so a changed setting means loading a new
 * instance.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.weather.provider;

/**
 * The settings of a weather panel.
 */
public class WeatherConfig {
	/** The place, or null or "GPS" for the device's position. */
	public final String location;
	/** 0 for Celsius, 1 for Fahrenheit. */
	public final int displayUnit;
	/** 0, 1 or 2 for the short, medium or long update interval (1 when none is stored). */
	public final int updateFrequency;
	public final int requestOption;
	public final String clickAction;

	public WeatherConfig(String location, int displayUnit, int updateFrequency, int requestOption, String clickAction) {
		this.location = location;
		this.displayUnit = displayUnit;
		this.updateFrequency = updateFrequency;
		this.requestOption = requestOption;
		this.clickAction = clickAction;
	}

	/** Whether the panel follows the device's position rather than a fixed place. */
	public boolean followsDevice() {
		// Both forms count: null is what a panel with no stored location gets, and "GPS" is what
		// the settings screen writes back for it.
		return location == null || location.equals("GPS");
	}
}
