/*
 * Forwards isChecked, toggle and setChecked to one Checkable descendant found when inflation
 * finishes, so the whole row acts as that control. With no Checkable descendant, it reads as
 * unchecked and ignores toggles and sets.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Linear layout that acts as checkable if there is a checkable child.
 */
public class CheckedLinearLayout extends LinearLayout implements Checkable {

    /**
     * Stays null until onFinishInflate runs, and stays null for good if no descendant is
     * Checkable.
     */
    private Checkable checkedChild;

    public CheckedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Resolved only once, so Checkable children added after inflation are never used.
        checkedChild = findCheckable(this);
    }

    @Override
    public boolean isChecked() {
        return checkedChild != null && checkedChild.isChecked();
    }

    @Override
    public void toggle() {
        if (checkedChild != null)
            checkedChild.toggle();
    }

    @Override
    public void setChecked(boolean b) {
        if (checkedChild != null)
            checkedChild.setChecked(b);
    }

    private Checkable findCheckable(ViewGroup parent) {
        // Scans children last to first, depth first, and returns the first match: for children
        // [CheckBox A, layout holding CheckBox B] it returns B.
        for(int i = parent.getChildCount()-1;i >= 0;i--) {
            final View child = parent.getChildAt(i);
            if (child instanceof Checkable)
                return (Checkable)child;
            if (child instanceof ViewGroup) {
                final Checkable check = findCheckable((ViewGroup)child);
                if (check != null)
                    return check;
            }
        }
        return null;
    }
}
