/*
 * Builds the RemoteViews for a right-side widget panel that shows one hint text. It uses the
 * context, text color and click intent held by AbstractPanelBuilder, and setHint should be called
 * before the views are built.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class RightHintPanelBuilder extends AbstractPanelBuilder {

	private CharSequence hint;
	
	public RightHintPanelBuilder(Context context) {
		super(context);
	}

	public void setHint(CharSequence hint) {
		this.hint = hint;
	}
	
	@Override
	protected RemoteViews buildViews() {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.panel_right_hint);
		views.setTextColor(R.id.right_panel_hint, textColor);
		views.setTextViewText(R.id.right_panel_hint, hint);
		views.setOnClickPendingIntent(R.id.right_panel, pendingIntent);
		return views;
	}

}
