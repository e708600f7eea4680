/*
 * Base for each panel's settings section: a subclass adds controls in addControls, each tagged
 * with its column name and kept in order in columns, and onPause walks them in that same order to
 * build the ContentValues that the subclass's save stores. Choice and multi-choice controls push
 * their value arrays onto choiceValues as they are added, and onPause takes them back with a
 * running index, so both lists must stay in step. The tap action is held in a field and updated
 * from the picker's result.
 */
package dk.cynetia.buch.andersen.glasswidgets.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.WidgetStyle;
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.apps.AppPickerActivity;
import dk.cynetia.buch.andersen.glasswidgets.utilities.HotSpotIntents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A panel's section of the settings screen: one control per column of the panel's settings row,
 * tagged with the column name. What the user changes is saved when the screen is left.
 */
public abstract class PanelSettingsFragment extends Fragment {

	/**
	 * Request code that lets onActivityResult recognise the picker's result.
	 */
	private static final int PICK_TAP_ACTION = 1;

	protected int appWidgetId;
	private LinearLayout controls;
	/**
	 * Controls in the order they were added; onPause relies on this order to match entries of
	 * choiceValues.
	 */
	private final List<View> columns = new ArrayList<>();
	/**
	 * Value arrays of the spinners and multi-choice boxes only, in the order those were added.
	 */
	private final List<String[]> choiceValues = new ArrayList<>();
	private String tapAction;
	private Button tapActionButton;

	/**
	 * The widget id is kept in the arguments so it is still there when the system recreates the
	 * fragment; onCreateView reads it back.
	 */
	protected static <T extends PanelSettingsFragment> T withArguments(T fragment, int appWidgetId, WidgetStyle config) {
		Bundle arguments = new Bundle();
		arguments.putInt("appWidgetId", appWidgetId);
		fragment.setArguments(arguments);
		return fragment;
	}

	/** Adds a control for each column, showing the stored value. */
	protected abstract void addControls();

