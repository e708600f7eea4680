package dk.cynetia.buch.andersen.glasswidgets.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import dk.cynetia.buch.andersen.glasswidgets.R;

/**
 * The widget counts as unlocked when a separate unlocker package is installed with a matching
 * signature.
 */
public class LockUtility {

	private static final String UNLOCKER_PACKAGE_POSTFIX = ".unlocker";
	
	private LockUtility() {}
	
	/**
	 * Sets the summary to either the locked summary (if preference is locked)
	 * or the default summary from the preferenceSummaryId parameter.
	 * 
	 * Also enables/disables the Preference, so that it is only clickable
	 * if preference is unlocked.
	 */
	public static void lockPreference(Preference preference, int lockedSummaryId, int preferenceSummaryId) {
		// Locked preferences stay visible but cannot be clicked.
		if (LockUtility.isUnlocked(preference.getContext())) {
			preference.setSummary(preferenceSummaryId);
			preference.setEnabled(true);
		} else {
			preference.setSummary(lockedSummaryId);
			preference.setEnabled(false);
		}
	}
	
	/**
	 * Shows or hides the preference prompting to buy the unlocker app
	 * based on the lock status of the preference items.
	 */
	public static void showOrHideBuyUnlockerPreference(PreferenceScreen screen, Preference buyUnlockerPreference) {
		if (screen != null && buyUnlockerPreference != null) {
			if (LockUtility.isUnlocked(screen.getContext())) {
				// Once unlocked, the buy prompt is removed. The click listener is only attached
				// while still locked.
				screen.removePreference(buyUnlockerPreference);
			} else {
				buyUnlockerPreference.setOnPreferenceClickListener(new OnPreferenceClickListenerImplementation());
			}
		}
	}
	
	/**
	 * Compares the signatures of this package and the unlocker package
	 * using the Android Package Manager. The check succeeds if they match.
	 */
	public static boolean isUnlocked(Context context) {
		boolean unlocked = false;
		String thisPackage = context.getPackageName();
		String unlockerPackage = LockUtility.getUnlockerPackageName(context);

		int result = context.getPackageManager().checkSignatures(thisPackage, unlockerPackage);
		
		// Negative results include an uninstalled unlocker package, which keeps the widget locked.
		if (result >= 0) {
			unlocked = true;
		} else {
			Log.i("GlassWidgets", "Widget is locked: checkSignatures("+thisPackage+", "+unlockerPackage+") returned "+result);
		}
		
		return unlocked;
	}
	
	/**
	 * Shows the package in the appropriate Android Market application
	 */
	public static void openAndroidMarket(Context context) {
		String unlockerApplicationID = getUnlockerPackageName(context); 
		
        // Check if market application is installed
        String androidMarketLink = "market://details?id="+unlockerApplicationID;
        Intent androidMarketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(androidMarketLink));
        // Required because the context may not be an Activity.
        androidMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(androidMarketIntent);
        } catch( ActivityNotFoundException e ) {
            // If not, open link in browser
            try {
                // Web fallback used when no app handles the market scheme.
                String browserLink = "http://market.android.com/details?id="+unlockerApplicationID;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserLink));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);
            } catch (ActivityNotFoundException sne) {
                Toast.makeText(context, context.getString(R.string.error_unable_to_open_market), Toast.LENGTH_SHORT).show();
            }
        }
	}
	
	private static String getUnlockerPackageName(Context context) {
		String thisPackage = context.getPackageName();

		// "x.y.tablet" and "x.y" both map to "x.y.unlocker", so one unlocker serves both variants.
		String unlockerPackage = thisPackage.endsWith(".tablet") 
					? thisPackage.replace(".tablet", "")+UNLOCKER_PACKAGE_POSTFIX
					: thisPackage+UNLOCKER_PACKAGE_POSTFIX;
		
		return unlockerPackage;
	}


	private static final class OnPreferenceClickListenerImplementation implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Context context = preference.getContext();
			LockUtility.openAndroidMarket(context);
			// Returning true marks the click as handled.
			return true;
		}
	}
}
