/*
 * Preference screen that configures one clock widget, chosen by the widget id in the launching
 * intent. onCreate builds the timezone list, wires listeners that clear the widget's weather cache
 * when the location, unit or geolocation choice changes, and then loads the stored values. onStop
 * writes every value back under keys of the form key plus widget id and asks ClockService to
 * initialise that widget. The static helpers read and change the same per-widget keys for other
 * callers: they clear them, test and switch the panel contents, and reset the locked colours.
 */
package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.commonsware.cwac.colormixer.ColorPreference;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.LockUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeZoneUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.AppPreferenceClickListener;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.ContentPreferenceChangeListener;

import java.util.HashMap;
import java.util.List;

/**
 * The configuration screen for the {@link ClockAppWidgetProvider} AppWidget.
 */
@SuppressWarnings( "deprecation" )
public class ClockConfigureActivity extends PreferenceActivity
{
	/**
	 * Request codes tell onActivityResult which panel's app picker has returned.
	 */
	private static final int SELECT_LEFT_PANEL_APP_REQUEST_CODE = 0;
	private static final int SELECT_RIGHT_PANEL_APP_REQUEST_CODE = 1;

	private static final String BUY_UNLOCKER_KEY = "buy_unlocker_key";

	/**
	 * The instance methods and the static helpers all use this one preferences file, named after
	 * the class.
	 */
	public static final String SHARED_PREFERENCES_NAME = ClockConfigureActivity.class.getName();

	/**
	 * Each key names a preference on the screen and, with the widget id appended, its stored
	 * entry; for example "location_key" with widget 42 is stored as "location_key42".
	 */
	public static final String LEFT_PANEL_CONTENT_KEY = "left_panel_content_key";
	public static final String LEFT_PANEL_CONTENT_DEFAULT = "hint";
	public static final String LEFT_PANEL_APP_KEY = "left_panel_app_key";
	/**
	 * A null default means the panel app entry is written only after an app has been picked.
	 */
	public static final String LEFT_PANEL_APP_DEFAULT = null;

	public static final String RIGHT_PANEL_CONTENT_KEY = "right_panel_content_key";
	public static final String RIGHT_PANEL_CONTENT_DEFAULT = "hint";
	public static final String RIGHT_PANEL_APP_KEY = "right_panel_app_key";
	public static final String RIGHT_PANEL_APP_DEFAULT = null;

	public static final String LOCATION_KEY = "location_key";
	public static final String LOCATION_DEFAULT = "";
	public static final String GEOLOCATION_KEY = "geolocation_key";
	public static final boolean GEOLOCATION_DEFAULT = false;
	public static final String TEMPERATURE_UNIT_KEY = "temperature_unit_key";
	public static final String TEMPERATURE_UNIT_DEFAULT = "C";
	public static final String REFRESH_INTERVAL_KEY = "refresh_interval_key";
	public static final String REFRESH_INTERVAL_DEFAULT = "12h";
	public static final String TIMEZONE_KEY = "timezone_key";
	public static final String TIMEZONE_DEFAULT = "Default";
	public static final String TIME_FORMAT_KEY = "time_format_key";
	public static final String TIME_FORMAT_DEFAULT = "24_hour";
	public static final String DATE_FORMAT_KEY = "date_format_key";
	public static final String DATE_FORMAT_DEFAULT = "DDMMYYYY";
	public static final String TRANSLATE_DATES_KEY = "translate_dates_key";
	public static final boolean TRANSLATE_DATES_DEFAULT = true;

	public static final String BACKGROUND_COLOR_KEY = "background_color_key";
	public static final String TEXT_COLOR_KEY = "text_color_key";

	/**
	 * The field keeps the invalid id when the intent has no widget id extra, and onStop then skips
	 * saving.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * A picked app is kept as an intent URI string. The field stays null until a picker returns
	 * RESULT_OK, and only non-null values are saved.
	 */
	private String selectedLeftPanelApp = null;
	private String selectedRightPanelApp = null;


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// The screen must be inflated before any findPreference call below.
		addPreferencesFromResource( R.xml.clock_widget_preferences );

