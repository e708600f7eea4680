/*
 * Shows the current weather and a three-day forecast for one widget, configured from intent
 * extras. onCreate labels the location and then takes one of three paths. It shows a no-data
 * status, displays cached weather from CacheFacade, or starts a FetchForecastTask when the cache
 * is missing or older than an hour; that task calls back setStatus and setWeatherData. Each
 * non-null data set that is shown is also sent through updateWidget to the service named by
 * EXTRA_CALLBACK_SERVICE_CLASS, together with the widget id. A ViewSwitcher toggles between a
 * status page and a forecast page, and any touch closes the screen.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.weather;

import android.app.Activity;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import dk.cynetia.buch.andersen.glasswidgets.util.R;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;

import java.util.Date;

public class ForecastActivity extends Activity {

	/**
	 * The action and EXTRA_WEATHER_DATA mark the intent that updateWidget sends; the other extras
	 * are read from the launching intent in onCreate.
	 */
	public static final String ACTION_REFRESH_WEATHER_FROM_FORECAST = "dk.cynetia.buch.andersen.glasswidgets.forecast.refresh";

	public static final String EXTRA_LOCATION = "extra_location";
	
	public static final String EXTRA_TEMPERATURE_UNIT = "extra_temperature_unit";	

	public static final String EXTRA_BACKGROUND_COLOR = "extra_background_color";

	public static final String EXTRA_TEXT_COLOR = "extra_text_color";
	
	public static final String EXTRA_CALLBACK_SERVICE_CLASS = "extra_callback_service_class";

	public static final String EXTRA_WEATHER_DATA = "extra_weather_data";
	
	/**
	 * Child indexes of forecast_view_switcher: index 0 is selected by setStatus and index 1 by
	 * setWeatherData.
	 */
	private static final int VIEW_STATUS = 0;
	
	private static final int VIEW_FORECAST = 1;

	private int appWidgetId;

	private String location;

	private String tempUnit;
	
	private int backgroundColor;

	private int textColor;
	
	private Class<IntentService> callbackServiceClass;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forecast_activity_layout);
		
		Intent intent = getIntent();
		
		// Without this extra, widget id 0 is used for both the cache lookup and the callback
		// intent.
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		location = intent.getStringExtra(EXTRA_LOCATION);
		tempUnit = intent.getStringExtra(EXTRA_TEMPERATURE_UNIT);
		// Colors fall back to the app's default resource colors when the launching intent passes
		// none.
		backgroundColor = intent.getIntExtra(EXTRA_BACKGROUND_COLOR, getResources().getColor(R.color.default_background_color));
		textColor = intent.getIntExtra(EXTRA_TEXT_COLOR, getResources().getColor(R.color.default_text_color));
		callbackServiceClass = (Class<IntentService>)intent.getSerializableExtra(EXTRA_CALLBACK_SERVICE_CLASS);
		
	    View backgroundView = findViewById(R.id.forecast_background);
	    backgroundView.setBackgroundColor(backgroundColor);
	    
	    TextView locationView = (TextView)findViewById(R.id.forecast_location);
	    locationView.setTextColor(textColor);
	    if(location == null || location.length() == 0) {
	    	locationView.setText(getString(R.string.forecast_no_location_error));
	    } else if(location.startsWith(",,,")) {
			locationView.setText(getString(R.string.forecast_location_gps));
	    } else {
	    	locationView.setText(location.toUpperCase());
	    }
	    
	    // An empty location goes straight to the no-data status, without touching the cache or the
	    // network.
	    if(location == null || location.length() == 0) {
	    	setWeatherData(null);
	    } else {
		    ContentValues cachedWeather = CacheFacade.getWeather(this, appWidgetId);
			// True for null data or data older than one hour; for example, a 61-minute-old
			// timestamp triggers a fetch, while 59 minutes shows the cache.
			if(WeatherAPI.isWeatherDataOld(cachedWeather)) {
				FetchForecastTask fetchTask = new FetchForecastTask(this, location, tempUnit);
				fetchTask.execute();
			} else {
				setWeatherData(cachedWeather);
			}
	    }	    
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		finish();
		return true;
	}
	
	/**
	 * Shows a message from a string resource, with or without the progress bar, and switches to
	 * the status page. The fetch task calls it while loading, and setWeatherData calls it when
	 * there is nothing to show.
	 */
	public void setStatus(int statusTextResourceId, boolean showProgressIndicator) {
	    TextView status = (TextView)findViewById(R.id.forecast_status);
	    status.setTextColor(textColor);
	    status.setText(statusTextResourceId);
	    ProgressBar progress = (ProgressBar)findViewById(R.id.progressbar);
	    if(showProgressIndicator) {
	    	progress.setVisibility(View.VISIBLE);
	    } else {
	    	progress.setVisibility(View.GONE);
	    }
	    ViewSwitcher switcher = (ViewSwitcher)findViewById(R.id.forecast_view_switcher);
	    switcher.setDisplayedChild(VIEW_STATUS);
	}
	
	/**
	 * Null shows the no-data status. Otherwise the values are first forwarded to the widget's
	 * service and then fill the forecast page, which needs current_temperature, current_condition,
	 * forecast_N_day, forecast_N_condition and forecast_N_temp for N from 1 to 3, plus a long
	 * timestamp in milliseconds.
	 */
	public void setWeatherData(ContentValues weatherValues) {
		if(weatherValues == null) {
			setStatus(R.string.forecast_no_data_error, false);
		} else {
			updateWidget(weatherValues);
		    TextView currentWeatherTemperature = (TextView)findViewById(R.id.forecast_current_weather_temperature);
		    currentWeatherTemperature.setTextColor(textColor);
		    currentWeatherTemperature.setText(weatherValues.getAsString("current_temperature"));
		    TextView currentWeatherCondition = (TextView)findViewById(R.id.forecast_current_weather_condition);
		    currentWeatherCondition.setTextColor(textColor);
		    currentWeatherCondition.setText(weatherValues.getAsString("current_condition"));
		    
		    TextView day1 = (TextView)findViewById(R.id.day1);
		    TextView condition1 = (TextView)findViewById(R.id.condition1);
		    TextView temp1 = (TextView)findViewById(R.id.temperature1);
		    day1.setTextColor(textColor);
		    condition1.setTextColor(textColor);
		    temp1.setTextColor(textColor);
		    day1.setText(weatherValues.getAsString("forecast_1_day").toUpperCase());
		    condition1.setText(weatherValues.getAsString("forecast_1_condition"));
		    // Strips the unit letter, so a value such as "5°/12°C" shows as "5°/12°".
		    temp1.setText(weatherValues.getAsString("forecast_1_temp").replaceAll("C|F", ""));
		    
		    TextView day2 = (TextView)findViewById(R.id.day2);
		    TextView condition2 = (TextView)findViewById(R.id.condition2);
		    TextView temp2 = (TextView)findViewById(R.id.temperature2);
		    day2.setTextColor(textColor);
		    condition2.setTextColor(textColor);
		    temp2.setTextColor(textColor);
		    day2.setText(weatherValues.getAsString("forecast_2_day").toUpperCase());
		    condition2.setText(weatherValues.getAsString("forecast_2_condition"));
		    temp2.setText(weatherValues.getAsString("forecast_2_temp").replaceAll("C|F", ""));
		    
		    TextView day3 = (TextView)findViewById(R.id.day3);
		    TextView condition3 = (TextView)findViewById(R.id.condition3);
		    TextView temp3 = (TextView)findViewById(R.id.temperature3);
		    day3.setTextColor(textColor);
		    condition3.setTextColor(textColor);
		    temp3.setTextColor(textColor);
		    day3.setText(weatherValues.getAsString("forecast_3_day").toUpperCase());
		    condition3.setText(weatherValues.getAsString("forecast_3_condition"));
		    temp3.setText(weatherValues.getAsString("forecast_3_temp").replaceAll("C|F", ""));
		    
		    ViewSwitcher switcher = (ViewSwitcher)findViewById(R.id.forecast_view_switcher);
		    switcher.setDisplayedChild(VIEW_FORECAST);
		    
		    TextView source = (TextView)findViewById(R.id.forecast_weather_source);
		    source.setText(getString(R.string.forecast_weather_source));
		    
		    TextView timestamp = (TextView)findViewById(R.id.forecast_weather_timestamp);
		    // Date.toString renders the fetch time in the default time zone.
		    timestamp.setText("" + (new Date(weatherValues.getAsLong("timestamp"))));
		}
	}
	
	
	/**
	 * Runs for cached data as well as freshly fetched data, each time starting the service again
	 * with the same action.
	 */
	private void updateWidget(ContentValues weatherValues) {
		Intent callbackIntent = new Intent(this, callbackServiceClass);
		callbackIntent.setAction(ACTION_REFRESH_WEATHER_FROM_FORECAST);
		callbackIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		callbackIntent.putExtra(EXTRA_WEATHER_DATA, weatherValues);
		this.startService(callbackIntent);
	}
	
}
