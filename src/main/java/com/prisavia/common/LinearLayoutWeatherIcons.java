package com.prisavia.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

// This layout intercepts all touch events so that its child views never receive them.
public class LinearLayoutWeatherIcons extends LinearLayout {
    /**
     * The two-argument constructor is the one used when this layout is inflated from XML.
     */
    public LinearLayoutWeatherIcons(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Always intercept so the touch is handled by this layout.
        return true;
    }
}
