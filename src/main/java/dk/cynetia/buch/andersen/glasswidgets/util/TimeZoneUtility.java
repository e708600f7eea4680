/*
 * Lists time zones for a picker and resolves a stored zone id back to a TimeZone. The list keeps
 * only region ids, sorts them by raw offset and then by id, and puts a "Default" entry first that
 * getTimeZone maps to the device's current zone.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

import android.content.Context;

import dk.cynetia.buch.andersen.glasswidgets.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The time zones a widget can show. The stored id "Default" follows the device's zone.
 */
public class TimeZoneUtility {

	public static final String DEFAULT_TIMEZONE_ID = "Default";

	private TimeZoneUtility() {}

	/**
	 * Returns "Default" first, then every region zone sorted by offset and name. Each entry holds
	 * "id", "name" and "gmt" (null for "Default").
	 */
	public static List<HashMap<String, Object>> getTimeZoneList(Context context) {
		List<TimeZone> zones = new ArrayList<TimeZone>();
		for (String id : TimeZone.getAvailableIDs()) {
			// Ids without a slash and the Etc/ and SystemV/ groups are left out, keeping only
			// region ids such as America/New_York.
			if (id.contains("/") && !id.startsWith("Etc/") && !id.startsWith("SystemV/")) {
				zones.add(TimeZone.getTimeZone(id));
			}
		}
		zones.sort(Comparator.comparingInt(TimeZone::getRawOffset).thenComparing(TimeZone::getID));

		List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		result.add(createEntry(DEFAULT_TIMEZONE_ID, context.getString(R.string.default_timezone_label), null));
		for (TimeZone zone : zones) {
			int minutes = Math.abs(zone.getRawOffset()) / 60000;
			// E.g. a raw offset of -12600000 ms gives 210 minutes, formatted as GMT-03:30;
			// daylight saving is not included, since only the raw offset is used.
			String gmt = String.format("GMT%s%02d:%02d", zone.getRawOffset() < 0 ? "-" : "+", minutes / 60, minutes % 60);
			// Underscores become spaces in the shown name; the id stays unchanged for storage.
			result.add(createEntry(zone.getID(), zone.getID().replace('_', ' '), gmt));
		}
		return result;
	}

	/**
	 * Maps "Default" and null to the device's current zone, and any other id through
	 * TimeZone.getTimeZone.
	 */
	public static TimeZone getTimeZone(String id) {
		if (id == null || id.equals(DEFAULT_TIMEZONE_ID)) {
			return TimeZone.getDefault();
		}
		return TimeZone.getTimeZone(id);
	}

	private static HashMap<String, Object> createEntry(String id, String name, String gmt) {
		HashMap<String, Object> entry = new HashMap<String, Object>();
		entry.put("id", id);
		entry.put("name", name);
		entry.put("gmt", gmt);
		return entry;
	}
}
