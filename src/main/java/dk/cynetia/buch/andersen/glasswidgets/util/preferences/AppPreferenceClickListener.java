/*
 * Opens AppPickerActivity when a preference is clicked. The picker is started for result, so the
 * hosting activity receives the chosen app in onActivityResult, tagged with the given request
 * code.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.preferences;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import dk.cynetia.buch.andersen.glasswidgets.util.apps.AppPickerActivity;

public class AppPreferenceClickListener implements
		Preference.OnPreferenceClickListener {

	private final Activity activity;
	private int requestCode;
	
	public AppPreferenceClickListener(Activity activity, int requestCode) {
		this.activity = activity;
		this.requestCode = requestCode;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent appPickerIntent = new Intent(activity, AppPickerActivity.class);
		activity.startActivityForResult(appPickerIntent, requestCode);
		// Returning true marks the click as handled.
		return true;
	}

}
