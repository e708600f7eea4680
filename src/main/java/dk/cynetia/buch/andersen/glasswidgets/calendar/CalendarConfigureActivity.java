/*
 * A preference screen that edits the settings of one calendar widget, chosen by the widget id in
 * its launching intent, plus static helpers that other code uses to read, change or clear those
 * settings. Each setting sits in one shared preferences file under its key with the widget id
 * appended, so several widgets keep separate values. onCreate wires the panel listeners and loads
 * stored values into the views, and onResume reapplies the locked-preference state. onStop writes
 * the views back and asks CalendarService to initialize that widget. App choices returned from a
 * picker are held in fields until onStop saves them.
 */
package dk.cynetia.buch.andersen.glasswidgets.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.commonsware.cwac.colormixer.ColorPreference;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.LockUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.AvailableCalendars;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarAPI;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.AppPreferenceClickListener;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.ContentPreferenceChangeListener;

public class CalendarConfigureActivity extends PreferenceActivity {
	
	/**
	 * This is the one file shared by all calendar widgets, and every key below is stored in it
	 * with the widget id appended. For example, CALENDARS_KEY for widget 42 is stored as
	 * calendars_key42.
	 */
	public static final String SHARED_PREFERENCES_NAME = CalendarConfigureActivity.class.getName();
	
	public static final String LEFT_PANEL_CONTENT_KEY = "left_panel_content_key";
	/**
	 * "hint" is the value that isShowingHintPanels looks for, and hideHintPanels replaces it on
	 * both panels.
	 */
	public static final String LEFT_PANEL_CONTENT_DEFAULT = "hint";
	
	public static final String LEFT_PANEL_APP_KEY = "left_panel_app_key";
	/**
	 * No app is stored by default, and an app key is written only after an app has been picked.
	 */
	public static final String LEFT_PANEL_APP_DEFAULT = null;
	/**
	 * These request codes tell onActivityResult which panel's picker returned, so the two values
	 * must differ.
	 */
	private static final int SELECT_LEFT_PANEL_APP_REQUEST_CODE = 0;
	
	public static final String RIGHT_PANEL_CONTENT_KEY = "right_panel_content_key";
	public static final String RIGHT_PANEL_CONTENT_DEFAULT = "hint";
	
	public static final String RIGHT_PANEL_APP_KEY = "right_panel_app_key";
	private static final int SELECT_RIGHT_PANEL_APP_REQUEST_CODE = 1;
	
	public static final String CALENDARS_KEY = "calendars_key";
	
	public static final String SHOW_TIME_FOR_ALL_EVENTS_KEY = "show_time_for_all_events_key";
	public static final boolean SHOW_TIME_FOR_ALL_EVENTS_DEFAULT = false;
	
	public static final String REFRESH_INTERVAL_KEY = "refresh_interval_key";
	public static final String REFRESH_INTERVAL_DEFAULT = "24h";
	
	public static final String DATE_FORMAT_KEY = "date_format_key";
	public static final String DATE_FORMAT_DEFAULT = "DDMMYYYY";
	
	public static final String TIME_FORMAT_KEY = "time_format_key";
	public static final String TIME_FORMAT_DEFAULT = "24_hour";
	
	public static final String TRANSLATE_DATES_KEY = "translate_dates_key";
	public static final boolean TRANSLATE_DATES_DEFAULT = true;
	
	public static final String BACKGROUND_COLOR_KEY = "background_color_key";
	/**
	 * These two color settings are the locked ones, handled by initializeLockedPreferences and
	 * resetLockedPreferences.
	 */
	public static final String TEXT_COLOR_KEY = "text_color_key";
	
	// Locked preferences:
	private static final String BUY_UNLOCKER_KEY = "buy_unlocker_key";
	
	/**
	 * This stays INVALID_APPWIDGET_ID when the launching intent lacks the extra, and onStop then
	 * skips saving.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * These hold picker results until onStop. Null means nothing was picked in this session, so
	 * the stored app is left as it was.
	 */
	private String selectedLeftPanelApp = LEFT_PANEL_APP_DEFAULT;
	private String selectedRightPanelApp = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // The screen must be inflated before any findPreference call below, because those lookups
        // read the preferences it creates.
        addPreferencesFromResource(R.xml.calendar_widget_preferences);
        
