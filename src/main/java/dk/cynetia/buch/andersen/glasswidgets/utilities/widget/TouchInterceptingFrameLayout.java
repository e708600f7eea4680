/*
 * Keeps every touch gesture at the frame layout itself by intercepting each event and logging it
 * at debug level under the GlassWidgets tag.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A subclass of FrameLayout that intercepts all touch events and prevents them from hitting its children.
 */
@SuppressWarnings("unused")
public class TouchInterceptingFrameLayout extends FrameLayout {

    public TouchInterceptingFrameLayout(final Context context) {
        super(context);
    }

    public TouchInterceptingFrameLayout(final Context context, final AttributeSet attr) {
        super(context, attr);
    }

    public TouchInterceptingFrameLayout(final Context context, final AttributeSet attr, final int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        Log.d("GlassWidgets", "TouchInterceptingFrameLayout.onInterceptTouchEvent - intercepted event");
        // Because true is returned even for ACTION_DOWN, ViewGroup's rules mean children never get
        // any part of a gesture, and events go to this layout's onTouchEvent.
        return true;
    }
}
