/*
 * Builds the left hint panel: one text view showing the hint last set, in the shared text color,
 * with the whole panel clickable through the shared intent.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class LeftHintPanelBuilder extends AbstractPanelBuilder {

    /**
     * Null until setHint is called, which leaves the text view empty.
     */
    private CharSequence hint;

    public LeftHintPanelBuilder(Context context) {
        super(context);
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
    }

    @Override
    protected RemoteViews buildViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.panel_left_hint);
        views.setTextColor(R.id.left_panel_hint, textColor);
        views.setTextViewText(R.id.left_panel_hint, hint);
        views.setOnClickPendingIntent(R.id.left_panel, pendingIntent);
        return views;
    }

}
