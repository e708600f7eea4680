/*
 * Lets the user set up one instance of the six-panel widget and stores the choices for that widget
 * id. onCreate reads the widget id from the launching intent and attaches listeners to the
 * preference screen. Only then does it load stored values, because loading calls the panel content
 * listeners directly. Choices from pickers started for a result (panel apps and the news feed) are
 * held in fields until onStop. onStop writes every value into one shared preferences file under
 * keys suffixed with the widget id, commits, and then starts the widget service for that id.
 * Static helpers let other code read, rewrite or clear the same per-widget keys without opening
 * the screen.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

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
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.LockUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeZoneUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.AvailableCalendars;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarAPI;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeedPickerActivity;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.AppPreferenceClickListener;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.ContentPreferenceChangeListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built on the platform's deprecated PreferenceActivity API (addPreferencesFromResource,
 * findPreference), which is why deprecation warnings are suppressed. Each instance edits exactly
 * one widget, the one held in appWidgetId.
 */
@SuppressWarnings("deprecation")
public class AllInOneConfigureActivity extends PreferenceActivity {
	
	
	/**
	 * Name of the single preferences file that every widget instance shares. Per-widget values are
	 * told apart only by the id suffix on each key, so the static helpers below must open this
	 * same name to see what the screen saved.
	 */
	public static final String SHARED_PREFERENCES_NAME = AllInOneConfigureActivity.class.getName();
	
	
	// Preference keys; stored values are suffixed with the widget id.
	
	public static final String TOP_LEFT_PANEL_CONTENT_KEY = "top_left_panel_content_key";
	public static final String TOP_LEFT_PANEL_APP_KEY = "top_left_panel_app_key";
	
	public static final String TOP_RIGHT_PANEL_CONTENT_KEY = "top_right_panel_content_key";
	public static final String TOP_RIGHT_PANEL_APP_KEY = "top_right_panel_app_key";
	
	public static final String CENTER_LEFT_PANEL_CONTENT_KEY = "center_left_panel_content_key";
	public static final String CENTER_LEFT_PANEL_APP_KEY = "center_left_panel_app_key";
	
	public static final String CENTER_RIGHT_PANEL_CONTENT_KEY = "center_right_panel_content_key";
	public static final String CENTER_RIGHT_PANEL_APP_KEY = "center_right_panel_app_key";
	
	public static final String BOTTOM_LEFT_PANEL_CONTENT_KEY = "bottom_left_panel_content_key";
	public static final String BOTTOM_LEFT_PANEL_APP_KEY = "bottom_left_panel_app_key";
	
	public static final String BOTTOM_RIGHT_PANEL_CONTENT_KEY = "bottom_right_panel_content_key";
	public static final String BOTTOM_RIGHT_PANEL_APP_KEY = "bottom_right_panel_app_key";

	public static final String TIMEZONE_KEY = "timezone_key";
	public static final String GEOLOCATION_KEY = "geolocation_key";
	public static final String LOCATION_KEY = "location_key";
	public static final String TEMPERATURE_UNIT_KEY = "temperature_unit_key";
	public static final String WEATHER_REFRESH_INTERVAL_KEY = "weather_refresh_interval_key";
	public static final String CALENDARS_KEY = "calendars_key";
	public static final String SHOW_TIME_FOR_ALL_EVENTS_KEY = "show_time_for_all_events_key";
	public static final String CALENDAR_REFRESH_INTERVAL_KEY = "calendar_refresh_interval_key";
	public static final String NEWS_FEED_KEY = "news_feeds_key";
	public static final String NEWS_DETAILS_KEY = "news_details_key";
	public static final String NEWS_REFRESH_INTERVAL_KEY = "news_refresh_interval_key";
	public static final String AUTO_SCROLL_INTERVAL_KEY = "auto_scroll_interval_key";
	public static final String TIME_FORMAT_KEY = "time_format_key";
	public static final String DATE_FORMAT_KEY = "date_format_key";
	public static final String TRANSLATE_DATES_KEY = "translate_dates_key";
	public static final String BACKGROUND_COLOR_KEY = "background_color_key";
	public static final String TEXT_COLOR_KEY = "text_color_key";
	/**
	 * Used only to find the unlocker entry on the screen; no value is ever stored under this key
	 * with a widget id.
	 */
	private static final String BUY_UNLOCKER_KEY = "buy_unlocker_key";
	
	
	// Default values of the preferences.
	
	public static final String TOP_LEFT_PANEL_APP_DEFAULT = null;
	public static final String TOP_RIGHT_PANEL_APP_DEFAULT = null;
	public static final String CENTER_LEFT_PANEL_APP_DEFAULT = null;
	public static final String CENTER_RIGHT_PANEL_APP_DEFAULT = null;
	public static final String BOTTOM_LEFT_PANEL_APP_DEFAULT = null;
	public static final String BOTTOM_RIGHT_PANEL_APP_DEFAULT = null;

