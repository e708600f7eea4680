/*
 * Holds a date panel's abbreviate flag and its tap action, as loaded by
 * DatePanelStore.DatePanelSettingsDao.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.date.provider;

/**
 * The settings of a date panel.
 */
public class DatePanelSettings {
	public final boolean abbreviateDate;
	public final String hotSpot;

	public DatePanelSettings(boolean abbreviateDate, String hotSpot) {
		this.abbreviateDate = abbreviateDate;
		this.hotSpot = hotSpot;
	}
}
