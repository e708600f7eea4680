package dk.cynetia.buch.andersen.glasswidgets.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Stores several selected values as one string, with every value followed by SEPARATOR. Checked
 * "a" and "b" become "a;;;b;;;". A value that itself contains ";;;" would be split apart on
 * decoding.
 */
public class ListPreferenceMultiSelect extends ListPreference {

	// Need to make sure we can uniquely split the stored value
    private static final String SEPARATOR = ";;;";
	
    //Need to save this array in restoreCheckedEntries/onDialogClosed
    boolean[] checkedItems;
    
    public ListPreferenceMultiSelect(Context context) {
        super(context);
        
    }

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        CharSequence[] entries        = getEntries();
        CharSequence[] entryValues    = getEntryValues();
        // entries and entryValues are read by the same index into checkedItems, so their lengths
        // must agree.
        if (entries == null || entryValues == null || entries.length != entryValues.length ) {
            throw new IllegalStateException("Either entries or entryValues are null, or of unequal length.");
        }

        // Rebuilt from the saved value each time the dialog opens, so clicks in a cancelled dialog
        // are dropped.
        restoreCheckedItems();
        builder.setMultiChoiceItems(entries, checkedItems, new MultiChoiceClickListener());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        //Don't use restoreCheckedItems, since the item at "which" was set AFTER
        //onPrepareDialogBuilder was called. A doubleclick on an item can therefore
        //potentially lead to problems, setting the hidden boolean array to true,
        //when you wanted it to be false (or reverse). 
    	//
    	//The boolean array is set in the onClick below instead, regardless of this quirk.
    	
        super.onDialogClosed(positiveResult);

        CharSequence[] entryValues        = getEntryValues();
        if (positiveResult) {
            String value = encodeStoredValueForCheckedEntries(entryValues, checkedItems);
            // A change listener returning false vetoes the new value, and it is not saved.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }
    
	public static String encodeStoredValueForAllEntries(CharSequence[] entryValues) {
		if (entryValues != null) {
			StringBuilder buffer = new StringBuilder();
			for (CharSequence entry: entryValues) {
				buffer.append(entry);
		        buffer.append(SEPARATOR);
			}
			return buffer.toString();
		}
		
		return null;
	}
    
    /**
     * Iterates over checkedItems, so entryValues must be at least as long. No selection encodes to
     * "".
     */
    public static String encodeStoredValueForCheckedEntries(CharSequence[] entryValues, boolean[] checkedItems) {
        if (entryValues != null && checkedItems != null) {
        	StringBuilder buffer = new StringBuilder();
            for(int i = 0; i < checkedItems.length; i++) {
                if(checkedItems[i]) {
                    buffer.append(entryValues[i]);
                    buffer.append(SEPARATOR);
                }
            }
            return buffer.toString();
        }
        
        return null;
    }
    
    public static String[] decodeStoredValue(String value) {
    	if (value != null && value.length() != 0) {
    		// String.split drops trailing empty strings, so "a;;;b;;;" gives [a, b]. An empty
    		// value gives null, meaning nothing is checked.
    		return value.split(SEPARATOR);
    	} else {
    		return null;
    	}
    }

    private class MultiChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener {
        
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // the user clicked on an item, so update the checked state
            checkedItems[which] = isChecked;
        }
    }    

    private void restoreCheckedItems() {
        String val = getValue();
        
        String[] valEntries     = decodeStoredValue(val);
        if (valEntries == null) {
        	valEntries = new String[0];
        }
        CharSequence[] entryValues    = getEntryValues();
        if (entryValues == null) {
        	entryValues = new CharSequence[0];
        }
        
        // Stored values that no longer appear in entryValues are ignored and are lost on the next
        // save.
        checkedItems = new boolean[entryValues.length];
        
        for (int j = 0; j < entryValues.length; j++) {
        	checkedItems[j] = false;
        	
        	for (String entry: valEntries) {
	            if (entry != null && entry.equals(entryValues[j])) {
	            	checkedItems[j] = true;
	            	break;
	            }
        	}
        }
    }
}
