/*
 * Builds the RemoteViews for a left-side widget panel with three text lines: a location label on
 * top, the current temperature in the center and the condition below. setWeatherData supplies the
 * location and the weather values before buildViews reads them.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.ContentValues;
import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class WeatherPanelBuilder extends AbstractPanelBuilder {

	private String location;
	/**
	 * Keyed by "current_temperature" and "current_condition"; null means no data is available,
	 * which leaves the "?" placeholder in the center and an empty bottom line.
	 */
	private ContentValues weatherValues;

	public WeatherPanelBuilder(Context context) {
		super(context);
	}
	
	public void setWeatherData(String location, ContentValues weatherValues) {
		this.location = location;
		this.weatherValues = weatherValues;
	}

	@Override
	protected RemoteViews buildViews() {
		String leftPanelTop = "";
		String leftPanelCenter = "?";
		String leftPanelBottom = "";
		
		if (location == null || location.length() == 0) {
			leftPanelTop = context.getString(R.string.clock_error_no_location_top);
			leftPanelCenter = "?";
			leftPanelBottom = context.getString(R.string.clock_error_no_location_bottom);
		} else if (location.startsWith(",,,")) {
			leftPanelTop = context.getString(R.string.clock_location_gps);
			if (weatherValues != null) {
				leftPanelCenter = weatherValues.getAsString("current_temperature");
				leftPanelBottom = weatherValues.getAsString("current_condition");
			}
		} else {
			leftPanelTop = location.toUpperCase();
			if (weatherValues != null) {
				leftPanelCenter = weatherValues.getAsString("current_temperature");
				leftPanelBottom = weatherValues.getAsString("current_condition");
			}
		}
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.panel_left_weather);
		views.setTextColor(R.id.left_panel_top, textColor);
		views.setTextColor(R.id.left_panel_center, textColor);
		views.setTextColor(R.id.left_panel_bottom, textColor);
		views.setTextViewText(R.id.left_panel_top, leftPanelTop);			
		views.setTextViewText(R.id.left_panel_center, leftPanelCenter);
		views.setTextViewText(R.id.left_panel_bottom, leftPanelBottom);
		views.setOnClickPendingIntent(R.id.left_panel, pendingIntent);
		return views;
	}

}
