/*
 * A right-side glass panel shows a clock with an optional date line and next-alarm line instead of
 * list items. update() loads the ClockSettings for a config id, builds the clock layout, and sets
 * it as the empty view of the parent list, whose adapter is bound to EmptyRemoteViewsService; a
 * click on it fires the hot spot intent. When the alarm is shown, refresh() registers an observer
 * on the next-alarm system setting that sends a redraw intent to GlassWidgetsService, and
 * onPanelRemoved() unregisters it. Deleting a panel also deletes its stored settings.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.clock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.app.Fragment;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.GlassWidgetsService;
import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.GlassPanelRight;
import dk.cynetia.buch.andersen.glasswidgets.panels.clock.provider.ClockProvider;
import dk.cynetia.buch.andersen.glasswidgets.panels.clock.provider.ClockSettings;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;
import dk.cynetia.buch.andersen.glasswidgets.utilities.EmptyRemoteViewsService;
import dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents;
import dk.cynetia.buch.andersen.glasswidgets.utilities.DisplayUtils;
import dk.cynetia.buch.andersen.glasswidgets.utilities.HotSpotIntents;
import dk.cynetia.buch.andersen.glasswidgets.utilities.UriObserverRegistry;

import java.util.Locale;

public class ClockPanel extends GlassPanelRight {

	@Override
	public Fragment createSettingsFragment(int configId, WidgetStyle config) {
		return ClockSettingsFragment.newInstance(configId, config);
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.panel_clock_name);
	}

	/**
	 * This panel has no empty text, click intent or list service of its own. update() puts the clock
	 * into the empty view and sets the click there.
	 */
	@Override
	protected CharSequence createEmptyText(Context context, int configId) {
		return null;
	}

	@Override
	protected PendingIntent createClickIntent(Context context, int configId) {
		return null;
	}

	@Override
	protected Intent createServiceIntent(Context context, int configId) {
		return null;
	}

	@Override
	public void update(Context context, int configId, WidgetStyle config, RemoteViews parent) {
		// Load current settings
		ClockSettings settings = ClockProvider.ClockSettingsLoader.load(context, configId);

		// Calculate clock font size
		boolean showDate = settings.showDate;
		boolean showAlarm = settings.showAlarm;
		// The third argument tells DisplayUtils whether a date or alarm line shares the panel with
		// the time.
		float fontSize = DisplayUtils.calculateFontSize(context, settings.textSize, showDate || showAlarm);

		// Get date text
		String datePattern;
		if(Build.VERSION.SDK_INT > 18) {
			datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "dEEEEMMMyyyy");
		} else {
			datePattern = "EEEE d MMM yyyy";
		}
		// This is a format pattern, not formatted text; it goes to the date view's setFormat12Hour
		// and setFormat24Hour, so that view formats the date itself.
		String dateText = showDate ? datePattern : "";

		// Get alarm text
		String alarmText = showAlarm ? ClockProvider.getAlarmText(context) : "";

		// Build layout
		RemoteViews panel = new RemoteViews(context.getPackageName(), R.layout.widget_panel_right_clock);

		panel.setTextColor(R.id.panel_clock_date, config.textColor);
		panel.setTextColor(R.id.panel_clock_time, config.textColor);
		panel.setTextColor(R.id.panel_clock_alarm, config.textColor);

		// When only one extra line is shown, the other one is INVISIBLE and keeps its space; when
		// neither is shown, both are GONE. For example, showDate true and showAlarm false gives
		// date VISIBLE and alarm INVISIBLE.
		panel.setViewVisibility(R.id.panel_clock_date, showDate ? View.VISIBLE : (showAlarm ? View.INVISIBLE : View.GONE));
		panel.setCharSequence(R.id.panel_clock_date, "setFormat12Hour", dateText);
		panel.setCharSequence(R.id.panel_clock_date, "setFormat24Hour", dateText);

		panel.setTextViewTextSize(R.id.panel_clock_time, TypedValue.COMPLEX_UNIT_PX, fontSize);
		panel.setString(R.id.panel_clock_time, "setTimeZone", settings.timeZone);

		panel.setViewVisibility(R.id.panel_clock_alarm, showAlarm ? View.VISIBLE : (showDate ? View.INVISIBLE : View.GONE));
		panel.setTextViewText(R.id.panel_clock_alarm, alarmText);

		// Create service intent
		Intent serviceIntent = new Intent(context, EmptyRemoteViewsService.class);
		// The config id URI keeps each panel's service intent distinct, because intents that
		// differ only in extras compare equal.
		serviceIntent.setData(WidgetIdIntents.createUri(configId));

		// Create hotSpot intent
		PendingIntent hotSpotIntent = HotSpotIntents.createPendingIntent(context, configId, settings.hotSpot);

		// Add to parent remote views
		parent.setRemoteAdapter(listViewId, serviceIntent);
		// The old content is cleared first so that repeated updates do not stack clock layouts in
		// the empty view.
		parent.removeAllViews(emptyViewId);
		parent.addView(emptyViewId, panel);
		parent.setEmptyView(listViewId, emptyViewId);
		parent.setOnClickPendingIntent(emptyViewId, hotSpotIntent);
	}

	@Override
	public void refresh(Context context, int configId) {
		ClockSettings settings = ClockProvider.ClockSettingsLoader.load(context, configId);
		// The observer is registered only when the alarm line is shown, since only then does the
		// panel show the next-alarm setting.
		if (settings.showAlarm) {
			Uri uri = Settings.System.getUriFor(Settings.System.NEXT_ALARM_FORMATTED);
			Intent intent = createRedrawIntent(context, configId);
			UriObserverRegistry.getInstance(context).register(configId, uri, intent);
		}
	}

	@Override
	public void onPanelRemoved(Context context, int configId) {
		ClockSettings settings = ClockProvider.ClockSettingsLoader.load(context, configId);
		if (settings.showAlarm) {
			Uri uri = Settings.System.getUriFor(Settings.System.NEXT_ALARM_FORMATTED);
			// This removes the same config id and URI pair that refresh() registered.
			UriObserverRegistry.getInstance(context).unregister(configId, uri);
		}
	}

	@Override
	public boolean hasScrollingItems() {
		return false;
	}

	@Override
	public boolean onUserPresent(Context context, int configId) {
		ClockSettings settings = ClockProvider.ClockSettingsLoader.load(context, configId);
		// The result is true only when the alarm line is shown; nothing else decides it.
		return settings.showAlarm;
	}

	@Override
	public boolean hasAutoRefresh(Context context, int configId) {
		ClockSettings settings = ClockProvider.ClockSettingsLoader.load(context, configId);
		return settings.showAlarm;
	}

	@Override
	public void onPanelDeleted(Context context, int configId) {
		// Unregistering must come first, because onPanelRemoved() loads the settings that delete()
		// then removes.
		onPanelRemoved(context, configId);
		ClockProvider.delete(context, configId);
	}

	/**
	 * The intent targets GlassWidgetsService with the redraw action and carries the config id in
	 * its data URI.
	 */
	private Intent createRedrawIntent(Context context, int configId) {
		Intent intent = new Intent(context, GlassWidgetsService.class);
		intent.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_REDRAW_WIDGET");
		intent.setData(WidgetIdIntents.createUri(configId));
		return intent;
	}

}