		// Set before anything else, so ending without a widget id reports a cancelled configuration
		// to the host. Leaving the screen accepts it.
		setResult( RESULT_CANCELED );

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if ( extras != null )
		{
			appWidgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID );
		}

		// Without a widget id the screen closes with RESULT_CANCELED.
		if ( appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID )
		{
			finish();
			return;
		}
		// The result carries the widget id back to the host.
		setResult( RESULT_OK, new Intent().putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId ) );

		// Initialize timezone list here
		List<HashMap<String, Object>> sortedTimeZones = TimeZoneUtility.getTimeZoneList( this );
		// The two arrays are filled in parallel because ListPreference matches entries to values
		// by index.
		final String[] timezoneIds = new String[sortedTimeZones.size()];
		final String[] timezoneNames = new String[sortedTimeZones.size()];
		for ( int i = 0; i < sortedTimeZones.size(); i++ )
		{
			HashMap<String, Object> timezone = sortedTimeZones.get( i );
			timezoneIds[i] = (String) timezone.get( "id" );
			timezoneNames[i] = (String) timezone.get( "name" );
			String gmt = (String) timezone.get( "gmt" );
			// When a GMT label exists it becomes a second line of the entry, for example the name,
			// then a newline, then the label.
			if ( gmt != null )
			{
				timezoneNames[i] += "\n" + gmt;
			}
		}
		ListPreference timezonePreference = (ListPreference) findPreference( TIMEZONE_KEY );
		timezonePreference.setEntries( timezoneNames );
		timezonePreference.setEntryValues( timezoneIds );
		// The first entry is only a starting choice; loadPreferences replaces it with the stored
		// value or "Default".
		timezonePreference.setValueIndex( 0 );

		final EditTextPreference locationPreference = (EditTextPreference) findPreference( LOCATION_KEY );
		locationPreference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange( Preference preference, Object newValue )
			{
				// The change listener runs before the new text is stored, so getText still returns
				// the old value. The cache is cleared only on a real change, by passing null to
				// cacheWeather.
				if ( !newValue.equals( locationPreference.getText() ) )
				{
					Log.i( "GlassWidgets", "Clear weather cache for appWidgetId: " + appWidgetId );
					CacheFacade.cacheWeather( ClockConfigureActivity.this, appWidgetId, null );
				}
				return true;
			}
		} );

		final ListPreference unitOfTemperaturePreference = (ListPreference) findPreference( TEMPERATURE_UNIT_KEY );
		unitOfTemperaturePreference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange( Preference preference, Object newValue )
			{
				// Same rule for the unit: an unchanged choice keeps the cached weather.
				if ( !newValue.equals( unitOfTemperaturePreference.getValue() ) )
				{
					Log.i( "GlassWidgets", "Clear weather cache for appWidgetId: " + appWidgetId );
					CacheFacade.cacheWeather( ClockConfigureActivity.this, appWidgetId, null );
				}
				return true;
			}
		} );

		Preference geolocationPreference = findPreference( GEOLOCATION_KEY );
		geolocationPreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick( Preference preference )
			{
				// The checkbox has already toggled when the click listener runs, so isChecked
				// gives the new state.
				boolean geolocationSelected = ( (CheckBoxPreference) preference ).isChecked();
				// The typed location is cleared in both directions, and the field stays disabled
				// while geolocation is on.
				locationPreference.setText( "" );
				locationPreference.setEnabled( !geolocationSelected );

				Log.i( "GlassWidgets", "Clear weather cache for appWidgetId: " + appWidgetId );
				CacheFacade.cacheWeather( ClockConfigureActivity.this, appWidgetId, null );

				return true;
			}
		} );

		ListPreference leftPanelContentPreference = (ListPreference) findPreference( LEFT_PANEL_CONTENT_KEY );
		Preference leftPanelAppPreference = findPreference( LEFT_PANEL_APP_KEY );
		// The listener is given the panel's app preference and summary resource, so that
		// preference can follow the content choice.
		leftPanelContentPreference.setOnPreferenceChangeListener( new ContentPreferenceChangeListener(
				leftPanelAppPreference,
				R.string.panels_preferences_left_panel_app_summary ) );

		ListPreference rightPanelContentPreference = (ListPreference) findPreference( RIGHT_PANEL_CONTENT_KEY );
		Preference rightPanelAppPreference = findPreference( RIGHT_PANEL_APP_KEY );
		rightPanelContentPreference.setOnPreferenceChangeListener( new ContentPreferenceChangeListener(
				rightPanelAppPreference,
				R.string.panels_preferences_right_panel_app_summary ) );

		// Each picker gets its own request code, which comes back through onActivityResult.
		leftPanelAppPreference.setOnPreferenceClickListener( new AppPreferenceClickListener(
				this, SELECT_LEFT_PANEL_APP_REQUEST_CODE ) );
		rightPanelAppPreference.setOnPreferenceClickListener( new AppPreferenceClickListener(
				this, SELECT_RIGHT_PANEL_APP_REQUEST_CODE ) );

		// This runs last because loadPreferences calls the content change listeners set above, and
		// those would be null if it ran first.
		loadPreferences();
	}


	@Override
	protected void onResume()
	{
		super.onResume();

		// Lock state is applied each time the screen comes to the front, not only when it is
		// created.
		initializeLockedPreferences();
	}


	@Override
	protected void onStop()
	{
		super.onStop();
		// A screen opened without a widget id has nothing to save or update.
		if ( appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID )
		{
			return;
		}

		// I want this to be persisted even when cancelled
		savePreferences();

		// Start service to perform update for this widget
		ClockService.startClockService( this, ClockService.ACTION_INIT_CLOCK, appWidgetId );
	}


	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// A cancelled or empty pick leaves the earlier selection untouched.
		if ( resultCode == RESULT_OK && data != null )
		{
			if ( requestCode == SELECT_LEFT_PANEL_APP_REQUEST_CODE )
			{
				// The returned intent is stored as an intent-scheme URI string; savePreferences
				// writes it out.
				selectedLeftPanelApp = data.toUri( Intent.URI_INTENT_SCHEME );
			}
			else if ( requestCode == SELECT_RIGHT_PANEL_APP_REQUEST_CODE )
			{
				selectedRightPanelApp = data.toUri( Intent.URI_INTENT_SCHEME );
			}
		}
	}


	private void initializeLockedPreferences()
	{
		Preference backgroundColorPreference = findPreference( BACKGROUND_COLOR_KEY );
		Preference textColorPreference = findPreference( TEXT_COLOR_KEY );
		Preference buyUnlockerPreference = findPreference( BUY_UNLOCKER_KEY );

		// Each colour preference is given its locked summary and its normal summary.
		LockUtility.lockPreference( backgroundColorPreference, R.string.locked_preference_summary, R.string.appearance_preferences_background_color_summary );
		LockUtility.lockPreference( textColorPreference, R.string.locked_preference_summary, R.string.appearance_preferences_text_color_summary );
		// The buy-unlocker entry is shown or hidden on this screen.
		LockUtility.showOrHideBuyUnlockerPreference( getPreferenceScreen(), buyUnlockerPreference );
	}


	private void loadPreferences()
	{
		// Each value is read under its key plus the widget id, so a new widget gets the defaults.
		SharedPreferences prefs = getSharedPreferences( SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE );

		String leftPanelContentValue = prefs.getString( LEFT_PANEL_CONTENT_KEY + appWidgetId, LEFT_PANEL_CONTENT_DEFAULT );
		ListPreference leftPanelContentPreference = (ListPreference) findPreference( LEFT_PANEL_CONTENT_KEY );
		leftPanelContentPreference.setValue( leftPanelContentValue );
		// setValue does not call change listeners, so the listener is called by hand to bring the
		// panel's app preference in line with the loaded content.
		leftPanelContentPreference.getOnPreferenceChangeListener().onPreferenceChange( leftPanelContentPreference, leftPanelContentValue );

		String rightPanelContentValue = prefs.getString( RIGHT_PANEL_CONTENT_KEY + appWidgetId, RIGHT_PANEL_CONTENT_DEFAULT );
		ListPreference rightPanelContentPreference = (ListPreference) findPreference( RIGHT_PANEL_CONTENT_KEY );
		rightPanelContentPreference.setValue( rightPanelContentValue );
		rightPanelContentPreference.getOnPreferenceChangeListener().onPreferenceChange( rightPanelContentPreference, rightPanelContentValue );

		boolean geolocationValue = prefs.getBoolean( GEOLOCATION_KEY + appWidgetId, GEOLOCATION_DEFAULT );
		CheckBoxPreference geolocationPreference = (CheckBoxPreference) findPreference( GEOLOCATION_KEY );
		geolocationPreference.setChecked( geolocationValue );

		String locationValue = prefs.getString( LOCATION_KEY + appWidgetId, LOCATION_DEFAULT );
		EditTextPreference locationPreference = (EditTextPreference) findPreference( LOCATION_KEY );
		locationPreference.setText( locationValue );
		// The location field is disabled while geolocation is on, as in the click listener.
		locationPreference.setEnabled( !geolocationValue );

		String tempValue = prefs.getString( TEMPERATURE_UNIT_KEY + appWidgetId, TEMPERATURE_UNIT_DEFAULT );
		ListPreference tempPreference = (ListPreference) findPreference( TEMPERATURE_UNIT_KEY );
		tempPreference.setValue( tempValue );

		String updateValue = prefs.getString( REFRESH_INTERVAL_KEY + appWidgetId, REFRESH_INTERVAL_DEFAULT );
		ListPreference updatePreference = (ListPreference) findPreference( REFRESH_INTERVAL_KEY );
		updatePreference.setValue( updateValue );

		String timezoneValue = prefs.getString( TIMEZONE_KEY + appWidgetId, TIMEZONE_DEFAULT );
		ListPreference timezonePreference = (ListPreference) findPreference( TIMEZONE_KEY );
		timezonePreference.setValue( timezoneValue );

		String timeFormatValue = prefs.getString( TIME_FORMAT_KEY + appWidgetId, TIME_FORMAT_DEFAULT );
		ListPreference timeFormatPreference = (ListPreference) findPreference( TIME_FORMAT_KEY );
		timeFormatPreference.setValue( timeFormatValue );

		String dateFormatValue = prefs.getString( DATE_FORMAT_KEY + appWidgetId, DATE_FORMAT_DEFAULT );
		ListPreference dateFormatPreference = (ListPreference) findPreference( DATE_FORMAT_KEY );
		dateFormatPreference.setValue( dateFormatValue );

		boolean translateDatesValue = prefs.getBoolean( TRANSLATE_DATES_KEY + appWidgetId, TRANSLATE_DATES_DEFAULT );
		CheckBoxPreference translateDatesPreference = (CheckBoxPreference) findPreference( TRANSLATE_DATES_KEY );
		translateDatesPreference.setChecked( translateDatesValue );

		// Colours fall back to the resource defaults when nothing is stored.
		int backgroundColorValue = prefs.getInt( BACKGROUND_COLOR_KEY + appWidgetId, getResources().getColor( R.color.default_background_color ) );
		ColorPreference backgroundColorPreference = (ColorPreference) findPreference( BACKGROUND_COLOR_KEY );
		backgroundColorPreference.setColor( backgroundColorValue );

		int textColorValue = prefs.getInt( TEXT_COLOR_KEY + appWidgetId, getResources().getColor( R.color.default_text_color ) );
		ColorPreference textColorPreference = (ColorPreference) findPreference( TEXT_COLOR_KEY );
		textColorPreference.setColor( textColorValue );
	}


	private void savePreferences()
	{
		SharedPreferences prefs = getSharedPreferences( SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE );

		SharedPreferences.Editor prefsEditor = prefs.edit();

		ListPreference leftPanelContentPreference = (ListPreference) findPreference( LEFT_PANEL_CONTENT_KEY );
		prefsEditor.putString( LEFT_PANEL_CONTENT_KEY + appWidgetId, leftPanelContentPreference.getValue() );
		// The app key is written only when an app was picked in this session, so an app saved
		// earlier is kept otherwise.
		if ( selectedLeftPanelApp != null )
		{
			// Only update the app if a non-default value is set
			prefsEditor.putString( LEFT_PANEL_APP_KEY + appWidgetId, selectedLeftPanelApp );
		}

		ListPreference rightPanelContentPreference = (ListPreference) findPreference( RIGHT_PANEL_CONTENT_KEY );
		prefsEditor.putString( RIGHT_PANEL_CONTENT_KEY + appWidgetId, rightPanelContentPreference.getValue() );
		if ( selectedRightPanelApp != null )
		{
			// Only update the app if a non-default value is set
			prefsEditor.putString( RIGHT_PANEL_APP_KEY + appWidgetId, selectedRightPanelApp );
		}

		CheckBoxPreference geolocationPreference = (CheckBoxPreference) findPreference( GEOLOCATION_KEY );
		prefsEditor.putBoolean( GEOLOCATION_KEY + appWidgetId, geolocationPreference.isChecked() );

		EditTextPreference locationPreference = (EditTextPreference) findPreference( LOCATION_KEY );
		prefsEditor.putString( LOCATION_KEY + appWidgetId, locationPreference.getText() );

		ListPreference tempPreference = (ListPreference) findPreference( TEMPERATURE_UNIT_KEY );
		prefsEditor.putString( TEMPERATURE_UNIT_KEY + appWidgetId, tempPreference.getValue() );

		ListPreference updatePreference = (ListPreference) findPreference( REFRESH_INTERVAL_KEY );
		prefsEditor.putString( REFRESH_INTERVAL_KEY + appWidgetId, updatePreference.getValue() );

		ListPreference timezonePreference = (ListPreference) findPreference( TIMEZONE_KEY );
		prefsEditor.putString( TIMEZONE_KEY + appWidgetId, timezonePreference.getValue() );

		ListPreference timeFormatPreference = (ListPreference) findPreference( TIME_FORMAT_KEY );
		prefsEditor.putString( TIME_FORMAT_KEY + appWidgetId, timeFormatPreference.getValue() );

		ListPreference dateFormatPreference = (ListPreference) findPreference( DATE_FORMAT_KEY );
		prefsEditor.putString( DATE_FORMAT_KEY + appWidgetId, dateFormatPreference.getValue() );

		CheckBoxPreference translateDatesPreference = (CheckBoxPreference) findPreference( TRANSLATE_DATES_KEY );
		prefsEditor.putBoolean( TRANSLATE_DATES_KEY + appWidgetId, translateDatesPreference.isChecked() );

		ColorPreference backgroundColorPreference = (ColorPreference) findPreference( BACKGROUND_COLOR_KEY );
		prefsEditor.putInt( BACKGROUND_COLOR_KEY + appWidgetId, backgroundColorPreference.getColor() );

		ColorPreference textColorPreference = (ColorPreference) findPreference( TEXT_COLOR_KEY );
		prefsEditor.putInt( TEXT_COLOR_KEY + appWidgetId, textColorPreference.getColor() );

		// commit writes synchronously, so the values are stored before onStop starts the service.
		prefsEditor.commit();
	}


	/**
	 * Removes all fourteen per-widget keys for one widget id, the same set that savePreferences
	 * writes.
	 */
	public static void clearPreferences( Context context, int appWidgetId )
	{
		SharedPreferences prefs = context.getSharedPreferences( SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.remove( LEFT_PANEL_CONTENT_KEY + appWidgetId );
		prefsEditor.remove( LEFT_PANEL_APP_KEY + appWidgetId );
		prefsEditor.remove( RIGHT_PANEL_CONTENT_KEY + appWidgetId );
		prefsEditor.remove( RIGHT_PANEL_APP_KEY + appWidgetId );
		prefsEditor.remove( GEOLOCATION_KEY + appWidgetId );
		prefsEditor.remove( LOCATION_KEY + appWidgetId );
		prefsEditor.remove( TEMPERATURE_UNIT_KEY + appWidgetId );
		prefsEditor.remove( REFRESH_INTERVAL_KEY + appWidgetId );
		prefsEditor.remove( TIMEZONE_KEY + appWidgetId );
		prefsEditor.remove( TIME_FORMAT_KEY + appWidgetId );
		prefsEditor.remove( DATE_FORMAT_KEY + appWidgetId );
		prefsEditor.remove( TRANSLATE_DATES_KEY + appWidgetId );
		prefsEditor.remove( BACKGROUND_COLOR_KEY + appWidgetId );
		prefsEditor.remove( TEXT_COLOR_KEY + appWidgetId );

		prefsEditor.commit();
	}


	/**
	 * Returns <code>true</code> if the time panels are currently visible for this widget.
	 *
	 * @param prefs       The preferences.
	 * @param appWidgetId The widget id.
	 *
	 * @return Returns <code>true</code> if the time panels are currently visible for this widget.
	 */
	public static boolean isTimePanelsVisible( SharedPreferences prefs, int appWidgetId )
	{
		// The empty default differs from RIGHT_PANEL_CONTENT_DEFAULT, so a widget with nothing
		// stored returns false.
		String rightPanelContent = prefs.getString( RIGHT_PANEL_CONTENT_KEY + appWidgetId, "" );
		return rightPanelContent.equals( "clock" );
	}


	/**
	 * Returns <code>true</code> if only hint panels are showing for this widget.
	 *
	 * @param prefs       The preferences.
	 * @param appWidgetId The widget id.
	 *
	 * @return Returns <code>true</code> if only hint panels are showing for this widget.
	 */
	public static boolean isShowingHintPanels( SharedPreferences prefs, int appWidgetId )
	{
		// Both reads default to "hint", so a widget with nothing stored returns true.
		String leftPanelContent = prefs.getString( LEFT_PANEL_CONTENT_KEY + appWidgetId, LEFT_PANEL_CONTENT_DEFAULT );
		String rightPanelContent = prefs.getString( RIGHT_PANEL_CONTENT_KEY + appWidgetId, RIGHT_PANEL_CONTENT_DEFAULT );
		return leftPanelContent.equals( "hint" ) && rightPanelContent.equals( "hint" );
	}


	/**
	 * Replace the hint panels with a weather panel on the left and a clock panel on the right.
	 *
	 * @param prefs       The preferences to modify.
	 * @param appWidgetId The widget id.
	 */
	public static void hideHintPanels( SharedPreferences prefs, int appWidgetId )
	{
		// Overwrites both panels; afterwards isShowingHintPanels returns false and
		// isTimePanelsVisible returns true.
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString( ClockConfigureActivity.LEFT_PANEL_CONTENT_KEY + appWidgetId, "weather" );
		prefsEditor.putString( ClockConfigureActivity.RIGHT_PANEL_CONTENT_KEY + appWidgetId, "clock" );
		prefsEditor.commit();
	}


	/**
	 * Reset the locked preferences to the default values, unless the app is unlocked.
	 */
	public static void resetLockedPreferences( Context context, int appWidgetId )
	{
		// An unlocked app keeps custom colours. Otherwise both colours are overwritten with the
		// resource defaults, even when they were customised earlier.
		if ( LockUtility.isUnlocked( context ) )
		{
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences( SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt( BACKGROUND_COLOR_KEY + appWidgetId, context.getResources().getColor( R.color.default_background_color ) );
		prefsEditor.putInt( TEXT_COLOR_KEY + appWidgetId, context.getResources().getColor( R.color.default_text_color ) );
		prefsEditor.commit();
	}

}
