package com.prisavia.woad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Audio level percentage meter.
 * <p/>
 * The level is drawn as a red/orange/green gradient bar that grows outward from the
 * centre of the view, over a solid background colour taken from the current theme.
 */
public class AudioLevelView extends View {

    /**
     * Each position pairs with the colour at the same index, so both arrays must keep the same
     * length. The stops are symmetric, so both ends are red and the middle half is green.
     */
    private static final float[] GRADIENT_POSITIONS = { 0.0f, 0.099999994f, 0.25f, 0.75f, 0.9f, 1.0f };
    private static final int[] GRADIENT_COLORS = { 0xFFFF0000, 0xFFFF8000, 0xFF00FF00, 0xFF00FF00, 0xFFFF8000, 0xFFFF0000 };

    private float   level;                  // current RMS level (0..1)
    private float   peak;                   // current RMS peak (0..1)
    private int     viewWidth,              // the width of the view
                    viewHeight;             // the height of the view
    private Paint   gradientPaint,          // red/green gradient
                    levelPaint;              // audio level percentage color

    /**
     * Constructor for the view.
     *
     * Sets the initial level/peak values to zero; the paint objects are created
     * when the view is first drawn.
     *
     * @param context context for the view
     * @param attrs attributes (required by Android)
     */
    public AudioLevelView(Context context , @Nullable AttributeSet attrs) {

        super(context, attrs);

        // The meter fills its parent.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        level = 0.0f;
        peak = 0.0f;
        viewWidth = 0;
        viewHeight = 0;

        gradientPaint = null;
        levelPaint = null;

        setWillNotDraw(false);

    }

    /**
     * Updates the paint objects used to draw the background and level rectangles.
     */
    private void updatePaints() {

        // take the background color from the theme
        int backColor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            backColor = MainActivity.resolveThemeColor(getContext(), R.attr.woadLevelColor, getResources().getColor(R.color.defaultLevelColor, null));
        } else {
            backColor = MainActivity.resolveThemeColor(getContext(), R.attr.woadLevelColor, getResources().getColor(R.color.defaultLevelColor));
        }

        // get the control dimensions
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();

        // create the gradient paint
        LinearGradient gradient = new LinearGradient(0, 0, viewWidth, 0, GRADIENT_COLORS, GRADIENT_POSITIONS, Shader.TileMode.CLAMP);
        gradientPaint = new Paint();
        gradientPaint.setShader(gradient);

        // create the background paint
        levelPaint = new Paint();
        levelPaint.setColor(backColor);

    }

    /**
     * Updates the level percentage bar with the given data.
     *
     * @param rmsPercent RMS percentage of the full signal strength (0..1)
     * @param peakPercent RMS peak percentage (unused, the peak is always reset to zero)
     */
    public void setLevel (float rmsPercent, float peakPercent) {

        float newLevel;

        // scale the level, negative values show as zero
        newLevel = (rmsPercent > 0.0f)
                ? rmsPercent * (float)Math.sqrt(2)
                : 0.0f;

        // don't update the UI if there is no change to the data levels
        if (newLevel != level || 0.0f != peak) {

            // update values so the new level gets drawn on screen
            level = newLevel;
            peak = 0.0f;

            invalidate();

        }

    }

    /**
     * Draws the view background plus the level meter.
     *
     * @param canvas the canvas onto which the item is drawn
     */
    @Override
    protected void onDraw (@NonNull Canvas canvas) {

        super.onDraw(canvas);

        // if the display dimensions have changed, update the
        //  paints so gradients fill the entire control
        if (viewWidth != this.getWidth() || viewHeight != this.getHeight()) {
            updatePaints();
        }

        // draw the fixed height, RMS meter
        if (level < 1.0f) {
            canvas.drawRect(0, 0, viewWidth, viewHeight, levelPaint);
            // The bar is centred: level 0.4 on a 200 px view spans 60 px to 140 px.
            canvas.drawRect(0.5f * (1.0f - level) * viewWidth, 0, 0.5f * (1.0f + level) * viewWidth, viewHeight, gradientPaint);
        } else {
            canvas.drawRect(0, 0, viewWidth, viewHeight, gradientPaint);
        }

        // draw the peak
        if (peak > 0.8f) {
            canvas.drawRect(0, 0, viewWidth, viewHeight, gradientPaint);
        } else if (peak > 0.5f) {
            canvas.drawRect(0.5f * (1.0f - level) * viewWidth, 0, 0.5f * (1.0f + level) * viewWidth, viewHeight, gradientPaint);
        }

    }

}
