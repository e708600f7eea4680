/*
 * Immutable holder of a widget's text, background and divider colours as int colour values, built
 * by SettingsStore.colorSettings with resource defaults for any colour not stored.
 */
package dk.cynetia.buch.andersen.glasswidgets.settings.provider;

/**
 * The colours of a panels widget.
 */
public class WidgetStyle {
	public final int textColor;
	public final int backgroundColor;
	public final int dividerColor;

	public WidgetStyle(int textColor, int backgroundColor, int dividerColor) {
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
		this.dividerColor = dividerColor;
	}
}
