package com.prisavia.woad;

import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.common.LinearLayoutWeatherIcons;
import com.prisavia.common.StripedViewHolder;
import com.prisavia.common.TableTitleRow;

public abstract class TitleRowDragFragment extends MenuFragmentBase implements View.OnClickListener, View.OnLongClickListener, View.OnDragListener, View.OnTouchListener {
    // Base for fragments whose table title row columns are sorted by
    // clicking and reordered by dragging.
    private final boolean indicatorsEnabled;
    private final boolean persistOrder;

    private TableTitleRow titleRow = null;
    private RecyclerView recyclerView = null;
    private HorizontalScrollView scrollView = null;
    // touchDownX: set by onTouchListener in case the touch turns into a drag
    // operation; we need to adjust the initial position for the drop shadow.
    private float touchDownX = -1.0f;

    private boolean dragPending = false;
    private int draggedViewId = 0;
    private float touchSlop = 0.0f;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retrieve the touchslop value from the view configuration
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        if (vc != null) {
            touchSlop = vc.getScaledTouchSlop();
        }
    }

    protected TitleRowDragFragment() {
        this(true, true);
    }

    protected TitleRowDragFragment(final boolean indicatorsEnabled, final boolean persistOrder) {
        this.indicatorsEnabled = indicatorsEnabled;
        this.persistOrder = persistOrder;
    }

    /**
     * startColumnDrag(View v): Starts dragging a title row column. The drag
     * shadow is the column itself, held at the x point where the touch went
     * down.
     *
     * @param v: Reference to the view we'll start dragging
     */
    private void startColumnDrag(final View v) {
        ClipData cd = ClipData.newPlainText(String.valueOf(v.getId()), String.valueOf(v.getId()));
        final View.DragShadowBuilder shadow;
        shadow = new View.DragShadowBuilder(v) {
            @Override
            public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                shadowSize.x = v.getWidth();
                shadowSize.y = v.getHeight();
                shadowTouchPoint.x = (int) getTouchDownX() - v.getLeft();
                shadowTouchPoint.y = v.getHeight() / 2;
                if (shadowSize.x == 0) {
                    shadowSize.x = 1;
                }
                if (shadowSize.y == 0) {
                    shadowSize.y = 1;
                }
            }
        };
        draggedViewId = v.getId();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            v.startDragAndDrop(cd, shadow, 0, 0);
        } else {
            v.startDrag(cd, shadow, 0, 0);
        }
    }

    void setRecyclerView(final RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    void setScrollView(final HorizontalScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * setupTitleRow(): Iterate through the column views in a title row and
     * set the click, long click, drag and touch listeners on them.
     */
    void setupTitleRow() {
        Context context = getContext();
        if (context != null) {
            titleRow.setMinimumHeight(com.prisavia.common.CoordinateUtils.defaultTouchTargetPx(context));
        }
        titleRow.setFragmentTableBase(this);
        titleRow.setOnTouchListener(titleRow);

        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        int n = titleRow.getChildCount();
        for (int index = 0; index < n; index++) {
            View child = titleRow.getChildAt(index);
            if (child instanceof TextView textView) {
                child.setOnClickListener(this);
                child.setOnLongClickListener(this);
                child.setOnDragListener(this);
                child.setOnTouchListener(this);
                // Until we populate the icons from the sort order, put up "unspecified"
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_unspecified_icon_56dp, 0, 0, 0);
                applyHeaderStyle(textView);
            } else if (child instanceof LinearLayoutWeatherIcons) {
                // Make the weather icon column behave like the text columns
                child.setFocusable(true);
                child.setClickable(true);
                child.setLongClickable(true);
                child.setOnClickListener(this);
                child.setOnLongClickListener(this);
                child.setOnDragListener(this);
                child.setOnTouchListener(this);
            }
        }
    }

    void setTitleRow(final TableTitleRow row) {
        this.titleRow = row;
    }

    void setTouchDownX(final float value) {
        this.touchDownX = value;
    }

    /**
     * updateIndicators(): Sets the sort indicator icon of every title row column.
     *
     * @see #getIndicatorIcon(View)
     */
    void updateIndicators() {
        int n = titleRow.getChildCount();
        for (int index = 0; index < n; index++) {
            View v = titleRow.getChildAt(index);
            int resId = getIndicatorIcon(v);
            if (v instanceof CheckBox checkBox) {
                checkBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
            } else if (v instanceof TextView textView) {
                ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        int id = view.getId();
        if (getSelectedId() == id) {
            onSelectedClicked();
        } else {
            onColumnSelected(id);
        }
        refreshIndicators();
        setTouchDownX(-1.0f);
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        if ((orientation == Configuration.ORIENTATION_LANDSCAPE ||
            orientation == Configuration.ORIENTATION_PORTRAIT) &&
            restoreColumnOrder(orientation)) {
            /* Restoring the column order did something; update title row
             * indicators after the configuration changes have been applied
             */
            new Handler(Looper.getMainLooper()).post(this::refreshIndicators);
        }
    }

    /**
     * onDrag(View v, DragEvent event): Handles a column being dragged over or
     * dropped onto a title row column, marking the drop side and moving the
     * dragged column on drop.
     *
     * @param v:     a ref to the view we're supposedly about to drop onto
     * @param event: the DragEvent reference racked out by Android
     * @return boolean: true if we've handled the event; false otherwise
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        final Integer direction;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                return true;

            case DragEvent.ACTION_DRAG_ENTERED:
                v.invalidate();
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                final float SCROLL_MARGIN = scrollView.getWidth() / 10F;
                if (v.getId() != draggedViewId && !(v instanceof CheckBox)) {
                    direction = getDropIndicator(v, event);
                    int resId = 0;
                    if (direction != null) {
                        v.setBackgroundResource(direction);
                    } else if (v instanceof TextView textView) {
                        int selectedId = getSelectedId();
                        if (selectedId == v.getId()) {
                            if (isAscending()) {
                                resId = R.drawable.ic_sort_ascending_selected_56dp;
                            } else {
                                resId = R.drawable.ic_sort_descending_selected_56dp;
                            }
                        } else {
                            resId = R.drawable.ic_sort_column_available_56dp;
                        }
                        // Dots mark the side the dragged column would be dropped on,
                        // unless that is where it already is
                        if (event.getX() < v.getWidth() / 2.0) {
                            if ((titleRow.indexOfChild(v) == titleRow.indexOfChild(titleRow.findViewById(draggedViewId)) + 1)) {
                                textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                            } else {
                                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_dragging_dots_56dp, 0, 0, 0);
                            }
                        } else {
                            if ((titleRow.indexOfChild(v) == titleRow.indexOfChild(titleRow.findViewById(draggedViewId)) - 1)) {
                                textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                            } else {
                                textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, R.drawable.ic_sort_dragging_dots_56dp, 0);
                            }
                        }
                    }
                }
                // Scroll the row when the drag comes near either edge
                float x = event.getX() + v.getX();
                if (x < scrollView.getScrollX() + SCROLL_MARGIN) {
                    scrollView.smoothScrollBy(Math.round(-SCROLL_MARGIN), 0);
                } else if ((x - scrollView.getScrollX()) > scrollView.getWidth() - SCROLL_MARGIN) {
                    scrollView.smoothScrollBy(Math.round(SCROLL_MARGIN), 0);
                }

                v.invalidate();
                return true;     // We've handled the action

            case DragEvent.ACTION_DRAG_EXITED:
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.setBackgroundResource(0);
                } else if (v instanceof TextView) {
                    updateIndicators();
                }
                v.invalidate();
                break;

            case DragEvent.ACTION_DROP:
                if (!(v instanceof CheckBox)) {
                    // Move the dragged column to the drop position and refresh the list
                    int id;
                    try {
                        id = Integer.parseInt(event.getClipData().getItemAt(0).getText().toString());
                    } catch (NumberFormatException e) {
                        id = 0;
                    }
                    View droppedView = titleRow.findViewById(id);
                    if (droppedView != null) {
                        if (droppedView != v) {
                            titleRow.removeView(droppedView);
                            int atIndex = titleRow.indexOfChild(v);
                            if (event.getX() >= v.getWidth() / 2.0) {
                                atIndex = atIndex + 1;
                            }
                            // keep a leading check box in first place
                            if (atIndex == 0) {
                                if (titleRow.getChildAt(0) instanceof CheckBox) {
                                    atIndex = atIndex + 1;
                                }
                            }
                            titleRow.addView(droppedView, atIndex);
                            saveColumnOrder();
                            if (recyclerView.getAdapter() != null) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter instanceof StripedViewHolder) {
                                    StripedViewHolder stripedAdapter = (StripedViewHolder) adapter;
                                    Parcelable state = null;
                                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                                    if (layoutManager != null) {
                                        state = layoutManager.onSaveInstanceState();
                                    }
                                    recyclerView.setAdapter(null);
                                    recyclerView.setAdapter(stripedAdapter);
                                    stripedAdapter.notifyDataSetChanged();
                                    if (state != null) {
                                        layoutManager.onRestoreInstanceState(state);
                                    }
                                } else {
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                draggedViewId = 0;
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    updateIndicators();
                }
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                v.setBackgroundResource(0);
                v.invalidate();
                draggedViewId = 0;
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        // A long click arms a column drag; onTouch() starts it once the touch moves
        dragPending = true;

        titleRow.setActiveView(v);

        return true;
    }

    /**
     * onTouch(View v, MotionEvent event): Captures the x position where a touch
     * on a column went down, in case the touch turns into a drag operation, and
     * starts the drag once the touch has moved far enough.
     *
     * @param v:     the view that was touched
     * @param event: the MotionEvent reference that describes the touch event
     * @return boolean: true if the event has been consumed here
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float distance;
        boolean rc = true;

        if (v instanceof TextView || v instanceof LinearLayoutWeatherIcons) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    /* Let the drag handler know we may be coming on with a drag
                     * event.
                     */
                    setTouchDownX(event.getX() + v.getLeft());
                    dragPending = false;
                    rc = false;
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // Reset the touchDownX value
                    setTouchDownX(-1.0f);
                    rc = false;
                    break;

                case MotionEvent.ACTION_UP:
                    setTouchDownX(-1.0f);
                    dragPending = false;
                    rc = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    /* Start a drag once a long-pressed touch has moved more than
                     * half the touch slop.
                     */
                    if (persistOrder && touchDownX != -1.0f && dragPending) {
                        distance = (event.getX() + v.getLeft() - touchDownX);
                        if (Math.abs(distance) > (touchSlop / 2.0f)) {
                            startColumnDrag(v);
                            touchDownX = -1.0f;
                            break;
                        }
                    } else if (event.getPointerCount() > 1) {
                        // Leave moves with more than one pointer to others
                        rc = false;
                    }
                    break;

                default:
                    break;
            }
        }
        return rc;
    }

    /**
     * Restores the title row columns for the current orientation; callable
     * from outside the class.
     */
    void restoreColumnLayout() {
        Configuration configuration = MainActivity.getInstance().getResources().getConfiguration();
        int orientation = configuration.orientation;
        restoreColumnOrder(orientation);
    }

    private boolean restoreColumnOrder(final int orientation) {
        boolean changed = false;
        if (getActivity() != null) {
            Context context = getActivity().getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                changed = titleRow.restoreColumns(prefs, getIndexPrefix(), getHidePrefix(), getWidthPrefix(), orientation, persistOrder);
                // reposition the checkbox to be first
                int nChildren = titleRow.getChildCount();
                for (int index = 1; index < nChildren; index++) {
                    View child = titleRow.getChildAt(index);
                    if (child instanceof CheckBox) {
                        titleRow.removeView(child);
                        titleRow.addView(child, 0);
                        return true;
                    }
                }
            }
        }
        return changed;
    }

    private void saveColumnOrder() {
        if (persistOrder) {
            Context context = getContext();
            if (context != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                int nChildren = titleRow.getChildCount();
                for (int index = 0; index < nChildren; index++) {
                    if (titleRow.getChildAt(index).getVisibility() == View.GONE) {
                        editor.putString(getIndexPrefix() + index, getHidePrefix() + titleRow.getChildAt(index).getTag());
                    } else {
                        editor.putString(getIndexPrefix() + index, titleRow.getChildAt(index).getTag().toString());
                    }
                }
                editor.apply();
            }
        }
    }

    protected abstract void onColumnSelected(int id);

    protected abstract void onSelectedClicked();

    protected abstract int getSelectedId();

    protected abstract boolean isAscending();

    protected abstract void applyHeaderStyle(TextView header);

    protected abstract void refreshTitleRow();

    protected abstract String getSettingsKey();

    protected float getTouchDownX() {
        return touchDownX;
    }

    public String getWidthPrefix() {
        return "WIDTH_" + getSettingsKey() + "_";
    }

    private String getHidePrefix() {
        return "HIDE_" + getSettingsKey() + "_";
    }

    private String getIndexPrefix() {
        return "INDEX_" + getSettingsKey() + "_";
    }

    TableTitleRow getTitleRow() {
        return titleRow;
    }

    RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * public void refreshIndicators(): Updates the column indicator icons and
     * then the title row.
     */
    public void refreshIndicators() {
        updateIndicators();
        refreshTitleRow();
    }

    private int getIndicatorIcon(View view) {
        int resId = 0;
        if (indicatorsEnabled) {
            if (getSelectedId() == view.getId()) {
                if (isAscending()) {
                    resId = R.drawable.ic_sort_ascending_selected_56dp;
                } else {
                    resId = R.drawable.ic_sort_descending_selected_56dp;
                }
            } else {
                resId = R.drawable.ic_sort_column_available_56dp;
            }
        } else {
            resId = R.drawable.ic_sort_unspecified_icon_56dp;
        }
        return resId;
    }

    private static Integer getDropIndicator(@NonNull View v, @NonNull DragEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (event.getX() < v.getWidth() / 2.0) {
                return R.drawable.ic_drag_shape_before_56dp;
            } else {
                return R.drawable.ic_drag_shape_56dp;
            }
        }
        return null;
    }
}
