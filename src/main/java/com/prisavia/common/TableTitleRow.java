package com.prisavia.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.prisavia.woad.MainActivity;
import com.prisavia.woad.TitleRowDragFragment;

public class TableTitleRow extends TableRow implements View.OnTouchListener {
    private TitleRowDragFragment tableFragment;
    private PointerCoords startCoords;
    private PointerCoords endCoords;
    /**
     * Set once any stored width is found in restoreColumns, even if applying it failed.
     */
    private boolean layoutRestored;
    private View activeView;
    private int startWidth;

    public TableTitleRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Define where to send the message that the table layout changed.
        tableFragment = null;
        // These are used in trying to resize the column based on touch state.
        startCoords = null;
        endCoords = null;
        // This flag is used to control that there really are values that were restored.
        layoutRestored = false;
        // These two values are also used in trying to resize the column.
        activeView = null;
        startWidth = 0;
    }

    // Private Methods
    private static String orientationSuffix(final int newOrientation) {
        // Returns null for orientations other than portrait and landscape.
        String result = null;
        if (newOrientation == Configuration.ORIENTATION_PORTRAIT)
            result = "_PRTRT";
        else if (newOrientation == Configuration.ORIENTATION_LANDSCAPE)
            result = "_LNDSCP";
        return result;
    }

    /**
     * Only reached through post from onTouch, after tableFragment was checked to be non-null.
     */
    private void notifyFragmentResized() {
        tableFragment.refreshIndicators();
    }

    /**
     * Needs a second pointer and a baseline from onInterceptTouchEvent or ACTION_POINTER_DOWN.
     * Width follows the change in finger spread: a start spread of 100 px, a current spread of 160
     * px and startWidth 200 give 260.
     */
    private void resizeActiveView(MotionEvent event) {
        if ((null != activeView) && (event.getPointerCount() > 1)) {
            if ((null != startCoords) && (null != endCoords)) {
                PointerCoords nowStart = new PointerCoords();
                PointerCoords nowEnd = new PointerCoords();
                event.getPointerCoords(0, nowStart);
                event.getPointerCoords(1, nowEnd);
                // Adjust the width of the column according to the touch.
                int widthDelta = (int)Math.abs(nowStart.x - nowEnd.x) - (int)Math.abs(startCoords.x - endCoords.x);
                int newWidth = startWidth + widthDelta;
                // Enforce a minimum width so the user doesn't size the column too small to see the title.
                int minimumWidth = activeView.getMinimumWidth();
                if (newWidth < minimumWidth) newWidth = minimumWidth;
                // Only the layout params change here; requestLayout is called when the gesture
                // ends.
                activeView.getLayoutParams().width = newWidth;
                if (null != tableFragment) {
                    tableFragment.refreshIndicators();
                }
            }
        }
    }

    /**
     * Writes the width under both the plain key and the orientation key. The plain key thus holds
     * the latest width from any orientation and is what restoreColumns falls back to. Nothing is
     * saved without a fragment, which supplies the key prefix.
     */
    private void saveWidth(String viewTag, int newWidth, int orientation) {
        Context context = getContext();
        if (null != context) {
            SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (null != tableFragment) {
                final String orientationSuffix = orientationSuffix(orientation);
                preferenceEditor.putString(tableFragment.getWidthPrefix() + viewTag, String.valueOf(newWidth));
                if (null != orientationSuffix)
                    preferenceEditor.putString(tableFragment.getWidthPrefix() + viewTag + orientationSuffix, String.valueOf(newWidth));
                preferenceEditor.apply();
            }
        }
    }

    /**
     * Non-numeric values and widths below the view's minimum are ignored and return false.
     */
    private static boolean applyStoredWidth(final String storedValue, final View targetView) {
        boolean valueRestored = false;

        try {
            int newWidth = Integer.parseInt(storedValue);
            int minimumWidth = targetView.getMinimumWidth();
            if (newWidth >= minimumWidth) {
                targetView.getLayoutParams().width = newWidth;
                valueRestored = true;
            }
        } catch (NumberFormatException e) {
            return false;
        }

        return valueRestored;
    }

    // Public Methods
    public boolean restoreColumns(final SharedPreferences preferencesObject, final String formatIndexKey, final String formatHiddenKey, final String formatWidthKey, final int orientation, final boolean hidden) {
        // For each position i the index key names the tag whose column belongs there. With nothing
        // saved it defaults to the child's own tag, which keeps the current order. A
        // formatHiddenKey prefix marks a column to hide.
        boolean result = false;
        // For other orientations the suffix is null and concatenates as the text "null". saveWidth
        // never writes that key, so the unsuffixed width is used.
        final String orientationSuffix = orientationSuffix(orientation);
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if ((null != child) && (null != child.getTag())) {
                // First look up the indexing key.
                String storedKey = preferencesObject.getString(formatIndexKey + i, child.getTag().toString());
                boolean wasHidden = false;
                if (storedKey.startsWith(formatHiddenKey)) {
                    wasHidden = true;
                    storedKey = storedKey.substring(formatHiddenKey.length());
                }
                View matchingView = this.findViewWithTag(storedKey);
                // Next look up the width value.
                String storedValue = preferencesObject.getString(formatWidthKey + storedKey + orientationSuffix, "");
                // This handles the (first-time) case where we haven't yet saved this orientationSuffix-ed value.
                if (storedValue.isEmpty())
                    storedValue = preferencesObject.getString(formatWidthKey + storedKey, "");
                if (!storedValue.isEmpty()) {
                    // Removing and re-adding puts the stored column at index i. The child count
                    // does not change, so the loop bound stays valid.
                    if (null != matchingView) {
                        // Try to move the column to the appropriate index.
                        this.removeView(matchingView);
                        this.addView(matchingView, i);
                        if (wasHidden)
                            matchingView.setVisibility(GONE);
                        applyStoredWidth(storedValue, matchingView);
                        result = true;
                    } else {
                        result = applyStoredWidth(storedValue, child);
                    }
                    // We have a width value restored.
                    layoutRestored = true;
                }
            }
        }
        return result;
    }

    // Overrides
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Two-finger moves are taken from the child cells and go to this row's own touch handling,
        // while taps and single-finger moves reach the children. The two pointer positions become
        // the resize baseline.
        boolean result = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                startCoords = null;
                endCoords = null;
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    // If we have at least 2 points of contact we should intercept touch movement.
                    if (null == startCoords)
                        startCoords = new PointerCoords();
                    event.getPointerCoords(0, startCoords);
                    if (null == endCoords)
                        endCoords = new PointerCoords();
                    event.getPointerCoords(1, endCoords);
                    // Make sure we get the rest of the gesture.
                    this.requestDisallowInterceptTouchEvent(true);
                    // Use this result to indicate that we have started the movement event.
                    result = true;
                }
                break;
        }
        return result;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Always returns true, so the row consumes every event it receives.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                resizeActiveView(event);
                break;

            // ACTION_POINTER_UP still reports the lifting pointer, so one last resize uses both
            // fingers' final positions.
            case MotionEvent.ACTION_POINTER_UP:
                resizeActiveView(event);
                break;

            case MotionEvent.ACTION_DOWN:
                // Nothing to do here.
                break;

            // The active view must carry a tag, which names its saved width. It is cleared here,
            // so the next resize needs another setActiveView.
            case MotionEvent.ACTION_UP:
                this.requestDisallowInterceptTouchEvent(false);
                startCoords = null;
                endCoords = null;
                if (null != activeView) {
                    // When the gesture ends save the size of the view.
                    String activeTag = activeView.getTag().toString();
                    int orientation = MainActivity.getInstance().getResources().getConfiguration().orientation;
                    saveWidth(activeTag, activeView.getLayoutParams().width, orientation);
                    requestLayout();
                    activeView = null;
                    if ((null != tableFragment) && (null != view)) {
                        // Since the column width has been modified notify the fragment,
                        // posted so it runs on a later pass of the message queue.
                        view.post(this::notifyFragmentResized);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                this.requestDisallowInterceptTouchEvent(false);
                startCoords = null;
                endCoords = null;
                break;

            // When the second finger lands, the spread and the column's current width become the
            // new baseline, so the resize starts from zero change.
            case MotionEvent.ACTION_POINTER_DOWN:
                if ((null != activeView) && (event.getPointerCount() > 1)) {
                    if (null == startCoords)
                        startCoords = new PointerCoords();
                    event.getPointerCoords(0, startCoords);
                    if (null == endCoords)
                        endCoords = new PointerCoords();
                    event.getPointerCoords(1, endCoords);
                    startWidth = activeView.getWidth();
                }
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Only TextView and LinearLayoutWeatherIcons columns can be resized. Other views are ignored
     * and leave the previous active view in place.
     */
    public void setActiveView(View view) {
        // Track specific elements of the interface where we are particularly
        // interested in column adjustment.
        if ((view instanceof TextView) || (view instanceof LinearLayoutWeatherIcons)) {
            activeView = view;
            startWidth = view.getWidth();
        }
    }

    /**
     * Without a fragment, widths are neither saved nor reported.
     */
    public void setFragmentTableBase(final TitleRowDragFragment parent) {
        tableFragment = parent;
    }
}
