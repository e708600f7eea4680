package dk.cynetia.buch.andersen.glasswidgets.news;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.commonsware.cwac.colormixer.ColorPreference;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.LockUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeedPickerActivity;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.AppPreferenceClickListener;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.ContentPreferenceChangeListener;

/**
 * Activity for configuring an instance of the news widget.
 * 
 */
public class NewsConfigureActivity extends PreferenceActivity {
	// request codes for resources picked with a Picker Activity
	private static final int SELECT_LEFT_PANEL_APP_REQUEST_CODE = 0;
	private static final int SELECT_RIGHT_PANEL_APP_REQUEST_CODE = 1;
	private static final int SELECT_NEWS_FEED_REQUEST_CODE = 2;

	/** Preferences keys */
	public static final String LEFT_PANEL_CONTENT_KEY = "left_panel_content_key";
	public static final String LEFT_PANEL_APP_KEY = "left_panel_app_key";
	public static final String RIGHT_PANEL_CONTENT_KEY = "right_panel_content_key";
	public static final String RIGHT_PANEL_APP_KEY = "right_panel_app_key";
	public static final String NEWS_FEED_KEY = "news_feeds_key";
	public static final String DETAILS_KEY = "details_key";
	public static final String REFRESH_INTERVAL_KEY = "refresh_interval_key";
	public static final String AUTO_SCROLL_INTERVAL_KEY = "auto_scroll_interval_key";

	public static final String BACKGROUND_COLOR_KEY = "background_color_key";
	public static final String TEXT_COLOR_KEY = "text_color_key";
	private static final String BUY_UNLOCKER_KEY = "buy_unlocker_key";

	/** Default preference values */
	public static final String LEFT_PANEL_CONTENT_DEFAULT = "hint";
	public static final String LEFT_PANEL_APP_DEFAULT = null;
	public static final String RIGHT_PANEL_CONTENT_DEFAULT = "hint";
	public static final String DETAILS_DEFAULT = "headlines_and_content";
	public static final String REFRESH_INTERVAL_DEFAULT = "1h"; // 1 hour
	public static final String AUTO_SCROLL_INTERVAL_DEFAULT = "1m"; // 1 minute

	/** Name of shared preferences file */
	public static final String SHARED_PREFERENCES_NAME = NewsConfigureActivity.class
			.getName();

	/**
	 * Minimum time in milliseconds between two automated actions (refresh,
	 * autoscroll) of a widget: 30 seconds.
	 */
	public static final int MIN_INTERVAL_BETWEEN_ACTIONS = 1000 * 30;

