package com.prisavia.woad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatCheckBox;

public class TagsFragmentCheckBox extends AppCompatCheckBox {

    private TagsFragment base = null;

    public TagsFragmentCheckBox(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("UnusedReturnValue")
    public void setBase(final TagsFragment base) {
        this.base = base;
    }

    // Handle touches directly: the right half acts as a column click, the left
    // half toggles the check box.
    // Note that onTouchEvent returns true for a handled event
    //
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch right of centre is passed to the fragment as a column click, and is
                // ignored until setBase is called. Every other x toggles the box, so the last
                // branch is reached only for NaN.
                if (event.getX() > getWidth()/2.0f) {
                    if (base != null) base.onClick(this);
                } else if (event.getX() <= getWidth()/2.0f) {
                    setChecked(!isChecked());
                } else {
                    performClick();
                }
                return true;
        }
        return false;
    }

    @SuppressWarnings("all")
    @Override
    public boolean performClick() {
        super.performClick();
        // Reports that no listener ran, whatever super returned.
        return false;
    }
}