	public static final String TEMPERATURE_UNIT_DEFAULT = "C";
	public static final String WEATHER_REFRESH_INTERVAL_DEFAULT = "12h";
	public static final String TIMEZONE_DEFAULT = "Default";
	public static final String LOCATION_DEFAULT = "";
	public static final boolean GEOLOCATION_DEFAULT = false;
	public static final String CALENDAR_REFRESH_INTERVAL_DEFAULT = "24h";
	public static final boolean SHOW_TIME_FOR_ALL_EVENTS_DEFAULT = false;
	public static final String NEWS_REFRESH_INTERVAL_DEFAULT = "1h";
	public static final String AUTO_SCROLL_INTERVAL_DEFAULT = "1m";
	/**
	 * All six panel content defaults start with hint, which is what isShowingHintPanels tests for.
	 * A widget with no stored panel values therefore counts as showing hints.
	 */
	public static final String TOP_LEFT_PANEL_CONTENT_DEFAULT = "hint_left_clock";
	public static final String TOP_RIGHT_PANEL_CONTENT_DEFAULT = "hint_right_clock";
	public static final String CENTER_LEFT_PANEL_CONTENT_DEFAULT = "hint_left_calendar";
	public static final String CENTER_RIGHT_PANEL_CONTENT_DEFAULT = "hint_right_calendar";
	public static final String BOTTOM_LEFT_PANEL_CONTENT_DEFAULT = "hint_left_news";
	public static final String BOTTOM_RIGHT_PANEL_CONTENT_DEFAULT = "hint_right_news";
	public static final String NEWS_DETAILS_DEFAULT = "headlines_and_content";
	public static final String TIME_FORMAT_DEFAULT = "24_hour";
	public static final String DATE_FORMAT_DEFAULT = "DDMMYYYY";
	public static final boolean TRANSLATE_DATES_DEFAULT = true;
	
	
	public static final int MIN_INTERVAL_BETWEEN_ACTIONS = 30000; // 30 seconds
	
	
	/**
	 * Request codes for startActivityForResult, which must stay distinct because onActivityResult
	 * routes a returned result only by this number. The six panel codes go to
	 * AppPreferenceClickListener together with this activity, and the last one to the news feed
	 * picker.
	 */
	private static final int SELECT_TOP_LEFT_PANEL_APP_REQUEST_CODE = 0;
	private static final int SELECT_TOP_RIGHT_PANEL_APP_REQUEST_CODE = 1;
	private static final int SELECT_CENTER_LEFT_PANEL_APP_REQUEST_CODE = 2;
	private static final int SELECT_CENTER_RIGHT_PANEL_APP_REQUEST_CODE = 3;
	private static final int SELECT_BOTTOM_LEFT_PANEL_APP_REQUEST_CODE = 4;
	private static final int SELECT_BOTTOM_RIGHT_PANEL_APP_REQUEST_CODE = 5;
	private static final int SELECT_NEWS_FEED_REQUEST_CODE = 6;
	
	/**
	 * Current news feed definition. loadNewsPreferences loads it, the picker receives it and
	 * replaces it with its result, and saveNewsPreferences writes it back only when it is
	 * non-null.
	 */
	private String selectedNewsDefinition;
	/**
	 * Apps picked during this session, keyed by the unsuffixed panel app key, each value being the
	 * returned intent serialized to a URI string. Only panels with an entry here are written on
	 * save, so a panel the user did not touch keeps its earlier stored app.
	 */
	private Map<String, String> selectedApps = new HashMap<String, String>();
	
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id. In that case onCreate
     * finishes at once and onStop skips saving and the service start.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        // The screen must be inflated from XML first, because every findPreference call in the
        // initialize and load methods expects these entries to exist.
        addPreferencesFromResource(R.xml.all_in_one_widget_preferences);
        // Set the result to cancelled before anything else, so ending without a widget id reports
        // the configuration as cancelled to the widget host. Leaving the screen accepts it.
        setResult(RESULT_CANCELED);
        
