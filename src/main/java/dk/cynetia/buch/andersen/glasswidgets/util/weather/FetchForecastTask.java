/*
 * Loads weather data off the UI thread and hands it to a ForecastActivity. onPreExecute shows a
 * fetching status with a progress indicator, doInBackground calls WeatherAPI.getWeatherData, and
 * onPostExecute passes the result, which may be null, to setWeatherData.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.weather;

import android.content.ContentValues;
import android.os.AsyncTask;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

import java.lang.ref.WeakReference;

/**
 * Fetches weather data and provide these to the enclosing activity.
 */
public class FetchForecastTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Held weakly so the running task does not keep a closed activity in memory; each UI callback
	 * skips its work once the reference has been cleared.
	 */
	WeakReference<ForecastActivity> activityRef;
	
	private String location;
	
	private String tempUnit;

	private ContentValues weatherValues;

	public FetchForecastTask(ForecastActivity activity, String location, String unitTemp) {
		this.activityRef = new WeakReference<ForecastActivity>(activity);
		this.location = location;
		this.tempUnit = unitTemp;
	}
	
	@Override
	protected void onPreExecute() {
		ForecastActivity activity = activityRef.get();
		if (activity != null) {
			activity.setStatus(R.string.forecast_fetching_weather_data, true);
		}
	}
	
	@Override
	protected Void doInBackground(Void... arg) {
		weatherValues = WeatherAPI.getWeatherData(location, tempUnit);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		ForecastActivity activity = activityRef.get();
		if (activity != null) {
			activity.setWeatherData(weatherValues);
		}
	}
	
}
