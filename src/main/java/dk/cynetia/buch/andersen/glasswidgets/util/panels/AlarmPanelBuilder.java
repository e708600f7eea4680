/*
 * Builds the left alarm panel from the system's formatted next-alarm setting, showing either a
 * set-alarm prompt or the next-alarm label followed by that value, upper-cased, in the shared text
 * color and with the shared click intent.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.Context;
import android.provider.Settings;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class AlarmPanelBuilder extends AbstractPanelBuilder {

    public AlarmPanelBuilder(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected RemoteViews buildViews() {
        String nextAlarm = android.provider.Settings.System.getString(context
                .getContentResolver(),
                Settings.System.NEXT_ALARM_FORMATTED);
        // A missing and an empty setting are treated alike as no alarm, so the prompt label is
        // shown.
        if (nextAlarm == null || nextAlarm.length() == 0) {
            nextAlarm = context
                    .getString(R.string.clock_alarm_label_set_alarm);
        } else {
            // The label resource is joined directly to the value, so any separating space has to
            // be part of the label string.
            nextAlarm = context
                    .getString(R.string.clock_alarm_label_next_alarm)
                    + nextAlarm;
        }
        nextAlarm = nextAlarm.toUpperCase();
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.panel_left_alarm);
        views.setTextColor(R.id.left_panel_bottom, textColor);
        views.setTextViewText(R.id.left_panel_bottom, nextAlarm);
        views.setOnClickPendingIntent(R.id.left_panel, pendingIntent);
        return views;
    }

}
