package com.prisavia.woad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatCheckBox;

/*
 * This CheckBox is different in that it signals to the base fragment WHICH element was pressed.
 * The normal CheckBox only tells the fragment if it has been checked or unchecked.
 */
public class MessagesFragmentCheckBox extends AppCompatCheckBox {

    private MessagesFragment base = null;

    public MessagesFragmentCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getX() > (float) getWidth() / 2) {
                    // touched in the right half: trigger the superclass event for switching sort column
                    if (base != null) {
                        base.onClick(this);
                    }
                } else if (event.getX() <= (float) getWidth() / 2) {
                    // touched in the left half: ignore the click, simply switch the checkbox state
                    setChecked(!isChecked());
                } else {
                    // any other click type
                    performClick();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return false;
    }

    public void setBase(MessagesFragment base) {
        this.base = base;
    }
}