        // Set first, so ending without a widget id reports the configuration as not completed.
        // Leaving the screen completes it.
        setResult(RESULT_CANCELED);
   
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) 
        {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
            		AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        // If the intent doesn't have a widget ID, then call finish
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) 
        {
            finish();
            return;
        }
        // Once a valid id is known, the OK result carries that id back to the widget host.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        
        ListPreference leftPanelContent = 
        		(ListPreference) findPreference(LEFT_PANEL_CONTENT_KEY);
        
        Preference leftPanelApp = findPreference(LEFT_PANEL_APP_KEY);
        // Each content list gets a listener bound to its panel's app preference and summary
        // string. loadPreferences later calls these same listeners directly.
        leftPanelContent.setOnPreferenceChangeListener(
        		new ContentPreferenceChangeListener(
        				leftPanelApp, R.string.panels_preferences_left_panel_app_summary));
        
        ListPreference rightPanelContent = 
        		(ListPreference) findPreference(RIGHT_PANEL_CONTENT_KEY);
        
        Preference rightPanelApp = findPreference(RIGHT_PANEL_APP_KEY);
        rightPanelContent.setOnPreferenceChangeListener(
        		new ContentPreferenceChangeListener(
        				rightPanelApp, R.string.panels_preferences_right_panel_app_summary));
        
        // The request code passed here is the one onActivityResult matches to decide which panel's
        // app field to set.
        leftPanelApp.setOnPreferenceClickListener(
        		new AppPreferenceClickListener(this, SELECT_LEFT_PANEL_APP_REQUEST_CODE));
        
        rightPanelApp.setOnPreferenceClickListener(
        		new AppPreferenceClickListener(this, SELECT_RIGHT_PANEL_APP_REQUEST_CODE));
        
        // Loading must come after the listeners are attached, because loadPreferences calls
        // getOnPreferenceChangeListener() and would dereference null otherwise.
        loadPreferences();
    }
	
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	
    	// This runs on every resume, so the lock state is reapplied after returning from another
    	// screen, such as an unlock purchase.
    	initializeLockedPreferences();
    }
    
	@Override
	protected void onStop()
	{
		super.onStop();
        // A screen opened without a widget id has nothing to save or update.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            return;
        }
        // Saving happens on every stop, even a temporary one. Saving comes before the service
        // request so that the service reads the values just committed.
        savePreferences();
        
        CalendarService.startCalendarService(this, CalendarService.ACTION_INIT_CALENDAR, appWidgetId);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
        
        // Check which request we're responding to
        if (requestCode == SELECT_LEFT_PANEL_APP_REQUEST_CODE) 
        {
            // Make sure the request was successful
            if (resultCode == RESULT_OK && data != null) 
            {
                // The returned intent is kept as an intent-scheme URI string so it can be stored
                // in preferences. A cancelled result or a null result keeps the earlier choice.
                selectedLeftPanelApp = data.toUri(Intent.URI_INTENT_SCHEME);
            }
        }
        else if (requestCode == SELECT_RIGHT_PANEL_APP_REQUEST_CODE) 
        {
            // Make sure the request was successful
            if (resultCode == RESULT_OK && data != null) 
            {
                selectedRightPanelApp = data.toUri(Intent.URI_INTENT_SCHEME);
            }   
        }
	}
	
	/**
	 * Marks both color preferences as locked with their normal summaries, and shows or hides the
	 * buy-unlocker entry on the screen. The lock rules themselves live in LockUtility.
	 */
	private void initializeLockedPreferences()
	{
		Preference backgroundColor = findPreference(BACKGROUND_COLOR_KEY);
		Preference textColor = findPreference(TEXT_COLOR_KEY);
		Preference buyUnlocker = findPreference(BUY_UNLOCKER_KEY);

		LockUtility.lockPreference(backgroundColor, 
	    		R.string.locked_preference_summary,
	    		R.string.appearance_preferences_background_color_summary);
		
		LockUtility.lockPreference(textColor, 
				R.string.locked_preference_summary,
				R.string.appearance_preferences_text_color_summary);
		
		LockUtility.showOrHideBuyUnlockerPreference(getPreferenceScreen(
				), buyUnlocker);
	}
	
	/**
	 * Copies each stored value for this widget into its view, using the constants above when
	 * nothing is stored. The calendar list is filled from the device's calendars, or it is
	 * disabled with an error summary when none are returned. That enabled flag later decides
	 * whether the selection is set here and saved in savePreferences.
	 */
	@SuppressWarnings("deprecation")
	private void loadPreferences()
	{
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        
        String leftPanelContentValue = 
        		settings.getString(LEFT_PANEL_CONTENT_KEY + appWidgetId, LEFT_PANEL_CONTENT_DEFAULT);
        
        ListPreference leftPanelContent = 
        		(ListPreference) findPreference(LEFT_PANEL_CONTENT_KEY);
        
        // Ensure dependencies are shown correctly
        leftPanelContent.setValue(leftPanelContentValue);
        // ListPreference.setValue does not fire the change listener, so the listener is called
        // directly with the loaded value so that the app preference matches the content choice.
        leftPanelContent.getOnPreferenceChangeListener().onPreferenceChange(
        		leftPanelContent, leftPanelContentValue);
       
        String rightPanelContentValue = 
        		settings.getString(RIGHT_PANEL_CONTENT_KEY + appWidgetId, RIGHT_PANEL_CONTENT_DEFAULT);
        
        ListPreference rightPanelContent = 
        		(ListPreference) findPreference(RIGHT_PANEL_CONTENT_KEY);
        
        // Ensure dependencies are shown correctly
        rightPanelContent.setValue(rightPanelContentValue);
        rightPanelContent.getOnPreferenceChangeListener().onPreferenceChange(
        		rightPanelContent, rightPanelContentValue);
        
		// The calendars are queried each time the screen is created, so a calendar added since the
		// last visit is offered. A null result counts the same as an empty one.
		AvailableCalendars availableCalendars = 
				CalendarAPI.getInstance().fetchCalendars(this);
        
        if (availableCalendars != null && !availableCalendars.isEmpty())
        {
	        ListPreference calendarsPreference = 
	        		(ListPreference) findPreference(CALENDARS_KEY);
	        
	        CharSequence[] calendarNames = availableCalendars.getCalendarNames();
	        calendarsPreference.setEntries(calendarNames);
	        
	        CharSequence[] calendarIds = availableCalendars.getCalendarIds();
	        calendarsPreference.setEntryValues(calendarIds);
	        
	        calendarsPreference.setEnabled(true);
        }
        else
        {
	        ListPreference calendarsPreference = 
	        		(ListPreference) findPreference(CALENDARS_KEY);
	        
	        calendarsPreference.setSummary(R.string.calendar_error_select_calendars_not_supprted);        
	        calendarsPreference.setEnabled(false);
        }
        
		ListPreference calendarsPreference = 
				(ListPreference) findPreference(CALENDARS_KEY);
		
        // Enabled only when availableCalendars is non-null and non-empty, so it can be dereferenced
        // below.
        if (calendarsPreference.isEnabled())
        {
	        String customStoredValue = 
	        		settings.getString(CALENDARS_KEY + appWidgetId, null);
	        
	        if (customStoredValue == null)
	        {
	        	// With no stored selection, every available calendar id is encoded as selected, so
	        	// a new widget starts by showing all calendars.
	        	customStoredValue = 
	        			ListPreferenceMultiSelect.encodeStoredValueForAllEntries(availableCalendars.getCalendarIds());
	        }
	        
	        calendarsPreference.setValue(customStoredValue);
        }
        
        boolean showTimeForAllEventsValue = 
        		settings.getBoolean(SHOW_TIME_FOR_ALL_EVENTS_KEY + appWidgetId, SHOW_TIME_FOR_ALL_EVENTS_DEFAULT);
        
        CheckBoxPreference showTimeForAllEvents = 
        		(CheckBoxPreference) findPreference(SHOW_TIME_FOR_ALL_EVENTS_KEY);
        
        showTimeForAllEvents.setChecked(showTimeForAllEventsValue);
                
        String refreshIntervalValue = 
        		settings.getString(REFRESH_INTERVAL_KEY + appWidgetId, REFRESH_INTERVAL_DEFAULT);
        
        ListPreference refreshInterval = 
        		(ListPreference) findPreference(REFRESH_INTERVAL_KEY);
        
        refreshInterval.setValue(refreshIntervalValue);
        
        String timeFormatValue = 
        		settings.getString(TIME_FORMAT_KEY + appWidgetId, TIME_FORMAT_DEFAULT);
        
        ListPreference timeFormat = 
        		(ListPreference) findPreference(TIME_FORMAT_KEY);
        
        timeFormat.setValue(timeFormatValue);
        
        String dateFormatValue = 
        		settings.getString(DATE_FORMAT_KEY + appWidgetId, DATE_FORMAT_DEFAULT);
        
        ListPreference dateFormat = 
        		(ListPreference) findPreference(DATE_FORMAT_KEY);
        
        dateFormat.setValue(dateFormatValue);
        
        boolean translateDatesValue = 
        		settings.getBoolean(TRANSLATE_DATES_KEY + appWidgetId, TRANSLATE_DATES_DEFAULT);
        
        CheckBoxPreference translateDates = 
        		(CheckBoxPreference) findPreference(TRANSLATE_DATES_KEY);
        
        translateDates.setChecked(translateDatesValue);
        
        // The resource colors are the defaults for a widget that has never saved a color.
        int backgroundColorDefault = getResources().getColor(R.color.default_background_color);
        int backgroundColorValue = 
        		settings.getInt(BACKGROUND_COLOR_KEY + appWidgetId, backgroundColorDefault);
        
        ColorPreference backgroundColor = 
        		(ColorPreference) findPreference(BACKGROUND_COLOR_KEY);
        
        backgroundColor.setColor(backgroundColorValue);
        
        int textColorDefault = getResources().getColor(R.color.default_text_color);
        int textColorValue = 
        		settings.getInt(TEXT_COLOR_KEY + appWidgetId, textColorDefault);
        
        ColorPreference textColor = 
        		(ColorPreference) findPreference(TEXT_COLOR_KEY);
        
        textColor.setColor(textColorValue);
	}
	
	/**
	 * Writes every view back under this widget's keys in a single commit. The calendars key is
	 * written only while the list is enabled, so a device that returned no calendars keeps its
	 * earlier stored selection.
	 */
	private void savePreferences()
	{
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        ListPreference leftPanelContent = 
        		(ListPreference) findPreference(LEFT_PANEL_CONTENT_KEY);
        
        editor.putString(LEFT_PANEL_CONTENT_KEY + appWidgetId, leftPanelContent.getValue());
        
        // The app keys are written only when a picker returned in this session, so a stored app
        // survives a visit that did not change it.
        if (this.selectedLeftPanelApp != null)
        {
        	editor.putString(LEFT_PANEL_APP_KEY + appWidgetId, this.selectedLeftPanelApp);
        }
        
        if (this.selectedRightPanelApp != null)
        {
        	editor.putString(RIGHT_PANEL_APP_KEY + appWidgetId, this.selectedRightPanelApp);
        }
        
        ListPreference rightPanelContent = 
        		(ListPreference) findPreference(RIGHT_PANEL_CONTENT_KEY);
        
        editor.putString(RIGHT_PANEL_CONTENT_KEY + appWidgetId, rightPanelContent.getValue());
        
        ListPreference calendarsPreference = 
        		(ListPreference) findPreference(CALENDARS_KEY);
        
        if (calendarsPreference.isEnabled())
        {
	        String selectedCalendars = 
	        		calendarsPreference.getValue();
	        
	        editor.putString(CALENDARS_KEY + appWidgetId, selectedCalendars);
        }
        
        CheckBoxPreference showTimeForAllEvent = 
        		(CheckBoxPreference) findPreference(SHOW_TIME_FOR_ALL_EVENTS_KEY);
        
        editor.putBoolean(SHOW_TIME_FOR_ALL_EVENTS_KEY + appWidgetId, showTimeForAllEvent.isChecked());
                
        ListPreference refreshInterval = 
        		(ListPreference) findPreference(REFRESH_INTERVAL_KEY);
        
        editor.putString(REFRESH_INTERVAL_KEY + appWidgetId, refreshInterval.getValue());
        
        ListPreference timeFormat = 
        		(ListPreference) findPreference(TIME_FORMAT_KEY);
        
        editor.putString(TIME_FORMAT_KEY + appWidgetId, timeFormat.getValue());
        
        ListPreference dateFormat = 
        		(ListPreference) findPreference(DATE_FORMAT_KEY);
        
        editor.putString(DATE_FORMAT_KEY + appWidgetId, dateFormat.getValue());
        
        CheckBoxPreference translateDates = 
        		(CheckBoxPreference) findPreference(TRANSLATE_DATES_KEY);
        
        editor.putBoolean(TRANSLATE_DATES_KEY + appWidgetId, translateDates.isChecked());
        
        ColorPreference backgroundColor = 
        		(ColorPreference) findPreference(BACKGROUND_COLOR_KEY);
        
        editor.putInt(BACKGROUND_COLOR_KEY + appWidgetId, backgroundColor.getColor());
        
        ColorPreference textColor = 
        		(ColorPreference) findPreference(TEXT_COLOR_KEY);
        
        editor.putInt(TEXT_COLOR_KEY + appWidgetId, textColor.getColor());
                
        // commit writes synchronously, so the values are stored before onStop starts the service
        // that reads them.
        editor.commit();
	}
	
	/**
	 * Removes all twelve per-widget keys for the given id in one commit. Keys that were never
	 * written are simply absent, so removing them does nothing.
	 */
	public static void clearPreferences(Context context, int appWidgetId)
	{
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        editor.remove(LEFT_PANEL_CONTENT_KEY + appWidgetId);
        editor.remove(LEFT_PANEL_APP_KEY + appWidgetId);
        editor.remove(RIGHT_PANEL_CONTENT_KEY + appWidgetId);
        editor.remove(RIGHT_PANEL_APP_KEY + appWidgetId);
        editor.remove(CALENDARS_KEY + appWidgetId);
        editor.remove(SHOW_TIME_FOR_ALL_EVENTS_KEY + appWidgetId);
        editor.remove(REFRESH_INTERVAL_KEY + appWidgetId);
        editor.remove(DATE_FORMAT_KEY + appWidgetId);
        editor.remove(TIME_FORMAT_KEY + appWidgetId);
        editor.remove(TRANSLATE_DATES_KEY + appWidgetId);
        editor.remove(BACKGROUND_COLOR_KEY + appWidgetId);
        editor.remove(TEXT_COLOR_KEY + appWidgetId);
        
        editor.commit();
	}
	
	/**
	 * Returns true only when both panels hold "hint". A widget with no stored content also reads
	 * as "hint" through the defaults. For example, left "date" with right "hint" gives false.
	 */
	public static boolean isShowingHintPanels(SharedPreferences sharedPreferences, int appWidgetId)
	{
        String leftPanelContent = 
        		sharedPreferences.getString(LEFT_PANEL_CONTENT_KEY + appWidgetId, LEFT_PANEL_CONTENT_DEFAULT);
       
        String rightPanelContent = 
        		sharedPreferences.getString(RIGHT_PANEL_CONTENT_KEY + appWidgetId, RIGHT_PANEL_CONTENT_DEFAULT);
               
        return (
        		leftPanelContent.equals(LEFT_PANEL_CONTENT_DEFAULT)
        		&&
        		rightPanelContent.equals(RIGHT_PANEL_CONTENT_DEFAULT)
        );
	}
	
	/**
	 * Overwrites both panel contents with fixed values, after which isShowingHintPanels returns
	 * false for this widget. The panel app keys are left untouched.
	 */
	public static void hideHintPanels(SharedPreferences sharedPreferences, int appWidgetId)
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(LEFT_PANEL_CONTENT_KEY + appWidgetId, "date");
		editor.putString(RIGHT_PANEL_CONTENT_KEY + appWidgetId, "calendar_events");
		editor.commit();
	}
	
	/**
	 * When LockUtility reports that the app is not unlocked, both locked colors are forced back to
	 * the resource defaults. When it is unlocked, nothing is written.
	 */
	public static void resetLockedPreferences(Context context, int appWidgetId)
	{
		if (!LockUtility.isUnlocked(context))
		{
	        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        
	        editor.putInt(BACKGROUND_COLOR_KEY + appWidgetId, 
					context.getResources().getColor(R.color.default_background_color));
	        
	        editor.putInt(TEXT_COLOR_KEY + appWidgetId, 
					context.getResources().getColor(R.color.default_text_color));
	        
	        editor.commit();
		}
	}
}
