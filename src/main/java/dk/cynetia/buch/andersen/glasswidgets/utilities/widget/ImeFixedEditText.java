package dk.cynetia.buch.andersen.glasswidgets.utilities.widget;

import android.content.Context;
import android.widget.EditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * A custom EditText which clears its focus when the Back key is pressed
 * before the input method handles the key.
 */
@SuppressWarnings("unused")
public class ImeFixedEditText extends EditText {

    public ImeFixedEditText(final Context context) {
        super(context);
    }

    public ImeFixedEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ImeFixedEditText(final Context context, final AttributeSet attrs, final int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Pre-IME means this runs before the input method sees the key. Both the down and the up
        // events of Back reach this check.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // User has pressed Back key, so drop the focus
            clearFocus();
        }
        // The key still goes to the normal handling, so the input method can also close on Back.
        return super.onKeyPreIme(keyCode, event);
    }

}
