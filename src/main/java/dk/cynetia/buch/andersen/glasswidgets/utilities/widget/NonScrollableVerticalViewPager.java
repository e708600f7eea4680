/*
 * Replaces the pager's scroll check with one that answers false for every view, delta and
 * position.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vertical view pager whose scroll check always reports that nothing can scroll.
 */
@SuppressWarnings("unused")
public class NonScrollableVerticalViewPager extends VerticalViewPager {

    public NonScrollableVerticalViewPager(final Context context) {
        super(context);
    }

    public NonScrollableVerticalViewPager(final Context context, final AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected boolean canScroll(final View v, final boolean checkV, final int deltaY, final int x, final int y) {
        // The answer ignores v, deltaY, x and y, so no child is ever reported as able to take a
        // vertical drag.
        return false;
    }
}
