/*
 * A checkbox that keeps its own integer state instead of using the checked flag, and draws one of
 * three tinted button icons for it. A state of 1 shows the on icon tinted with the theme's
 * colorEntityModified. A state of 0 shows the off icon, and any other value shows the empty icon,
 * both tinted with colorNavBar. Constructors start at -1 through init, cycleState moves between 1
 * and 0, and setState assigns the value and redraws. The nested SavedState carries the value
 * through the view's save and restore cycle, with the restoring flag set around the restore.
 */
package com.prisavia.common;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.res.ResourcesCompat;

import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

public class CheckBoxTriState extends AppCompatCheckBox {
    /* Saves the tri-state value along with the view's own state */
    private static class SavedState extends View.BaseSavedState {
        /**
         * Holds the tri-state value; the constructor that takes a parent state starts it at 0
         * until setState2 fills it in.
         */
        private int state;
        int getState2() {
            return state;
        }
        void setState2(int _state) {
            state = _state;
        }
        /**
         * Writes the parent state first and the value after it, the order in which the parcel
         * constructor reads them back.
         */
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(state);
        }

        SavedState(Parcelable superState) {
            super(superState);
            state = 0;
        }

        private SavedState(Parcel in) {
            super(in);
            state = in.readInt();
        }

        /**
         * CREATOR is the factory that Android's Parcelable mechanism looks up to rebuild a
         * SavedState from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Is -1 until set; 1 and 0 are the values cycleState moves between, and updateDrawable treats
     * any other value like -1.
     */
    private int state;
    /**
     * True only while onRestoreInstanceState runs; setState checks it before assigning.
     */
    private boolean restoring;

    public CheckBoxTriState(Context context) {
        super(context);
        init();
        restoring = false;
    }

    public CheckBoxTriState(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        restoring = false;
    }

    /**
     * Shared by both constructors, so every instance starts in the -1 state with the empty icon
     * drawn.
     */
    private void init() {
        state = -1;
        updateDrawable();
    }

    /**
     * Each branch loads its icon, tints it with SRC_ATOP so only its opaque pixels take the theme
     * colour, and installs it. If the resource load returns null, the current button drawable is
     * kept.
     */
    private void updateDrawable() {
        Drawable drawable;

        switch (state) {
            case 1:
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_box_on, null);
                if (drawable != null) {
                    // BlendModeColorFilter exists from API 29; older releases take the PorterDuff
                    // overload, which newer releases deprecate.
                    if (Build.VERSION.SDK_INT >= 29) {
                        drawable.setColorFilter(new BlendModeColorFilter(MainActivity.resolveThemeColor(getContext(), R.attr.colorEntityModified, Color.DKGRAY), BlendMode.SRC_ATOP));
                    } else {
                        //noinspection deprecation
                        drawable.setColorFilter(MainActivity.resolveThemeColor(getContext(), R.attr.colorEntityModified, Color.DKGRAY), PorterDuff.Mode.SRC_ATOP);
                    }
                    setButtonDrawable(drawable);
                }
                break;
            case 0:
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_box_off, null);
                if (drawable != null) {
                    if (Build.VERSION.SDK_INT >= 29) {
                        drawable.setColorFilter(new BlendModeColorFilter(MainActivity.resolveThemeColor(getContext(), R.attr.colorNavBar, Color.DKGRAY), BlendMode.SRC_ATOP));
                    } else {
                        //noinspection deprecation
                        drawable.setColorFilter(MainActivity.resolveThemeColor(getContext(), R.attr.colorNavBar, Color.DKGRAY), PorterDuff.Mode.SRC_ATOP);
                    }
                    setButtonDrawable(drawable);
                }
                break;
            default:
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_box_empty, null);
                if (drawable != null) {
                    if (Build.VERSION.SDK_INT >= 29) {
                        drawable.setColorFilter(new BlendModeColorFilter(MainActivity.resolveThemeColor(getContext(), R.attr.colorNavBar, Color.DKGRAY), BlendMode.SRC_ATOP));
                    } else {
                        //noinspection deprecation
                        drawable.setColorFilter(MainActivity.resolveThemeColor(getContext(), R.attr.colorNavBar, Color.DKGRAY), PorterDuff.Mode.SRC_ATOP);
                    }
                    setButtonDrawable(drawable);
                }
        }
    }

    /**
     * Goes to 1 from any other value, including -1, and back to 0 from 1; only the field changes,
     * so the icon is redrawn the next time setState runs.
     */
    public void cycleState() {
        if (state != 1) {
            state = 1;
        } else {
            state = 0;
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Unpacks the SavedState built by onSaveInstanceState and lets the parent restore its part
     * first. It then redraws through setState and asks for a new layout.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        restoring = true;
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setState(savedState.getState2());
        requestLayout();
        restoring = false;
    }

    /**
     * Wraps the parent's state so the checkbox value travels with it; onRestoreInstanceState casts
     * back to exactly this type.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.setState2(state);
        return savedState;
    }

    /**
     * Assigns the value only when no restore is in progress and the value differs, then redraws in
     * every case.
     */
    public void setState(int _state) {
        if (!restoring && state != _state) {
            state = _state;
        }
        updateDrawable();
    }
}
