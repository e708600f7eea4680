/*
 * Reacts to a panel's content choice by enabling or disabling its linked app preference and
 * setting that preference's summary. It then resolves clashes by setting any compare preference
 * that already holds the same value to "hide".
 */
package dk.cynetia.buch.andersen.glasswidgets.util.preferences;

import android.preference.ListPreference;
import android.preference.Preference;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class ContentPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

	private Preference appPreference;
	int defaultAppSummaryId;
	ListPreference comparePreference1;
	ListPreference comparePreference2;

	/**
	 * With null compare preferences, the clash checks after the summary update are skipped.
	 */
	public ContentPreferenceChangeListener(Preference appPreference, int defaultAppSummaryId) {
		this(appPreference, defaultAppSummaryId, null, null);
	}
	
	public ContentPreferenceChangeListener(Preference appPreference,
			int defaultAppSummaryId, ListPreference comparePreference1, ListPreference comparePreference2) {
		this.appPreference = appPreference;
		this.defaultAppSummaryId = defaultAppSummaryId;
		this.comparePreference1 = comparePreference1;
		this.comparePreference2 = comparePreference2;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if(newValue.equals("hide")) {
			appPreference.setEnabled(false);
			appPreference.setSummary(R.string.panels_preferences_hidden_summary);
		} else if (newValue.equals("label")) {
			appPreference.setEnabled(false);
			appPreference.setSummary(R.string.panels_preferences_reserved_for_news_summary);
		} else if (newValue.equals("calendar_events") || newValue.equals("news_items")) {
			appPreference.setEnabled(false);
			appPreference.setSummary(R.string.panels_preferences_reserved_for_scrolling_summary);
		} else {
			appPreference.setEnabled(true);
			appPreference.setSummary(defaultAppSummaryId);
		}
		// For example, choosing "news_items" while comparePreference1 holds "news_items" sets
		// comparePreference1 to "hide"; returning true afterwards lets the new value be stored.
		if(comparePreference1 != null && newValue.equals(comparePreference1.getValue())) {
			comparePreference1.setValue("hide");
		}
		if(comparePreference2 != null && newValue.equals(comparePreference2.getValue())) {
			comparePreference2.setValue("hide");
		}
		return true;
	}

}
