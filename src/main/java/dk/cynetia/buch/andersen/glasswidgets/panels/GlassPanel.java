/*
 * Base type of the panels of the panels widget: each subclass draws itself with update, supplies
 * its settings screen through createSettingsFragment, and overrides only the hooks it needs. The
 * hooks here do nothing and the boolean queries answer false. A panel with no background data,
 * alarms or scrolling list therefore needs only getName, createSettingsFragment and update.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels;

import android.app.Fragment;
import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;

/**
 * A panel of the panels widget. The widget creates one per slot from the class name stored in
 * the widget's panel settings, and calls it when the widget is drawn, refreshed and removed.
 */
public abstract class GlassPanel {

	/** The heading of the panel's section in the settings screen. */
	public abstract String getName(Context context);

	/**
	 * Builds this panel's settings screen for the given widget; the panel fragments shown do it
	 * through their newInstance(appWidgetId, config).
	 */
	public abstract Fragment createSettingsFragment(int appWidgetId, WidgetStyle config);

	/** Draws the panel into its slot of the widget's views. */
	public abstract void update(Context context, int appWidgetId, WidgetStyle config, RemoteViews widget);

	/** Sets up the panel's alarms and observers and starts fetching its data. */
	public void refresh(Context context, int appWidgetId) {
	}

	/** Called when the widget is asked to refresh; true when the panel needs a redraw for it. */
	public boolean hasAutoRefresh(Context context, int appWidgetId) {
		return false;
	}

	/**
	 * False here; it takes no context or widget id, so an override can answer only from the panel
	 * object itself.
	 */
	public boolean isAutoRefresh() {
		return false;
	}

	/** Called when the user unlocks the screen; true when the panel needs a redraw for it. */
	public boolean onUserPresent(Context context, int appWidgetId) {
		return false;
	}

	/** True for a panel whose list items scroll. */
	public boolean hasScrollingItems() {
		return false;
	}

	/** Cancels the panel's alarms and observers. */
	public void onPanelRemoved(Context context, int appWidgetId) {
	}

	/** Cancels the panel's alarms and observers and deletes its stored rows. */
	public void onPanelDeleted(Context context, int appWidgetId) {
	}

	public void onOpenSettings(Context context, int appWidgetId) {
	}
}