	/** Stores the values of the controls, by column. */
	protected abstract void save(ContentValues values);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		appWidgetId = getArguments().getInt("appWidgetId");
		controls = new LinearLayout(getActivity());
		controls.setOrientation(LinearLayout.VERTICAL);
		// Clearing both lists keeps a second onCreateView on the same instance from adding
		// duplicate entries and pushing the choice index out of step.
		columns.clear();
		choiceValues.clear();
		addControls();
		return controls;
	}

	/**
	 * Each control gets a title above it, its column as tag and a place in columns; returning the
	 * control with its own type lets callers set its value in one line.
	 */
	private <V extends View> V add(String column, int titleId, V control) {
		TextView title = new TextView(getActivity());
		title.setText(titleId);
		controls.addView(title);
		control.setTag(column);
		controls.addView(control);
		columns.add(control);
		return control;
	}

	protected void addCheckBox(String column, int titleId, boolean checked) {
		add(column, titleId, new CheckBox(getActivity())).setChecked(checked);
	}

	protected void addText(String column, int titleId, String value) {
		add(column, titleId, new EditText(getActivity())).setText(value);
	}

	protected void addNumber(String column, int titleId, int value) {
		EditText number = add(column, titleId, new EditText(getActivity()));
		number.setInputType(InputType.TYPE_CLASS_NUMBER);
		number.setText(Integer.toString(value));
	}

	/** A choice of the values, shown by their entries; the stored value is selected. */
	protected void addChoice(String column, int titleId, CharSequence[] entries, String[] values, String selected) {
		Spinner spinner = add(column, titleId, new Spinner(getActivity()));
		spinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, entries));
		// A stored value not among values gives indexOf -1, so the first entry is selected: e.g.
		// values {"0","1","2"} and stored "5" select "0".
		spinner.setSelection(Math.max(0, Arrays.asList(values).indexOf(selected)));
		choiceValues.add(values);
	}

	/** A check box for each value, shown by its entry; the stored values (ListPreferenceMultiSelect's form) are checked. */
	protected void addMultiChoice(String column, int titleId, CharSequence[] entries, CharSequence[] values, String selected) {
		LinearLayout boxes = add(column, titleId, new LinearLayout(getActivity()));
		boxes.setOrientation(LinearLayout.VERTICAL);
		// A null decode is treated as nothing checked.
		List<String> checked = Arrays.asList(ListPreferenceMultiSelect.decodeStoredValue(selected) == null
				? new String[0] : ListPreferenceMultiSelect.decodeStoredValue(selected));
		for (int i = 0; i < entries.length; i++) {
			CheckBox box = new CheckBox(getActivity());
			box.setText(entries[i]);
			// Entries and values are matched by index, so the two arrays must line up one for one.
			box.setChecked(checked.contains(values[i].toString()));
			boxes.addView(box);
		}
		// Kept as String[] so onPause can hand it to the encoder alongside the checked flags.
		choiceValues.add(Arrays.copyOf(values, values.length, String[].class));
	}

	/** A button that picks the tap action with AppPickerActivity. */
	protected void addTapAction(String column, String value) {
		// The value is kept in tapAction rather than read from the button, whose text is a label
		// for the default action.
		tapAction = value;
		tapActionButton = add(column, R.string.fragment_settings_tap_action, new Button(getActivity()));
		showTapAction();
		tapActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivityForResult(new Intent(getActivity(), AppPickerActivity.class), PICK_TAP_ACTION);
			}
		});
	}

	private void showTapAction() {
		// Null and the default hot spot both show the default label; anything else shows the
		// stored intent URI.
		tapActionButton.setText(tapAction == null || tapAction.equals(HotSpotIntents.DEFAULT_HOT_SPOT)
				? getString(R.string.fragment_settings_tap_action_default) : tapAction);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_TAP_ACTION && resultCode == Activity.RESULT_OK && data != null) {
			// The picked intent is stored as its intent-scheme URI string.
			String picked = data.toUri(Intent.URI_INTENT_SCHEME);
			// The picker's "Open Widget Preferences" is this widget's own settings.
			tapAction = AppPickerActivity.isPreferencesApp(picked) ? HotSpotIntents.DEFAULT_HOT_SPOT : picked;
			showTapAction();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, so leaving or backgrounding the screen saves; the activity's
		// onStop, which follows, then sees the new values.
		ContentValues values = new ContentValues();
		// Index into choiceValues, advanced only by spinners and multi-choice boxes.
		int choice = 0;
		for (View column : columns) {
			String name = (String) column.getTag();
			if (column instanceof CheckBox) {
				// Check boxes store 1 or 0.
				values.put(name, ((CheckBox) column).isChecked() ? 1 : 0);
			} else if (column == tapActionButton) {
				values.put(name, tapAction);
			} else if (column instanceof EditText && ((EditText) column).getInputType() != InputType.TYPE_CLASS_NUMBER) {
				values.put(name, ((EditText) column).getText().toString());
			} else if (column instanceof EditText) {
				try {
					// A blank or non-numeric entry leaves the column out of values, so the stored
					// number is kept.
					values.put(name, Integer.parseInt(((EditText) column).getText().toString()));
				} catch (NumberFormatException e) {
					// not a number: the stored size stays
				}
			} else if (column instanceof Spinner) {
				// Stores the value, not the shown entry: e.g. the second entry of the weather
				// update-frequency spinner stores "1".
				values.put(name, choiceValues.get(choice++)[((Spinner) column).getSelectedItemPosition()]);
			} else if (column instanceof LinearLayout) {
				LinearLayout boxes = (LinearLayout) column;
				// The children are the check boxes added by addMultiChoice, in the same order as
				// its values.
				boolean[] checked = new boolean[boxes.getChildCount()];
				for (int i = 0; i < checked.length; i++) {
					checked[i] = ((CheckBox) boxes.getChildAt(i)).isChecked();
				}
				values.put(name, ListPreferenceMultiSelect.encodeStoredValueForCheckedEntries(choiceValues.get(choice++), checked));
			}
		}
		// Hands the collected columns to the subclass, which writes them to its own table.
		save(values);
	}
}