	/** This id Android uses for this widget */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/** Store selections in Apps pickers */
	private String selectedLeftPanelApp = null;
	private String selectedRightPanelApp = null;
	private String selectedNewsDefinition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.news_widget_preferences);

		// receive the appWidgetId
		setResult(RESULT_CANCELED);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		// leaving the screen accepts the configuration
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));

		// display the current values on the content panels
		ListPreference leftPanelContentPreference = (ListPreference) findPreference(LEFT_PANEL_CONTENT_KEY);
		Preference leftPanelAppPreference = findPreference(LEFT_PANEL_APP_KEY);
		leftPanelContentPreference
				.setOnPreferenceChangeListener(new ContentPreferenceChangeListener(
						leftPanelAppPreference,
						R.string.panels_preferences_left_panel_app_summary));
		ListPreference rightPanelContentPreference = (ListPreference) findPreference(RIGHT_PANEL_CONTENT_KEY);
		Preference rightPanelAppPreference = findPreference(RIGHT_PANEL_APP_KEY);
		rightPanelContentPreference
				.setOnPreferenceChangeListener(new ContentPreferenceChangeListener(
						rightPanelAppPreference,
						R.string.panels_preferences_right_panel_app_summary));

		// Let user pick which app to use in app panel
		leftPanelAppPreference
				.setOnPreferenceClickListener(new AppPreferenceClickListener(
						this, SELECT_LEFT_PANEL_APP_REQUEST_CODE));
		rightPanelAppPreference
				.setOnPreferenceClickListener(new AppPreferenceClickListener(
						this, SELECT_RIGHT_PANEL_APP_REQUEST_CODE));

		// Let user pick which feed(s) to use
		Preference newsFeedsPreference = findPreference(NEWS_FEED_KEY);
		newsFeedsPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(NewsConfigureActivity.this,
								NewsFeedPickerActivity.class);
						// The current definition goes to the picker, and the result comes back
						// under the same extra name.
						intent.putExtra("newsFeedDefinition",
								selectedNewsDefinition);
						startActivityForResult(intent,
								SELECT_NEWS_FEED_REQUEST_CODE);
						return true;
					}
				});

		loadPreferences();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not once in onCreate, so lock state is rechecked each time the
		// screen comes back to the front.
		initializeLockedPreferences();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A screen opened without a widget id has nothing to save or update.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			return;
		}
		// Saving must come before the init request so the service reads the values just committed.
		// This runs on every stop, not only on final exit.
		savePreferences();
		NewsService.startNewsService(this, NewsService.ACTION_INIT_NEWS, appWidgetId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == SELECT_LEFT_PANEL_APP_REQUEST_CODE) {
				// The picked app is kept as an intent-scheme URI string, which Intent.parseUri can
				// turn back into an Intent.
				selectedLeftPanelApp = data.toUri(Intent.URI_INTENT_SCHEME);
			} else if (requestCode == SELECT_RIGHT_PANEL_APP_REQUEST_CODE) {
				selectedRightPanelApp = data.toUri(Intent.URI_INTENT_SCHEME);
			} else if (requestCode == SELECT_NEWS_FEED_REQUEST_CODE) {
				// Results with any other code, or not RESULT_OK, or without data, are ignored, and
				// the earlier selection stays.
				selectedNewsDefinition = data
						.getStringExtra("newsFeedDefinition");
			}
		}
	}

	private void initializeLockedPreferences() {
		// get references
		Preference backgroundColorPreference = findPreference(BACKGROUND_COLOR_KEY);
		Preference textColorPreference = findPreference(TEXT_COLOR_KEY);
		Preference buyUnlockerPreference = findPreference(BUY_UNLOCKER_KEY);

		LockUtility.lockPreference(backgroundColorPreference,
				R.string.locked_preference_summary,
				R.string.appearance_preferences_background_color_summary);
		LockUtility.lockPreference(textColorPreference,
				R.string.locked_preference_summary,
				R.string.appearance_preferences_text_color_summary);

		// only show the "Get Unlocker" preference if needed
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		LockUtility.showOrHideBuyUnlockerPreference(preferenceScreen,
				buyUnlockerPreference);
	}

	/**
	 * Read preferences from application store, and update UI.
	 */
	private void loadPreferences() {
		// get access to saved preferences
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME,
				MODE_PRIVATE);

		// get stored preference for left panel
		String leftPanelContentValue = prefs.getString(LEFT_PANEL_CONTENT_KEY
				+ appWidgetId, LEFT_PANEL_CONTENT_DEFAULT);
		ListPreference leftPanelContentPreference = (ListPreference) findPreference(LEFT_PANEL_CONTENT_KEY);
		leftPanelContentPreference.setValue(leftPanelContentValue);
		// ListPreference.setValue does not notify the change listener, so it is called directly.
		// This brings the paired app preference into line with the loaded value.
		leftPanelContentPreference
				.getOnPreferenceChangeListener()
				.onPreferenceChange(leftPanelContentPreference,
						leftPanelContentValue);

		// get stored preference for right panel
		String rightPanelContentValue = prefs.getString(RIGHT_PANEL_CONTENT_KEY
				+ appWidgetId, RIGHT_PANEL_CONTENT_DEFAULT);
		ListPreference rightPanelContentPreference = (ListPreference) findPreference(RIGHT_PANEL_CONTENT_KEY);
		rightPanelContentPreference.setValue(rightPanelContentValue);
		rightPanelContentPreference
				.getOnPreferenceChangeListener()
				.onPreferenceChange(rightPanelContentPreference,
						rightPanelContentValue);

		// get stored feed definition(s)
		selectedNewsDefinition = getNewsFeedDefinition(this, prefs, appWidgetId);

		// show/hide news details
		String detailsValue = prefs.getString(DETAILS_KEY + appWidgetId,
				DETAILS_DEFAULT);
		ListPreference detailsPreference = (ListPreference) findPreference(DETAILS_KEY);
		detailsPreference.setValue(detailsValue);

		// get stored preference for refresh interval
		String refreshIntervalValue = prefs.getString(REFRESH_INTERVAL_KEY
				+ appWidgetId, REFRESH_INTERVAL_DEFAULT);
		ListPreference refreshIntervalPreference = (ListPreference) findPreference(REFRESH_INTERVAL_KEY);
		refreshIntervalPreference.setValue(refreshIntervalValue);

		// get stored preference for autoscroll interval
		String autoscrollIntervalValue = prefs.getString(
				AUTO_SCROLL_INTERVAL_KEY + appWidgetId,
				AUTO_SCROLL_INTERVAL_DEFAULT);
		ListPreference autoscrollIntervalPreference = (ListPreference) findPreference(AUTO_SCROLL_INTERVAL_KEY);
		autoscrollIntervalPreference.setValue(autoscrollIntervalValue);

		// get stored background color
		int backgroundColorValue = prefs.getInt(BACKGROUND_COLOR_KEY
				+ appWidgetId, getResources().getColor(
				R.color.default_background_color));
		ColorPreference backgroundColorPreference = (ColorPreference) findPreference(BACKGROUND_COLOR_KEY);
		backgroundColorPreference.setColor(backgroundColorValue);

		// get stored text color
		int textColorValue = prefs.getInt(TEXT_COLOR_KEY + appWidgetId,
				getResources().getColor(R.color.default_text_color));
		ColorPreference textColorPreference = (ColorPreference) findPreference(TEXT_COLOR_KEY);
		textColorPreference.setColor(textColorValue);
	}

	/**
	 * Save preferences.
	 */
	private void savePreferences() {
		// Save all values to shared preferences storage
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME,
				MODE_PRIVATE);
		Editor editor = prefs.edit();

		// store left panel preferences
		ListPreference leftPanelContentPreference = (ListPreference) findPreference(LEFT_PANEL_CONTENT_KEY);
		editor.putString(LEFT_PANEL_CONTENT_KEY + appWidgetId,
				leftPanelContentPreference.getValue());
		// An app is written only when one was picked in this session. Otherwise any value stored
		// earlier is kept.
		if (selectedLeftPanelApp != null) {
			editor.putString(LEFT_PANEL_APP_KEY + appWidgetId,
					selectedLeftPanelApp);
		}

		// store right panel preferences
		if (selectedRightPanelApp != null) {
			editor.putString(RIGHT_PANEL_APP_KEY + appWidgetId,
					selectedRightPanelApp);
		}
		ListPreference rightPanelContentPreference = (ListPreference) findPreference(RIGHT_PANEL_CONTENT_KEY);
		editor.putString(RIGHT_PANEL_CONTENT_KEY + appWidgetId,
				rightPanelContentPreference.getValue());

		// store feed definitions
		if (selectedNewsDefinition != null) {
			editor.putString(NEWS_FEED_KEY + appWidgetId, selectedNewsDefinition);
		}

		// store news details
		ListPreference detailsPreference = (ListPreference) findPreference(DETAILS_KEY);
		editor.putString(DETAILS_KEY + appWidgetId,
				detailsPreference.getValue());

		// store refresh interval
		ListPreference refreshIntervalPreference = (ListPreference) findPreference(REFRESH_INTERVAL_KEY);
		editor.putString(REFRESH_INTERVAL_KEY + appWidgetId,
				refreshIntervalPreference.getValue());

		// store autoscroll interval
		ListPreference autoscrollIntervalPreference = (ListPreference) findPreference(AUTO_SCROLL_INTERVAL_KEY);
		editor.putString(AUTO_SCROLL_INTERVAL_KEY + appWidgetId,
				autoscrollIntervalPreference.getValue());

		// store background color
		ColorPreference backgroundColorPreference = (ColorPreference) findPreference(BACKGROUND_COLOR_KEY);
		editor.putInt(BACKGROUND_COLOR_KEY + appWidgetId,
				backgroundColorPreference.getColor());

		// store text color
		ColorPreference textColorPreference = (ColorPreference) findPreference(TEXT_COLOR_KEY);
		editor.putInt(TEXT_COLOR_KEY + appWidgetId,
				textColorPreference.getColor());

		// commit writes synchronously, so the values are stored before onStop sends the init
		// request.
		editor.commit();
	}

	/**
	 * Extract feed definitions from preferences. If no preference is found,
	 * returns the default value.
	 * 
	 * @return feed definitions
	 */
	public static String getNewsFeedDefinition(Context context,
			SharedPreferences prefs, int appWidgetId) {
		// get feed definitions
		String newsFeedDefinition = prefs.getString(NEWS_FEED_KEY
				+ appWidgetId, null);
		// A missing entry yields the default from resources, so callers never receive null.
		if (newsFeedDefinition == null) {
			newsFeedDefinition = context
					.getString(R.string.news_feed_picker_default);
		}
		return newsFeedDefinition;
	}

	public static String getNewsFeedLabel(Context context,
			SharedPreferences prefs, int appWidgetId) {
		String newsFeedDefintion = getNewsFeedDefinition(context, prefs,
				appWidgetId);
		NewsFeed feed = new NewsFeed(newsFeedDefintion);
		return feed.getLabel();
	}

	/**
	 * Clears all preferences referring to a specific appWidgetId. Should be
	 * called when preferences are no longer needed.
	 */
	public static void clearPreferences(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		Editor editor = prefs.edit();
		// Must list every per-widget key written above. A key added elsewhere and not here stays
		// behind after the widget is removed.
		editor.remove(LEFT_PANEL_CONTENT_KEY + appWidgetId);
		editor.remove(LEFT_PANEL_APP_KEY + appWidgetId);
		editor.remove(RIGHT_PANEL_CONTENT_KEY + appWidgetId);
		editor.remove(RIGHT_PANEL_APP_KEY + appWidgetId);
		editor.remove(NEWS_FEED_KEY + appWidgetId);
		editor.remove(DETAILS_KEY + appWidgetId);
		editor.remove(REFRESH_INTERVAL_KEY + appWidgetId);
		editor.remove(AUTO_SCROLL_INTERVAL_KEY + appWidgetId);
		editor.remove(BACKGROUND_COLOR_KEY + appWidgetId);
		editor.remove(TEXT_COLOR_KEY + appWidgetId);
		editor.commit();
	}

	/**
	 * Check if instance is showing hint panels. An instance is showing hint
	 * panels if both the left and the right panel show the HINT layout.
	 * 
	 * @return true if showing hint panels, otherwise false.
	 */
	public static boolean isShowingHintPanels(SharedPreferences prefs,
			int appWidgetId) {
		String leftPanelContent = prefs.getString(LEFT_PANEL_CONTENT_KEY
				+ appWidgetId, LEFT_PANEL_CONTENT_DEFAULT);
		String rightPanelContent = prefs.getString(RIGHT_PANEL_CONTENT_KEY
				+ appWidgetId, RIGHT_PANEL_CONTENT_DEFAULT);
		// Both panels must hold "hint". Missing keys count as "hint", so a widget with no stored
		// settings shows hint panels.
		return leftPanelContent.equals(LEFT_PANEL_CONTENT_DEFAULT)
				&& rightPanelContent.equals(RIGHT_PANEL_CONTENT_DEFAULT);
	}

	/**
	 * Hides hint panels, by putting value LABEL in left panel, and NEWS ITEMS
	 * in right panel.
	 */
	public static void hideHintPanels(SharedPreferences prefs, int appWidgetId) {
		Editor editor = prefs.edit();
		// Only the two content keys change; all other settings for the widget stay as they are.
		editor.putString(LEFT_PANEL_CONTENT_KEY + appWidgetId, "label");
		editor.putString(RIGHT_PANEL_CONTENT_KEY + appWidgetId, "news_items");
		editor.commit();
	}

	/**
	 * Reset all locked preferences. If the user is not unlocked, this means
	 * that all values below should be their default values.
	 */
	public static void resetLockedPreferences(Context context, int appWidgetId) {
		// When unlocked, stored colors are left as they are. Otherwise both colors are overwritten
		// with the resource defaults.
		if (!LockUtility.isUnlocked(context)) {
			SharedPreferences prefs = context.getSharedPreferences(
					SHARED_PREFERENCES_NAME, MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putInt(
					BACKGROUND_COLOR_KEY + appWidgetId,
					context.getResources().getColor(
							R.color.default_background_color));
			editor.putInt(TEXT_COLOR_KEY + appWidgetId, context.getResources()
					.getColor(R.color.default_text_color));
			editor.commit();
		}
	}

}
