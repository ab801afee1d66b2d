/*
 * Forwards touches that land outside a dialog's content view to the dialog as outside events.
 * onTouch rebuilds the content bounds from the stored inset offsets and lets touches inside pass
 * unconsumed. Any other touch is sent as an edited copy to Dialog.onTouchEvent, whose result it
 * returns.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener {
    private final Dialog dialog;
    private final int insetLeft;
    private final int insetTop;
    private final int touchSlop;

    public OutsideTouchListener(Dialog dialog, Rect insets) {
        this.dialog = dialog;
        this.insetLeft = insets.left;
        this.insetTop = insets.top;
        // Scaled window touch slop, used below to place the synthetic point just beyond the window
        // edge.
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View content = v.findViewById(android.R.id.content);

        // Calculate on-screen bounds by adding window-relative coordinates to window inset
        int left   = content.getLeft()   + insetLeft;
        int right  = content.getWidth()  + left;
        int top    = content.getTop()    + insetTop;
        int bottom = content.getHeight() + top;

        RectF contentBounds = new RectF(left, top, right, bottom);
        if (contentBounds.contains(event.getX(), event.getY())) {
            return false;
        }

        // A copy is edited so the event the view received keeps its own action and position.
        MotionEvent outsideEvent = MotionEvent.obtain(event);

        // A release outside the content is reported as ACTION_OUTSIDE
        if (event.getAction() == MotionEvent.ACTION_UP) {
            outsideEvent.setAction(MotionEvent.ACTION_OUTSIDE);
        }

        // Before API 28, send an ACTION_DOWN located just outside the window instead
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // This replaces any ACTION_OUTSIDE set above; the point (-slop - 1, -slop - 1) lies
            // one pixel past the slop on both axes.
            outsideEvent.setAction(MotionEvent.ACTION_DOWN);
            outsideEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
        }

        v.performClick();
        return dialog.onTouchEvent(outsideEvent);
    }
}
