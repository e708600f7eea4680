/*
 * Converts panel text sizes from sp or dp to pixels with the device's display metrics, and picks
 * the date pattern for each part of the device's date order; every member is static.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities;

import android.content.Context;
import android.util.TypedValue;

/**
 * Text sizes and date formats of the panels.
 */
public class DisplayUtils {

	private DisplayUtils() {
	}

	/** The size in pixels of text of the given size in sp; a smaller one when a second line shares the panel. */
	public static float calculateFontSize(Context context, int textSizeSp, boolean withSecondLine) {
		// A second line scales the text to three quarters, e.g. 16 sp becomes 12 sp before the
		// conversion to pixels.
		float size = withSecondLine ? textSizeSp * 0.75f : textSizeSp;
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics());
	}

	/** The size in pixels of text of the given size in dp. */
	public static float getTextSize(Context context, int textSizeDp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSizeDp, context.getResources().getDisplayMetrics());
	}

	/**
	 * The date format for one part of DateFormat.getDateFormatOrder: 'd' (the day, shown as the
	 * weekday), 'M' (the month) or 'y' (the year); day and month abbreviated when asked.
	 */
	public static String getDateFormat(char part, boolean abbreviate) {
		// Any part other than 'd' or 'M' gets the four-digit year, and the year is never
		// abbreviated.
		switch (part) {
			case 'd':
				return abbreviate ? "EEE" : "EEEE";
			case 'M':
				return abbreviate ? "MMM" : "MMMM";
			default:
				return "yyyy";
		}
	}
}
