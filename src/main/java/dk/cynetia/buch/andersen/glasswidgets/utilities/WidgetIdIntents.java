/*
 * Writes a widget id, and optionally a user-initiated flag, into the path of a glasswidgets: data
 * URI and reads them back. Because intent matching compares data URIs, each widget's intents stay
 * distinct PendingIntents even when they share an action.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

/**
 * Carries a widget id in an intent's data URI, e.g. glasswidgets:/5, so that the intents of
 * different widgets are different PendingIntents. The id is always the last path segment.
 */
public class WidgetIdIntents {

	private WidgetIdIntents() {
	}

	public static Uri createUri(int appWidgetId) {
		return Uri.parse("glasswidgets:").buildUpon().appendPath(Integer.toString(appWidgetId)).build();
	}

	/** A URI that also tells whether the user asked for the refresh, e.g. glasswidgets:/true/5. */
	public static Uri createRefreshUri(int appWidgetId, boolean userInitiated) {
		return Uri.parse("glasswidgets:").buildUpon().appendPath(Boolean.toString(userInitiated))
				.appendPath(Integer.toString(appWidgetId)).build();
	}

	/** The widget id of the intent's data, or INVALID_APPWIDGET_ID when it has none. */
	public static int getAppWidgetId(Intent intent) {
		Uri data = intent.getData();
		if (data == null || data.getLastPathSegment() == null) {
			return AppWidgetManager.INVALID_APPWIDGET_ID;
		}
		try {
			// For glasswidgets:/true/5 the last segment is "5", so refresh URIs read back the same
			// id; a non-numeric last segment such as "true" gives INVALID_APPWIDGET_ID.
			return Integer.parseInt(data.getLastPathSegment());
		} catch (NumberFormatException e) {
			return AppWidgetManager.INVALID_APPWIDGET_ID;
		}
	}

	public static boolean isUserInitiated(Intent intent) {
		List<String> segments = intent.getData() == null ? null : intent.getData().getPathSegments();
		// Reads the segment before the id: glasswidgets:/true/5 gives true, while glasswidgets:/5
		// has only one segment and gives false.
		return segments != null && segments.size() >= 2 && Boolean.parseBoolean(segments.get(segments.size() - 2));
	}
}
