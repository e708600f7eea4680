/*
 * Builds the right forecast panel with three forecast columns, each a day name, a temperature and
 * a condition, read from the ContentValues given to setWeatherData. Without data the columns show
 * blank days and conditions with "?" temperatures; the text color and the click intent on the
 * whole panel come from the shared base fields.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.ContentValues;
import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class ForecastPanelBuilder extends AbstractPanelBuilder {

    /**
     * Expected to hold forecast_1 to forecast_3 entries with _day, _temp and _condition suffixes;
     * null until setWeatherData is called.
     */
    private ContentValues weatherValues;

    public ForecastPanelBuilder(Context context) {
        super(context);
    }

    public void setWeatherData(ContentValues weatherValues) {
        this.weatherValues = weatherValues;
    }

    @Override
    protected RemoteViews buildViews() {
        // These defaults survive only when no weather data has been set at all.
        String day1 = "";
        String temperature1 = "?";
        String condition1 = "";
        String day2 = "";
        String temperature2 = "?";
        String condition2 = "";
        String day3 = "";
        String temperature3 = "?";
        String condition3 = "";
        // Once data is present every value is replaced by what getAsString returns, so the three
        // day keys must carry values here because the days are upper-cased further down.
        if (weatherValues != null) {
            day1 = weatherValues.getAsString("forecast_1_day");
            temperature1 = weatherValues.getAsString("forecast_1_temp");
            condition1 = weatherValues.getAsString("forecast_1_condition");
            day2 = weatherValues.getAsString("forecast_2_day");
            temperature2 = weatherValues.getAsString("forecast_2_temp");
            condition2 = weatherValues.getAsString("forecast_2_condition");
            day3 = weatherValues.getAsString("forecast_3_day");
            temperature3 = weatherValues.getAsString("forecast_3_temp");
            condition3 = weatherValues.getAsString("forecast_3_condition");
        }

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.panel_right_forecast);
        // The layout and right_panel id come from the util library R class, while these text view
        // ids are taken from the dk.cynetia.buch.andersen.glasswidgets R class.
        views.setTextColor(dk.cynetia.buch.andersen.glasswidgets.R.id.day1, textColor);
        views.setTextColor(dk.cynetia.buch.andersen.glasswidgets.R.id.temperature1, textColor);
        views.setTextColor(dk.cynetia.buch.andersen.glasswidgets.R.id.condition1, textColor);
        views.setTextColor(dk.cynetia.buch.andersen.glasswidgets.R.id.day2, textColor);
        views.setTextColor(dk.cynetia.buch.andersen.glasswidgets.R.id.temperature2, textColor);
        views.setTextColor(dk.cynetia.buch.andersen.glasswidgets.R.id.condition2, textColor);
        views.setTextColor(dk.cynetia.buch.andersen.glasswidgets.R.id.day3, textColor);
        views.setTextColor(dk.cynetia.buch.andersen.glasswidgets.R.id.temperature3, textColor);
        views.setTextColor(dk.cynetia.buch.andersen.glasswidgets.R.id.condition3, textColor);
        // Only the day names are upper-cased; temperatures and conditions are shown exactly as
        // stored.
        views.setTextViewText(dk.cynetia.buch.andersen.glasswidgets.R.id.day1, day1.toUpperCase());
        views.setTextViewText(dk.cynetia.buch.andersen.glasswidgets.R.id.temperature1, temperature1);
        views.setTextViewText(dk.cynetia.buch.andersen.glasswidgets.R.id.condition1, condition1);
        views.setTextViewText(dk.cynetia.buch.andersen.glasswidgets.R.id.day2, day2.toUpperCase());
        views.setTextViewText(dk.cynetia.buch.andersen.glasswidgets.R.id.temperature2, temperature2);
        views.setTextViewText(dk.cynetia.buch.andersen.glasswidgets.R.id.condition2, condition2);
        views.setTextViewText(dk.cynetia.buch.andersen.glasswidgets.R.id.day3, day3.toUpperCase());
        views.setTextViewText(dk.cynetia.buch.andersen.glasswidgets.R.id.temperature3, temperature3);
        views.setTextViewText(dk.cynetia.buch.andersen.glasswidgets.R.id.condition3, condition3);
        // One intent covers the whole panel, so the three columns can't be tapped separately.
        views.setOnClickPendingIntent(R.id.right_panel, pendingIntent);
        return views;
    }

}