        // Find the widget id from the intent. 
        Intent intent = getIntent();
        
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // getInt falls back to INVALID_APPWIDGET_ID when the extra is missing, so a bundle
            // without the id reaches the same bail-out below as a missing bundle.
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID
            );
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        // The reply carries EXTRA_APPWIDGET_ID so the host can match the result to the widget it
        // is placing.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        
        // Listeners must be attached before loadPreferences: loadPanelConfiguration fetches each
        // content preference's change listener and calls it, which would fail on a null listener.
        // The time zone list must also have its entries before a stored value is set on it.
        initializePanelsConfiguration();
        
        initializeClockConfiguration();
        initializeCalendarConfiguration();
        initializeNewsConfiguration();
        
        loadPreferences();
    }
    
    
    /**
     * Attaches a ContentPreferenceChangeListener to each of the six content lists and an
     * AppPreferenceClickListener to each panel's app entry. Each content listener gets its own
     * panel's app preference and summary string, plus the two other content lists in the same
     * column. For example, top left is paired with center left and bottom left, never with a
     * right-hand panel. Each click listener gets this activity and its panel's request code, so
     * the picked app comes back through onActivityResult.
     */
    private void initializePanelsConfiguration() {
    	
    	final ListPreference topLeftPanelContentPreference = (ListPreference) findPreference(TOP_LEFT_PANEL_CONTENT_KEY);
        final ListPreference topRightPanelContentPreference = (ListPreference) findPreference(TOP_RIGHT_PANEL_CONTENT_KEY);
        final ListPreference centerLeftPanelContentPreference = (ListPreference) findPreference(CENTER_LEFT_PANEL_CONTENT_KEY);
        final ListPreference centerRightPanelContentPreference = (ListPreference) findPreference(CENTER_RIGHT_PANEL_CONTENT_KEY);
        final ListPreference bottomLeftPanelContentPreference = (ListPreference) findPreference(BOTTOM_LEFT_PANEL_CONTENT_KEY);
        final ListPreference bottomRightPanelContentPreference = (ListPreference) findPreference(BOTTOM_RIGHT_PANEL_CONTENT_KEY);
    	
    	
    	Preference topLeftPanelAppPreference = findPreference(TOP_LEFT_PANEL_APP_KEY);
        Preference topRightPanelAppPreference = findPreference(TOP_RIGHT_PANEL_APP_KEY);
        
        topLeftPanelContentPreference.setOnPreferenceChangeListener(new ContentPreferenceChangeListener(
        		topLeftPanelAppPreference, R.string.allinone_panels_preferences_top_left_panel_app_summary, 
        		centerLeftPanelContentPreference,
        		bottomLeftPanelContentPreference
        ));
        
        topRightPanelContentPreference.setOnPreferenceChangeListener(new ContentPreferenceChangeListener(
        		topRightPanelAppPreference, R.string.allinone_panels_preferences_top_right_panel_app_summary, 
        		centerRightPanelContentPreference,
        		bottomRightPanelContentPreference
        ));
        
        topLeftPanelAppPreference.setOnPreferenceClickListener(new AppPreferenceClickListener(this, SELECT_TOP_LEFT_PANEL_APP_REQUEST_CODE));
        topRightPanelAppPreference.setOnPreferenceClickListener(new AppPreferenceClickListener(this, SELECT_TOP_RIGHT_PANEL_APP_REQUEST_CODE));

        
        Preference centerLeftPanelAppPreference = findPreference(CENTER_LEFT_PANEL_APP_KEY);
        Preference centerRightPanelAppPreference = findPreference(CENTER_RIGHT_PANEL_APP_KEY);

        centerLeftPanelContentPreference.setOnPreferenceChangeListener(new ContentPreferenceChangeListener(
        		centerLeftPanelAppPreference, R.string.allinone_panels_preferences_center_left_panel_app_summary,
        		topLeftPanelContentPreference,
        		bottomLeftPanelContentPreference));
        
        centerRightPanelContentPreference.setOnPreferenceChangeListener(new ContentPreferenceChangeListener(
        		centerRightPanelAppPreference, R.string.allinone_panels_preferences_center_right_panel_app_summary,
        		topRightPanelContentPreference,
        		bottomRightPanelContentPreference));
        
        centerLeftPanelAppPreference.setOnPreferenceClickListener(new AppPreferenceClickListener(this, SELECT_CENTER_LEFT_PANEL_APP_REQUEST_CODE));
        centerRightPanelAppPreference.setOnPreferenceClickListener(new AppPreferenceClickListener(this, SELECT_CENTER_RIGHT_PANEL_APP_REQUEST_CODE));
        
        
        Preference bottomLeftPanelAppPreference = findPreference(BOTTOM_LEFT_PANEL_APP_KEY);
        Preference bottomRightPanelAppPreference = findPreference(BOTTOM_RIGHT_PANEL_APP_KEY);

        bottomLeftPanelContentPreference.setOnPreferenceChangeListener(new ContentPreferenceChangeListener(
        		bottomLeftPanelAppPreference, R.string.allinone_panels_preferences_bottom_left_panel_app_summary,
        		topLeftPanelContentPreference,
        		centerLeftPanelContentPreference));
        
        bottomRightPanelContentPreference.setOnPreferenceChangeListener(new ContentPreferenceChangeListener(
        		bottomRightPanelAppPreference, R.string.allinone_panels_preferences_bottom_right_panel_app_summary,
        		topRightPanelContentPreference,
        		centerRightPanelContentPreference));
        
        bottomLeftPanelAppPreference.setOnPreferenceClickListener(new AppPreferenceClickListener(this, SELECT_BOTTOM_LEFT_PANEL_APP_REQUEST_CODE));
        bottomRightPanelAppPreference.setOnPreferenceClickListener(new AppPreferenceClickListener(this, SELECT_BOTTOM_RIGHT_PANEL_APP_REQUEST_CODE));
    }
    
    
    /**
     * Builds the time zone list from TimeZoneUtility. It then registers listeners that clear this
     * widget's cached weather when the location text, the temperature unit or the geolocation
     * checkbox changes.
     */
    private void initializeClockConfiguration() {
    	// Generate time zone list:
    	List<HashMap<String, Object>> sortedTimeZones = TimeZoneUtility.getTimeZoneList(this);
    	
    	String[] timezoneIds = new String[sortedTimeZones.size()];
    	String[] timezoneNames = new String[sortedTimeZones.size()];
    	
    	for (int i=0; i<sortedTimeZones.size(); i++) {
    		HashMap<String, Object> timezone = sortedTimeZones.get(i);
    		// Ids become the stored entry values and names the visible labels. Both arrays share
    		// index i, so label i always describes id i. When a zone has a gmt entry, it is added
    		// on a second line: name N and gmt G give the label N, a newline, then G.
    		timezoneIds[i] = (String) timezone.get("id");
    		timezoneNames[i] = (String) timezone.get("name");
    		String gmt = (String) timezone.get("gmt");
    		if (gmt != null) {
    			timezoneNames[i] = timezoneNames[i] +"\n"+gmt;
    		}
    	}
    	
    	final ListPreference timezonePreference = (ListPreference) findPreference(TIMEZONE_KEY);
    	timezonePreference.setEntries(timezoneNames);
		timezonePreference.setEntryValues(timezoneIds);
		// Gives the list a value from its first entry before anything is loaded;
		// loadClockPreferences later replaces it with the stored or default value.
		timezonePreference.setValueIndex(0);
    	
    	final EditTextPreference locationPreference = (EditTextPreference) findPreference(LOCATION_KEY);
    	locationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Compares with the text the preference still holds, because the new value has not
				// been applied while this listener runs. Saving the same location again therefore
				// leaves the cache alone, and returning true lets the new value be accepted.
				if (!newValue.equals(locationPreference.getText())) {
					Log.i("GlassWidgets", "Clear weather cache for appWidgetId: "+appWidgetId);
					// Storing null as this widget's cached weather is what the log line calls
					// clearing it, so the next update has no cached weather for the old setting.
					CacheFacade.cacheWeather(AllInOneConfigureActivity.this, appWidgetId, null);
				}
				return true;
			}
    	});
    	
    	final ListPreference unitOfTemperaturePreference = (ListPreference) findPreference(TEMPERATURE_UNIT_KEY);
    	unitOfTemperaturePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Same rule as for location: only a unit that differs from the current one empties
				// the weather cache.
				if (!newValue.equals(unitOfTemperaturePreference.getValue())) {
					Log.i("GlassWidgets", "Clear weather cache for appWidgetId: "+appWidgetId);
					CacheFacade.cacheWeather(AllInOneConfigureActivity.this, appWidgetId, null);
				}
				return true;
			}
    	});
    	
    	Preference geolocationPreference = findPreference(GEOLOCATION_KEY);
    	geolocationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
		    	// The checkbox toggles before its click listener runs, so isChecked is already the
		    	// new state here. Any typed location is wiped, and the field is enabled only when
		    	// geolocation is off, the same rule loadClockPreferences applies.
		    	boolean useGeolocationForLocation = ((CheckBoxPreference) preference).isChecked();
		    	locationPreference.setText("");
		    	locationPreference.setEnabled(!useGeolocationForLocation);
		    	
				Log.i("GlassWidgets", "Clear weather cache for appWidgetId: "+appWidgetId);
				// Unlike the two listeners above, this clears the cache on every click, whether
				// geolocation was turned on or off.
				CacheFacade.cacheWeather(AllInOneConfigureActivity.this, appWidgetId, null);
		    	
		    	return true;
			}
    	});
    	
    }
    
    
    private void initializeCalendarConfiguration() {}
    
    
    /**
     * Opens the news feed picker with the current definition in the newsFeedDefinition extra; the
     * picker's answer comes back under the same extra name in onActivityResult.
     */
    private void initializeNewsConfiguration() {
    	Preference newsFeedsPreference = findPreference(NEWS_FEED_KEY);
    	newsFeedsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(AllInOneConfigureActivity.this, NewsFeedPickerActivity.class);
    			intent.putExtra("newsFeedDefinition", selectedNewsDefinition);
    			startActivityForResult(intent, SELECT_NEWS_FEED_REQUEST_CODE);
    			return true;
			}
    	});
    }
    
    
    @Override
	protected void onResume() {
		super.onResume();
		// Lock state is applied on every resume rather than once in onCreate. It is therefore
		// re-checked each time the screen returns to the foreground, including after an activity
		// it started finishes.
		initializeLockedPreferences();
	}
    
    
	@Override
	protected void onStop() {
		super.onStop();
		// A screen opened without a widget id has nothing to save or update.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			return;
		}

		// This runs on every stop, not only when the screen is closed for good, so each stop
		// writes all values and starts the service again.
		savePreferences();
		
    	// Called after savePreferences, whose commit has already written the values synchronously,
    	// so the service finds this widget's new settings.
    	AllInOneService.startAllInOneService(this, "dk.cynetia.buch.andersen.glasswidgets.init", appWidgetId);
	}
    
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Only successful results that carry data are used, so a cancelled picker leaves the
    	// earlier choice in place. Apps are stored as the returned intent serialized with
    	// URI_INTENT_SCHEME, a string form that Intent.parseUri can turn back into an intent.
    	if (resultCode == RESULT_OK && data != null) {
			if (requestCode == SELECT_TOP_LEFT_PANEL_APP_REQUEST_CODE) {
				String selectedApp = data.toUri(Intent.URI_INTENT_SCHEME);
				selectedApps.put(TOP_LEFT_PANEL_APP_KEY, selectedApp);
				
			} else if (requestCode == SELECT_TOP_RIGHT_PANEL_APP_REQUEST_CODE) {
				String selectedApp = data.toUri(Intent.URI_INTENT_SCHEME);
				selectedApps.put(TOP_RIGHT_PANEL_APP_KEY, selectedApp);
			
			} else if (requestCode == SELECT_CENTER_LEFT_PANEL_APP_REQUEST_CODE) {
				String selectedApp = data.toUri(Intent.URI_INTENT_SCHEME);
				selectedApps.put(CENTER_LEFT_PANEL_APP_KEY, selectedApp);
				
			} else if (requestCode == SELECT_CENTER_RIGHT_PANEL_APP_REQUEST_CODE) {
				String selectedApp = data.toUri(Intent.URI_INTENT_SCHEME);
				selectedApps.put(CENTER_RIGHT_PANEL_APP_KEY, selectedApp);
				
			} else if (requestCode == SELECT_BOTTOM_LEFT_PANEL_APP_REQUEST_CODE) {
				String selectedApp = data.toUri(Intent.URI_INTENT_SCHEME);
				selectedApps.put(BOTTOM_LEFT_PANEL_APP_KEY, selectedApp);
				
			} else if (requestCode == SELECT_BOTTOM_RIGHT_PANEL_APP_REQUEST_CODE) {
				String selectedApp = data.toUri(Intent.URI_INTENT_SCHEME);
				selectedApps.put(BOTTOM_RIGHT_PANEL_APP_KEY, selectedApp);
			
			} else if (requestCode == SELECT_NEWS_FEED_REQUEST_CODE) {
				// getStringExtra returns null if the picker sent no definition.
				// saveNewsPreferences then skips the key, and the stored feed stays as it was.
				selectedNewsDefinition = data.getStringExtra("newsFeedDefinition");
				
    		}
    	}
    }
    
    
    /**
     * LockUtility decides how the two color entries and the unlocker entry appear. Each color
     * entry is given both the locked summary and its normal summary, and the unlocker entry is
     * shown or hidden on the whole preference screen.
     */
    private void initializeLockedPreferences() {
    	Preference backgroundColorPreference = findPreference(BACKGROUND_COLOR_KEY);
    	Preference textColorPreference = findPreference(TEXT_COLOR_KEY);
    	Preference buyUnlockerPreference = findPreference(BUY_UNLOCKER_KEY);
    	
    	LockUtility.lockPreference(backgroundColorPreference, R.string.locked_preference_summary, R.string.appearance_preferences_background_color_summary);
    	LockUtility.lockPreference(textColorPreference, R.string.locked_preference_summary, R.string.appearance_preferences_text_color_summary);
    	LockUtility.showOrHideBuyUnlockerPreference(getPreferenceScreen(), buyUnlockerPreference);
    }
    
    
    /**
     * Reads this widget's stored values into the screen. Each key is the base key plus the widget
     * id: widget 42 reads timezone_key42. Widgets in the shared file therefore never see each
     * other's settings, and a missing key falls back to the matching default constant or resource.
     */
    private void loadPreferences() {
    	SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    	
    	loadPanelsPreferences(prefs);
    	
        loadClockPreferences(prefs);
        loadCalendarPreferences(prefs);
        loadNewsPreferences(prefs);
        
        loadDateTimePreferences(prefs);
        loadAppearancePreferences(prefs);
    }
    
    
    private void loadPanelsPreferences(SharedPreferences prefs) {
    	loadPanelConfiguration(appWidgetId, prefs, TOP_LEFT_PANEL_CONTENT_KEY, TOP_LEFT_PANEL_CONTENT_DEFAULT);
    	loadPanelConfiguration(appWidgetId, prefs, TOP_RIGHT_PANEL_CONTENT_KEY, TOP_RIGHT_PANEL_CONTENT_DEFAULT);
    	loadPanelConfiguration(appWidgetId, prefs, CENTER_LEFT_PANEL_CONTENT_KEY, CENTER_LEFT_PANEL_CONTENT_DEFAULT);
    	loadPanelConfiguration(appWidgetId, prefs, CENTER_RIGHT_PANEL_CONTENT_KEY, CENTER_RIGHT_PANEL_CONTENT_DEFAULT);
    	loadPanelConfiguration(appWidgetId, prefs, BOTTOM_LEFT_PANEL_CONTENT_KEY, BOTTOM_LEFT_PANEL_CONTENT_DEFAULT);
    	loadPanelConfiguration(appWidgetId, prefs, BOTTOM_RIGHT_PANEL_CONTENT_KEY, BOTTOM_RIGHT_PANEL_CONTENT_DEFAULT);
    }
    
    
    /**
     * setValue by itself does not call the change listener. The listener is therefore called by
     * hand with the loaded value, so it can react as if the user had picked it, using the app
     * entry and column siblings it was built with. The appWidgetId parameter shadows the field,
     * and every caller passes the field's value.
     */
    private void loadPanelConfiguration(int appWidgetId, SharedPreferences prefs, String contentKey, String defaultContentValue) {
        String contentValue = prefs.getString(contentKey+appWidgetId, defaultContentValue);
        if (contentValue != null) {
        	ListPreference contentPreference = (ListPreference) findPreference(contentKey);
        	contentPreference.setValue(contentValue);
        	contentPreference.getOnPreferenceChangeListener().onPreferenceChange(contentPreference, contentValue);
        }
    }
    
    
    /**
     * Geolocation is loaded first because its value decides whether the location field is enabled,
     * matching the rule in the geolocation click listener.
     */
    private void loadClockPreferences(SharedPreferences prefs) {
    	// Geolocation preference:
        boolean geolocationValue = prefs.getBoolean(GEOLOCATION_KEY+appWidgetId, GEOLOCATION_DEFAULT);
        CheckBoxPreference geolocationPreference = (CheckBoxPreference) findPreference(GEOLOCATION_KEY);
        geolocationPreference.setChecked(geolocationValue);

    	// Location preference:
        String locationValue = prefs.getString(LOCATION_KEY+appWidgetId, LOCATION_DEFAULT);
        EditTextPreference locationPreference = (EditTextPreference) findPreference(LOCATION_KEY);
        locationPreference.setText(locationValue);
        locationPreference.setEnabled(!geolocationValue);
        
    	// Timezone preference:
        String timezoneValue = prefs.getString(TIMEZONE_KEY+appWidgetId, TIMEZONE_DEFAULT);
        ListPreference timezonePreference = (ListPreference) findPreference(TIMEZONE_KEY);
        timezonePreference.setValue(timezoneValue);
        
    	// Unit of temperature preference:
        String tempValue = prefs.getString(TEMPERATURE_UNIT_KEY+appWidgetId, TEMPERATURE_UNIT_DEFAULT);
        ListPreference tempPreference = (ListPreference) findPreference(TEMPERATURE_UNIT_KEY);
        tempPreference.setValue(tempValue);
        
    	// Weather refresh preference:
        String updateValue = prefs.getString(WEATHER_REFRESH_INTERVAL_KEY+appWidgetId, WEATHER_REFRESH_INTERVAL_DEFAULT);
        ListPreference updatePreference = (ListPreference) findPreference(WEATHER_REFRESH_INTERVAL_KEY);
        updatePreference.setValue(updateValue);
    }
    
    
    /**
     * The calendars list is enabled only when CalendarAPI returns a non-null, non-empty set. That
     * enabled flag is then the only test used for loading here and for saving in
     * saveCalendarPreferences. Because both branches set the flag, availableCalendars is non-null
     * whenever the block that reads it runs.
     */
    private void loadCalendarPreferences(SharedPreferences prefs) {
        // Calendar list preference:
        AvailableCalendars availableCalendars = CalendarAPI.getInstance().fetchCalendars(this);
        if (availableCalendars != null && !availableCalendars.isEmpty()) {
        	ListPreference calendarsPreference = (ListPreference) findPreference(CALENDARS_KEY);
        	calendarsPreference.setEntries(availableCalendars.getCalendarNames());
            calendarsPreference.setEntryValues(availableCalendars.getCalendarIds());
            calendarsPreference.setEnabled(true);
            
        } else {
        	ListPreference calendarsPreference = (ListPreference) findPreference(CALENDARS_KEY);
        	// With no calendars to offer, the list is disabled and its summary shows an error
        	// string instead of a selection.
        	calendarsPreference.setSummary(R.string.calendar_error_select_calendars_not_supprted);
        	calendarsPreference.setEnabled(false);
        }
        
        ListPreference calendarsPreference = (ListPreference) findPreference(CALENDARS_KEY);
        
        if (calendarsPreference.isEnabled()) {
	        String calendarsValue = prefs.getString(CALENDARS_KEY+appWidgetId, null);
	        if (calendarsValue == null) {
	        	// With no stored selection, every available calendar is selected, encoded from the
	        	// full id array into the multi-select list's stored form.
	        	calendarsValue = ListPreferenceMultiSelect.encodeStoredValueForAllEntries(availableCalendars.getCalendarIds());
	        }
	        calendarsPreference.setValue(calendarsValue);
        }

        // Show time for all events preference:
        boolean showTimeValue = prefs.getBoolean(SHOW_TIME_FOR_ALL_EVENTS_KEY+appWidgetId, SHOW_TIME_FOR_ALL_EVENTS_DEFAULT);
        CheckBoxPreference showTimePreference = (CheckBoxPreference) findPreference(SHOW_TIME_FOR_ALL_EVENTS_KEY);
        showTimePreference.setChecked(showTimeValue);
        
        // Calendar refresh preference:
        String updateValue = prefs.getString(CALENDAR_REFRESH_INTERVAL_KEY+appWidgetId, CALENDAR_REFRESH_INTERVAL_DEFAULT);
        ListPreference updatePreference = (ListPreference) findPreference(CALENDAR_REFRESH_INTERVAL_KEY);
        updatePreference.setValue(updateValue);
    }
    
    
    private void loadNewsPreferences(SharedPreferences prefs) {
    	// Falls back to the default feed string resource, so after loading the field holds either
    	// the stored definition or that default.
    	selectedNewsDefinition = prefs.getString(NEWS_FEED_KEY+appWidgetId, getString(R.string.news_feed_picker_default));
        
    	// News details preference:
        String detailsValue = prefs.getString(NEWS_DETAILS_KEY+appWidgetId, NEWS_DETAILS_DEFAULT);
        ListPreference detailsPreference = (ListPreference) findPreference(NEWS_DETAILS_KEY);
        detailsPreference.setValue(detailsValue);
        
        // News refresh preference:
        String updateValue = prefs.getString(NEWS_REFRESH_INTERVAL_KEY+appWidgetId, NEWS_REFRESH_INTERVAL_DEFAULT);
        ListPreference updatePreference = (ListPreference) findPreference(NEWS_REFRESH_INTERVAL_KEY);
        updatePreference.setValue(updateValue);
        
        // News auto scroll preference:
        String scrollValue = prefs.getString(AUTO_SCROLL_INTERVAL_KEY+appWidgetId, AUTO_SCROLL_INTERVAL_DEFAULT);
        ListPreference scrollPreference = (ListPreference) findPreference(AUTO_SCROLL_INTERVAL_KEY);
        scrollPreference.setValue(scrollValue);
    }
    
    
    private void loadDateTimePreferences(SharedPreferences prefs) {
    	// Time format preference:
        String timeFormatValue = prefs.getString(TIME_FORMAT_KEY+appWidgetId, TIME_FORMAT_DEFAULT);
        ListPreference timeFormatPreference = (ListPreference) findPreference(TIME_FORMAT_KEY);
        timeFormatPreference.setValue(timeFormatValue);
        
    	// Date format preference:
        String dateFormatValue = prefs.getString(DATE_FORMAT_KEY+appWidgetId, DATE_FORMAT_DEFAULT);
        ListPreference dateFormatPreference = (ListPreference) findPreference(DATE_FORMAT_KEY);
        dateFormatPreference.setValue(dateFormatValue);
    	
    	// Translate dates preference:
        boolean translateDatesValue = prefs.getBoolean(TRANSLATE_DATES_KEY+appWidgetId, TRANSLATE_DATES_DEFAULT);
        CheckBoxPreference translateDatesPreference = (CheckBoxPreference) findPreference(TRANSLATE_DATES_KEY);
        translateDatesPreference.setChecked(translateDatesValue);
    }
    
    
    /**
     * Default colors come from color resources when nothing is stored; resetLockedPreferences
     * writes these same resources.
     */
    private void loadAppearancePreferences(SharedPreferences prefs) {
    	// Background color preference:
        int backgroundColorValue = prefs.getInt(BACKGROUND_COLOR_KEY+appWidgetId, getResources().getColor(R.color.default_background_color));
        ColorPreference backgroundColorPreference = (ColorPreference) findPreference(BACKGROUND_COLOR_KEY);
        backgroundColorPreference.setColor(backgroundColorValue);
        
        // Text color preference:
        int textColorValue = prefs.getInt(TEXT_COLOR_KEY+appWidgetId, getResources().getColor(R.color.default_text_color));
        ColorPreference textColorPreference = (ColorPreference) findPreference(TEXT_COLOR_KEY);
        textColorPreference.setColor(textColorValue);
    }
    
    
    /**
     * Writes every screen value under its id-suffixed key through one editor and commits once, so
     * all values are stored together. commit writes synchronously, which onStop relies on before
     * starting the service.
     */
    private void savePreferences() {
    	SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	savePanelsPreferences(editor);
    	
        saveClockPreferences(editor);
        saveCalendarPreferences(editor);
        saveNewsPreferences(editor);
        
        saveDateAndTimePreferences(editor);
        saveAppearancePreferences(editor);
        
        editor.commit();
    }
    
    
    private void savePanelsPreferences(SharedPreferences.Editor editor) {
    	savePanelConfiguration(appWidgetId, editor, TOP_LEFT_PANEL_CONTENT_KEY, TOP_LEFT_PANEL_APP_KEY);
    	savePanelConfiguration(appWidgetId, editor, TOP_RIGHT_PANEL_CONTENT_KEY, TOP_RIGHT_PANEL_APP_KEY);
    	savePanelConfiguration(appWidgetId, editor, CENTER_LEFT_PANEL_CONTENT_KEY, CENTER_LEFT_PANEL_APP_KEY);
    	savePanelConfiguration(appWidgetId, editor, CENTER_RIGHT_PANEL_CONTENT_KEY, CENTER_RIGHT_PANEL_APP_KEY);
    	savePanelConfiguration(appWidgetId, editor, BOTTOM_LEFT_PANEL_CONTENT_KEY, BOTTOM_LEFT_PANEL_APP_KEY);
    	savePanelConfiguration(appWidgetId, editor, BOTTOM_RIGHT_PANEL_CONTENT_KEY, BOTTOM_RIGHT_PANEL_APP_KEY);
    }
    
    
    /**
     * The content value is always written, but the app entry is written only if one was picked
     * this session, so an earlier saved app is otherwise kept. For example, picking only a
     * top-left app writes top_left_panel_app_key plus the id and leaves the other five app keys as
     * they were.
     */
    private void savePanelConfiguration(int appWidgetId, SharedPreferences.Editor editor, String contentKey, String appKey) {
    	ListPreference contentPreference = (ListPreference) findPreference(contentKey);
    	editor.putString(contentKey+appWidgetId, contentPreference.getValue());
    	
        String selectedApp = selectedApps.get(appKey);
        if (selectedApp != null) {
        	editor.putString(appKey+appWidgetId, selectedApp);
        }
    }
    
    
    private void saveClockPreferences(SharedPreferences.Editor editor) {
    	CheckBoxPreference geolocationPreference = (CheckBoxPreference) findPreference(GEOLOCATION_KEY);
    	editor.putBoolean(GEOLOCATION_KEY+appWidgetId, geolocationPreference.isChecked());
    	
    	EditTextPreference locationPreference = (EditTextPreference) findPreference(LOCATION_KEY);
    	editor.putString(LOCATION_KEY+appWidgetId, locationPreference.getText());
    	
    	ListPreference timezonePreference = (ListPreference) findPreference(TIMEZONE_KEY);
    	editor.putString(TIMEZONE_KEY+appWidgetId, timezonePreference.getValue());
    	
    	ListPreference tempPreference = (ListPreference) findPreference(TEMPERATURE_UNIT_KEY);
    	editor.putString(TEMPERATURE_UNIT_KEY+appWidgetId, tempPreference.getValue());
    	
    	ListPreference updatePreference = (ListPreference) findPreference(WEATHER_REFRESH_INTERVAL_KEY);
    	editor.putString(WEATHER_REFRESH_INTERVAL_KEY+appWidgetId, updatePreference.getValue());
    }
    
    
    private void saveCalendarPreferences(SharedPreferences.Editor editor) {
    	ListPreference calendarsPreference = (ListPreference) findPreference(CALENDARS_KEY);
    	// Skipped while the list is disabled, so a stored calendar choice survives a session in
    	// which no calendars could be listed.
    	if (calendarsPreference.isEnabled()) {
    		editor.putString(CALENDARS_KEY+appWidgetId, calendarsPreference.getValue());
    	}

    	CheckBoxPreference showTimePreference = (CheckBoxPreference) findPreference(SHOW_TIME_FOR_ALL_EVENTS_KEY);
    	editor.putBoolean(SHOW_TIME_FOR_ALL_EVENTS_KEY+appWidgetId, showTimePreference.isChecked());
        
    	ListPreference updatePreference = (ListPreference) findPreference(CALENDAR_REFRESH_INTERVAL_KEY);
    	editor.putString(CALENDAR_REFRESH_INTERVAL_KEY+appWidgetId, updatePreference.getValue());
    }
    
    
    private void saveNewsPreferences(SharedPreferences.Editor editor) {
        // A null definition means nothing was loaded or picked, so the key is left as stored; the
        // three list values below are always written.
        if (selectedNewsDefinition != null) {
        	editor.putString(NEWS_FEED_KEY+appWidgetId, selectedNewsDefinition);
        }
        
        ListPreference detailsPreference = (ListPreference) findPreference(NEWS_DETAILS_KEY);
    	editor.putString(NEWS_DETAILS_KEY+appWidgetId, detailsPreference.getValue());
        
    	ListPreference updatePreference = (ListPreference) findPreference(NEWS_REFRESH_INTERVAL_KEY);
    	editor.putString(NEWS_REFRESH_INTERVAL_KEY+appWidgetId, updatePreference.getValue());
        
    	ListPreference scrollPreference = (ListPreference) findPreference(AUTO_SCROLL_INTERVAL_KEY);
    	editor.putString(AUTO_SCROLL_INTERVAL_KEY+appWidgetId, scrollPreference.getValue());
    }
    
    
    private void saveDateAndTimePreferences(SharedPreferences.Editor editor) {
    	ListPreference timeFormatPreference = (ListPreference) findPreference(TIME_FORMAT_KEY);
    	editor.putString(TIME_FORMAT_KEY+appWidgetId, timeFormatPreference.getValue());
    	
    	ListPreference dateFormatPreference = (ListPreference) findPreference(DATE_FORMAT_KEY);
    	editor.putString(DATE_FORMAT_KEY+appWidgetId, dateFormatPreference.getValue());
        
        CheckBoxPreference translateDatesPreference = (CheckBoxPreference) findPreference(TRANSLATE_DATES_KEY);
    	editor.putBoolean(TRANSLATE_DATES_KEY+appWidgetId, translateDatesPreference.isChecked());
    }
    
    
    private void saveAppearancePreferences(SharedPreferences.Editor editor) {
        ColorPreference backgroundColorPreference = (ColorPreference) findPreference(BACKGROUND_COLOR_KEY);
        editor.putInt(BACKGROUND_COLOR_KEY+appWidgetId, backgroundColorPreference.getColor());
        
        ColorPreference textColorPreference = (ColorPreference) findPreference(TEXT_COLOR_KEY);
        editor.putInt(TEXT_COLOR_KEY+appWidgetId, textColorPreference.getColor());
    }
    
    
    /**
     * Works without the screen: reads the widget's news feed definition, or the default string
     * resource, and returns the label NewsFeed gives for it.
     */
    public static String getNewsFeedLabel(Context context, SharedPreferences prefs, int appWidgetId) {
    	String newsFeedDefintion = prefs.getString(AllInOneConfigureActivity.NEWS_FEED_KEY+appWidgetId, context.getString(R.string.news_feed_picker_default));
    	NewsFeed feed = new NewsFeed(newsFeedDefintion);
    	return feed.getLabel();
    }
    
    
    /**
     * Removes every id-suffixed key that savePreferences writes for this widget, in a single
     * commit. Keys belonging to other widgets in the same file are untouched.
     */
    public static void clearPreferences(Context context, int appWidgetId) {
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();

    	// Panel preferences:
    	editor.remove(TOP_LEFT_PANEL_CONTENT_KEY+appWidgetId);
    	editor.remove(TOP_LEFT_PANEL_APP_KEY+appWidgetId);
    	editor.remove(TOP_RIGHT_PANEL_CONTENT_KEY+appWidgetId);
    	editor.remove(TOP_RIGHT_PANEL_APP_KEY+appWidgetId);
    	editor.remove(CENTER_LEFT_PANEL_CONTENT_KEY+appWidgetId);
    	editor.remove(CENTER_LEFT_PANEL_APP_KEY+appWidgetId);
    	editor.remove(CENTER_RIGHT_PANEL_CONTENT_KEY+appWidgetId);
    	editor.remove(CENTER_RIGHT_PANEL_APP_KEY+appWidgetId);
    	editor.remove(BOTTOM_LEFT_PANEL_CONTENT_KEY+appWidgetId);
    	editor.remove(BOTTOM_LEFT_PANEL_APP_KEY+appWidgetId);
    	editor.remove(BOTTOM_RIGHT_PANEL_CONTENT_KEY+appWidgetId);
    	editor.remove(BOTTOM_RIGHT_PANEL_APP_KEY+appWidgetId);

    	// General:
    	editor.remove(TIME_FORMAT_KEY+appWidgetId);
    	editor.remove(DATE_FORMAT_KEY+appWidgetId);
    	editor.remove(TRANSLATE_DATES_KEY+appWidgetId);
    	editor.remove(BACKGROUND_COLOR_KEY+appWidgetId);
    	editor.remove(TEXT_COLOR_KEY+appWidgetId);
    	
    	// Clock preferences:
    	editor.remove(GEOLOCATION_KEY+appWidgetId);
    	editor.remove(LOCATION_KEY+appWidgetId);
    	editor.remove(TEMPERATURE_UNIT_KEY+appWidgetId);
    	editor.remove(WEATHER_REFRESH_INTERVAL_KEY+appWidgetId);
    	editor.remove(TIMEZONE_KEY+appWidgetId);
    	
    	// Calendar preferences:
    	editor.remove(CALENDARS_KEY+appWidgetId);
    	editor.remove(SHOW_TIME_FOR_ALL_EVENTS_KEY+appWidgetId);
    	editor.remove(CALENDAR_REFRESH_INTERVAL_KEY+appWidgetId);
    	
    	// News preferences:
    	editor.remove(NEWS_FEED_KEY+appWidgetId);
    	editor.remove(NEWS_DETAILS_KEY+appWidgetId);
    	editor.remove(NEWS_REFRESH_INTERVAL_KEY+appWidgetId);
    	editor.remove(AUTO_SCROLL_INTERVAL_KEY+appWidgetId);
    	
    	editor.commit();
    }
    
    
    /**
     * True only when all six content values start with hint. Missing keys use the defaults, which
     * all do, so a widget with nothing saved yet returns true. A single panel set to something
     * else, such as clock, makes it false.
     */
    public static boolean isShowingHintPanels(SharedPreferences prefs, int appWidgetId) {
		String topLeftPanelContent = prefs.getString(AllInOneConfigureActivity.TOP_LEFT_PANEL_CONTENT_KEY+appWidgetId, AllInOneConfigureActivity.TOP_LEFT_PANEL_CONTENT_DEFAULT);
		String topRightPanelContent = prefs.getString(AllInOneConfigureActivity.TOP_RIGHT_PANEL_CONTENT_KEY+appWidgetId, AllInOneConfigureActivity.TOP_RIGHT_PANEL_CONTENT_DEFAULT);
		String centerLeftPanelContent = prefs.getString(AllInOneConfigureActivity.CENTER_LEFT_PANEL_CONTENT_KEY+appWidgetId, AllInOneConfigureActivity.CENTER_LEFT_PANEL_CONTENT_DEFAULT);
		String centerRightPanelContent = prefs.getString(AllInOneConfigureActivity.CENTER_RIGHT_PANEL_CONTENT_KEY+appWidgetId, AllInOneConfigureActivity.CENTER_RIGHT_PANEL_CONTENT_DEFAULT);
		String bottomLeftPanelContent = prefs.getString(AllInOneConfigureActivity.BOTTOM_LEFT_PANEL_CONTENT_KEY+appWidgetId, AllInOneConfigureActivity.BOTTOM_LEFT_PANEL_CONTENT_DEFAULT);
		String bottomRightPanelContent = prefs.getString(AllInOneConfigureActivity.BOTTOM_RIGHT_PANEL_CONTENT_KEY+appWidgetId, AllInOneConfigureActivity.BOTTOM_RIGHT_PANEL_CONTENT_DEFAULT);
		
		return topLeftPanelContent.startsWith("hint")
				&& topRightPanelContent.startsWith("hint")
				&& centerLeftPanelContent.startsWith("hint") 
				&& centerRightPanelContent.startsWith("hint")
				&& bottomLeftPanelContent.startsWith("hint") 
				&& bottomRightPanelContent.startsWith("hint");
    }
    
    
    /**
     * Overwrites all six content keys with fixed values that do not start with hint, so
     * isShowingHintPanels returns false for this widget afterwards. Panel app keys and every other
     * setting are left as they are.
     */
    public static void hideHintPanels(SharedPreferences prefs, int appWidgetId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(AllInOneConfigureActivity.TOP_LEFT_PANEL_CONTENT_KEY+appWidgetId, "weather");
		editor.putString(AllInOneConfigureActivity.TOP_RIGHT_PANEL_CONTENT_KEY+appWidgetId, "clock");
		editor.putString(AllInOneConfigureActivity.CENTER_LEFT_PANEL_CONTENT_KEY+appWidgetId, "date");
		editor.putString(AllInOneConfigureActivity.CENTER_RIGHT_PANEL_CONTENT_KEY+appWidgetId, "calendar_events");
		editor.putString(AllInOneConfigureActivity.BOTTOM_LEFT_PANEL_CONTENT_KEY+appWidgetId, "label");
		editor.putString(AllInOneConfigureActivity.BOTTOM_RIGHT_PANEL_CONTENT_KEY+appWidgetId, "news_items");
		editor.commit();
    }
    
    
    /**
     * When LockUtility reports the app as not unlocked, both color keys are forced back to the
     * default color resources, replacing any custom colors. When it is unlocked, nothing is
     * written.
     */
    public static void resetLockedPreferences(Context context, int appWidgetId) {
    	if (!LockUtility.isUnlocked(context)) {
    		SharedPreferences prefs = context.getSharedPreferences(AllInOneConfigureActivity.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    		
    		SharedPreferences.Editor editor = prefs.edit();
	    	editor.putInt(BACKGROUND_COLOR_KEY+appWidgetId, context.getResources().getColor(R.color.default_background_color));
	    	editor.putInt(TEXT_COLOR_KEY+appWidgetId, context.getResources().getColor(R.color.default_text_color));
    		editor.commit();
    	}
    }
    
}
