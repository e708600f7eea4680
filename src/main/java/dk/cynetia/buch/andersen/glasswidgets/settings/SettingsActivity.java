/*
 * Builds a scrolling screen with one heading and one container per panel of the widget's layout,
 * and fills each container with the settings fragment that panel creates. The widget id comes from
 * the launching intent, and on stop two requests go to GlassWidgetsService: one to redraw this
 * widget and one to refresh it by its widget-id URI. Because the fragments save in onPause, which
 * comes before onStop, the service sees the new settings.
 */
package dk.cynetia.buch.andersen.glasswidgets.settings;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.GlassWidgetsService;
import dk.cynetia.buch.andersen.glasswidgets.panels.GlassPanel;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.SettingsStore;
import dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents;

/**
 * The settings screen of a panels widget: for each of its panels, the panel's name as a heading
 * and the panel's settings. Leaving the screen asks GlassWidgetsService to redraw the widget and
 * to have its panels fetch at once.
 */
public class SettingsActivity extends Activity {

	private int appWidgetId;

	public static void start(Context context, int appWidgetId) {
		Intent intent = new Intent(context, SettingsActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// NEW_TASK lets this be started from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		LinearLayout sections = new LinearLayout(this);
		sections.setOrientation(LinearLayout.VERTICAL);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(sections);
		setContentView(scrollView);
		// The colours are loaded once and handed to every panel's fragment factory.
		WidgetStyle config = SettingsStore.colorSettings.load(this, appWidgetId);
		int sectionId = 0;
		for (GlassPanel panel : SettingsStore.panelSettings.load(this, appWidgetId).getPanels()) {
			TextView heading = new TextView(this);
			heading.setText(panel.getName(this));
			sections.addView(heading);
			FrameLayout section = new FrameLayout(this);
			section.setId(++sectionId); // the same ids on every create, for the restored fragments
			sections.addView(section);
			if (savedInstanceState == null) { // else the fragment manager restores the fragments
				getFragmentManager().beginTransaction().add(section.getId(), panel.createSettingsFragment(appWidgetId, config)).commit();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The widget is first redrawn from the saved settings, then the refresh asks its panels to
		// fetch again.
		Intent update = new Intent(this, GlassWidgetsService.class);
		update.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_PROVIDER_UPDATE_WIDGETS");
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
		startService(update);
		Intent refresh = new Intent(this, GlassWidgetsService.class);
		refresh.setAction("dk.cynetia.buch.andersen.glasswidgets.ACTION_REQUEST_REFRESH_WIDGET");
		// The widget id travels in the data URI built by WidgetIdIntents rather than as an extra.
		refresh.setData(WidgetIdIntents.createUri(appWidgetId));
		startService(refresh);
	}
}
