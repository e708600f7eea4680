/*
 * Builds and prepares the dialog that adds a custom feed, in either RSS or Google mode depending
 * on the dialog id. createEditCustomFeedDialog is called once per id and decides at OK time how
 * the entered text becomes a "label|label|url" definition, which it passes to the listener.
 * prepareEditCustomFeedDialog runs before each display to set the title and hint and to clear or
 * prefill the two fields.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class NewsFeedPickerDialogHelper {

	/**
	 * The captured dialogId is checked when OK is pressed, not while the dialog is being built.
	 */
	public static AlertDialog createEditCustomFeedDialog(final Context context, final int dialogId, final OnCustomFeedEditedListener listener) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.news_feed_picker_edit_custom_feed_dialog_layout, null);

		final EditText labelView = (EditText) layout.findViewById(R.id.custom_label);

		final EditText urlOrSubjectView = (EditText) layout.findViewById(R.id.custom_url_or_subject);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		// prepareEditCustomFeedDialog replaces the title with the mode-specific one before the
		// dialog is shown.
		builder.setTitle("?");

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// An empty label becomes "No Label"; an empty URL or subject becomes "".
				String label = getEditTextValue(labelView, "No Label");
				String urlOrSubject = getEditTextValue(urlOrSubjectView, "");

				String newFeedDefinition;
				if (dialogId == NewsFeedPickerActivity.DIALOG_CUSTOM_GOOGLE_FEED) {
					// The subject is URL-encoded, spaces as '+', and appended to the base URL. For
					// example, "solar power" gives base + "solar+power".
					urlOrSubject = Uri.encode(urlOrSubject, " ").replace(" ", "+");
					urlOrSubject = context.getString(R.string.news_feed_picker_custom_google_feed_base_url) + urlOrSubject;

					// The label fills both of the first two fields; for example, label "Sun" and
					// subject "solar power" give "Sun|Sun|" + base URL + "solar+power".
					newFeedDefinition = label + "|" + label + "|" + urlOrSubject;

				} else {
					// In RSS mode the entered URL is used exactly as typed.
					newFeedDefinition = label + "|" + label + "|" + urlOrSubject;
				}

				if (listener != null)
					listener.onFeedEdited(newFeedDefinition);

			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		return builder.create();
	}

	public static void prepareEditCustomFeedDialog(int dialogId, Dialog dialog, Bundle args) {
		EditText labelView = (EditText) dialog.findViewById(R.id.custom_label);

		EditText urlOrSubjectView = (EditText) dialog.findViewById(R.id.custom_url_or_subject);

		if (dialogId == NewsFeedPickerActivity.DIALOG_CUSTOM_GOOGLE_FEED) {

			dialog.setTitle(dialog.getContext().getString(R.string.news_feed_picker_custom_google_feed_title));
			urlOrSubjectView.setHint(R.string.news_feed_picker_custom_google_feed_hint);

		} else {

			dialog.setTitle(dialog.getContext().getString(R.string.news_feed_picker_custom_rss_feed_title));
			urlOrSubjectView.setHint(R.string.news_feed_picker_custom_rss_feed_hint);

		}

		// Clearing both fields keeps earlier input from reappearing, because the same dialog
		// object is reused.
		labelView.setText("");
		urlOrSubjectView.setText("");

		if (args != null) {
			String feedDefintion = args.getString(NewsFeedPickerActivity.EXTRA_NEWS_FEED_DEFINITION);
			if (feedDefintion != null) {
				// The prefilled label and URL come from a NewsFeed built from the definition in
				// args.
				NewsFeed selectedFeed = new NewsFeed(feedDefintion);

				labelView.setText(selectedFeed.label);
				urlOrSubjectView.setText(selectedFeed.url);
			}
		}
	}

	/**
	 * Returns the default for null or empty text; text made only of whitespace is kept.
	 */
	private static String getEditTextValue(EditText editTetxt, String defaultValue) {
		String value = defaultValue;
		Editable editable = editTetxt.getText();
		if (editable != null) {
			String text = editable.toString();
			if (text != null && !text.equals("")) {
				value = text;
			}
		}
		return value;
	}

	public interface OnCustomFeedEditedListener {
		void onFeedEdited(String newFeedDefinitions);
	}

}
