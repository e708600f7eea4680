/*
 * Builds the left label panel showing a text label in the shared text color at a font size chosen
 * from the label's length, with the whole panel clickable through the shared intent.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class NewsLabelPanelBuilder extends AbstractPanelBuilder {

    private String labelText;
    /**
     * Stays 0 until setLabelText runs, so that setter must be called before building.
     */
    private int fontSize;

    public NewsLabelPanelBuilder(Context context) {
        super(context);
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
        // Longer labels use the smaller font so they fit the panel
        if (labelText.length() < 5) {
            fontSize = context.getResources().getInteger(
                    R.integer.news_label_font_size_default);
        } else {
            fontSize = context.getResources().getInteger(
                    R.integer.news_label_font_size_small);
        }
    }

    @Override
    protected RemoteViews buildViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.panel_left_label);
        views.setTextColor(R.id.left_panel_label, textColor);
        // Calls TextView.setTextSize(float) by name; the int is widened to float, and that
        // overload reads the value as scaled pixels.
        views.setFloat(R.id.left_panel_label, "setTextSize", fontSize);
        views.setTextViewText(R.id.left_panel_label, labelText);
        views.setOnClickPendingIntent(R.id.left_panel, pendingIntent);
        return views;
    }

}
