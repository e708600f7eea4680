/*
 * Extends a generic dropdown button with String items and supplies PopupDropDown, a dropdown built
 * on a PopupWindow whose content comes from subclasses. The window is built lazily on the first
 * show, and prepareContent refreshes its content before every show. Once the popup's dismissal is
 * reported through onPopupDismissed, the window is discarded, so the next show builds a fresh one
 * with new content.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

@SuppressWarnings("unused")
public class CustomPullDownButton extends DropDownButtonBase<String> {

    public CustomPullDownButton(final Context context) {
        super(context);
    }

    public CustomPullDownButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPullDownButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Hides the dropdown after a delay of 100 milliseconds.
     */
    public void showDelayed() {
        // Posted to this view's message queue, so the hide happens 100 ms later on the UI thread
        // rather than at once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                hideDropDown();
            }
        }, 100);
    }

    public void hideDropDown() {
        if (dropDown != null)
            dropDown.dismiss();
    }

    public void onPopupDismissed() {
        // Only a PopupDropDown has its window reference dropped here.
        if (dropDown != null && dropDown instanceof PopupDropDown)
            ((PopupDropDown) dropDown).clearPopupWindow();
    }

    public static abstract class PopupDropDown implements DropDownPopup {

        private final View anchor;
        private PopupWindow popupWindow;

        public PopupDropDown(final View anchor) {
            this.anchor = anchor;
        }

        @Override
        public void show() {
            // Created once and then reused. If createContent returns null, no window exists and
            // the next show tries again.
            if (popupWindow == null)
                popupWindow = createPopupWindow();

            if (popupWindow != null)
                prepareContent();

            if (popupWindow != null && !popupWindow.isShowing())
                popupWindow.showAsDropDown(anchor, 0, -anchor.getHeight());
        }

        @Override
        public boolean isShowing() {
            return popupWindow != null && popupWindow.isShowing();
        }

        @Override
        public void dismiss() {
            if (popupWindow != null && popupWindow.isShowing())
                popupWindow.dismiss();
        }

        /**
         * Create content view to be wrapped in a popup window.
         * @return Content view.
         */
        protected abstract View createContent();

        /**
         * Called to prepare the content view before the window is shown.
         */
        protected abstract void prepareContent();

        PopupWindow createPopupWindow() {
            PopupWindow popupWindow = null;
            final View content = createContent();
            if (content != null) {
                popupWindow = new PopupWindow(content);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                // Gives the window a non-null background that draws no bitmap.
                popupWindow.setBackgroundDrawable(new BitmapDrawable(anchor.getResources(), (Bitmap) null));
                popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            }
            return popupWindow;
        }

        void clearPopupWindow() {
            popupWindow = null;
        }
    }
}
