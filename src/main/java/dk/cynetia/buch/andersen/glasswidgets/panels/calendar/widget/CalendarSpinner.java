/*
 * A drop-down button lets the user pick several calendars in a multi-choice dialog whose first row
 * stands for all calendars. The dialog is built once, on the first show(), from the CalendarLoader
 * list with an "all" item put in front. Each show() checks rows from the current selection, the
 * row click listener keeps the "all" row exclusive of the others, and OK copies the checked rows
 * back through applySelection(). An empty selection means all calendars, and
 * getSelectedCalendarsJson() turns the selection into a JSON string.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.calendar.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider.CalendarItem;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider.CalendarLoader;
import dk.cynetia.buch.andersen.glasswidgets.utilities.widget.DropDownButtonBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A spinner used for selecting calendars.
 */
public class CalendarSpinner extends DropDownButtonBase<CalendarItem> {

	public CalendarSpinner(Context context) {
		super(context);

		configure();
	}

	public CalendarSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);

		configure();
	}

	public CalendarSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		configure();
	}

	/**
	 * Every constructor calls this, so each instance uses the dialog popup and shows the
	 * all-calendars text when nothing is selected.
	 */
	private void configure() {
		setSpinnerDialog(new SpinnerDialog());
		setNothingSelectedText(R.string.fragment_settings_calendar_show_all_calendars);
	}

	/**
	 * Gets the selected calendars in a JSON format.
	 * @return the calendar list or null if it could not be serialized
	 */
	public String getSelectedCalendarsJson() {
		String jsonString = null;
		try {
			// If toJson throws an IOException, the error is logged and not rethrown, and the
			// method returns null.
			jsonString = CalendarItem.toJson(getSelectedItems());
		} catch (IOException ignored) {
			Log.e("GlassWidgets", "Unable to get the selected calendars");
		}
		return jsonString;
	}

	private class SpinnerDialog implements DropDownButtonBase.DropDownPopup {
		/**
		 * This is created on the first show() and then reused, so the calendars load once per
		 * spinner.
		 */
		private AlertDialog dialog;

		private void applySelection() {
			ArrayList<CalendarItem> selectedItems = new ArrayList<>();

			ListView listView = dialog.getListView();
			// Checked states are read by position; a row counts only if it is checked and its item
			// is a CalendarItem.
			SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
			if (checkedItemPositions != null) {
				for (int i = 0; i < listView.getCount(); i++) {
					if (checkedItemPositions.get(i)) {
						Object o = listView.getItemAtPosition(i);
						if (o != null && o instanceof CalendarItem) {
							selectedItems.add((CalendarItem) o);
						}
					}
				}
			}

			// When only the "all" row is checked, the list is cleared so that "all" is stored as
			// an empty selection. For example, checked rows {0} give [], and checked rows {2, 3}
			// give those two calendars.
			if (selectedItems.size() == 1 && selectedItems.get(0).isAllCalendars()) {
				selectedItems.clear();
			}

			setSelectedItems(selectedItems);
		}

		private AlertDialog createDialog() {
			List<CalendarItem> items = CalendarLoader.load(getContext());
			// Row 0 is always the "all" item, and both the click listener and show() depend on
			// that position.
			items.add(0, CalendarItem.createAllItem(getResources().getString(R.string.fragment_settings_calendar_show_all_calendars)));

			ListAdapter adapter = new CalendarAdapter(getContext(), items);

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.a(R.string.fragment_settings_calendar_picker_dialog_title);

			builder.setAdapter(adapter, null);
			if (adapter.isEmpty()) {
				builder.b(R.string.fragment_settings_calendar_dialog_empty);
			}
			builder.a(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					applySelection();
				}
			});
			// Cancel does nothing beyond closing the dialog, so the selection stays as it was, and
			// the next show() resets the checks from it.
			builder.b(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			AlertDialog dialog = builder.b();
			dialog.setCanceledOnTouchOutside(false);
			dialog.getListView().setItemsCanFocus(false);
			// Multiple-choice mode makes the ListView keep the checked positions that
			// applySelection() reads.
			dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ListView listView = (ListView) parent;

					// Tapping row 0 checks it and unchecks every other row. Tapping another row
					// unchecks row 0, unless that tap left nothing checked, in which case row 0 is
					// checked again. For example, with only row 0 checked, tapping row 2 gives a
					// count of 1, so row 0 is cleared; tapping row 2 again gives 0, so row 0
					// returns.
					if (position == 0) {
						for (int j = 0; j < listView.getCount(); j++) {
							listView.setItemChecked(j, j == 0);
						}
					} else if (listView.getCheckedItemCount() == 0) {
						listView.setItemChecked(0, true);
					} else {
						listView.setItemChecked(0, false);
					}
				}
			});

			return dialog;
		}

		@Override
		public void show() {
			if (dialog == null) {
				dialog = createDialog();
			}
			dialog.show();

			// Checks are set again on each opening, so checks left from a cancelled visit are
			// discarded.
			ListView listView = dialog.getListView();
			List<CalendarItem> selectedItems = getSelectedItems();

			// An empty selection means all calendars, so only row 0 is checked.
			if (selectedItems.isEmpty()) {
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, i == 0);
				}
			} else {
				for (int i = 0; i < listView.getCount(); i++) {
					Object o = listView.getItemAtPosition(i);
					// A row is checked when contains(), using CalendarItem equality, finds its
					// item in the current selection.
					listView.setItemChecked(i, o != null && o instanceof CalendarItem && getSelectedItems().contains(o));
				}
			}
		}

		@Override
		public boolean isShowing() {
			// The dialog is still null before the first show().
			return dialog != null && dialog.isShowing();
		}

		@Override
		public void dismiss() {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}
