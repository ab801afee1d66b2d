/*
 * Draws a TextView with two horizontal progress bars behind its text, the top half for
 * firstPercent and the bottom half for secondPercent, each with its rounded percentage. An
 * optional label is drawn at the left edge. setProgress fills these values from a SessionConfig
 * and reset clears them. onDraw paints bars, percentages and label, then lets TextView draw its
 * own text on top. Text sizes are only recomputed when the view height changes.
 */
package com.prisavia.woad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewExtendedStatus extends TextView {
    private final Paint barPaint;
    // Percentage text
    private final Paint percentPaint;
    private final Paint borderPaint;
    // Status text
    private final Paint labelPaint;
    private String label;
    /**
     * When true the bars grow from the left edge and the percentages are left-aligned; otherwise
     * both sit at the right edge.
     */
    private boolean reversed;
    private float firstPercent;
    private float secondPercent;
    // Remember last size so we only have to perform certain operations once
    private float lastHeight;
    /**
     * Bounds of "M" at the percentage text size; its centre offset is used to centre both the
     * percentages and the label vertically.
     */
    private final Rect textBounds;

    public TextViewExtendedStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.barPaint = new Paint();
        this.percentPaint = new Paint();
        this.borderPaint = new Paint();
        this.labelPaint = new Paint();
        this.label = null;
        this.reversed = false;
        this.firstPercent = 0;
        this.secondPercent = 0;
        this.lastHeight = 0;
        this.textBounds = new Rect();
        // initPaints reads the theme through getContext, so it runs after super in both
        // constructors.
        initPaints();
    }

    public TextViewExtendedStatus(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.barPaint = new Paint();
        this.percentPaint = new Paint();
        this.borderPaint = new Paint();
        this.labelPaint = new Paint();
        this.label = null;
        this.reversed = false;
        this.firstPercent = 0;
        this.secondPercent = 0;
        this.lastHeight = 0;
        this.textBounds = new Rect();
        initPaints();
    }

    /**
     * Text and bar colours come from theme attributes via MainActivity.resolveThemeColor, with
     * resource colours passed as fallbacks.
     */
    private void initPaints() {
        int barColor;
        int textColor = MainActivity.resolveThemeColor(getContext(),
                android.R.attr.textColorPrimary, getResources().getColor(R.color.black_overlay));
        barColor  = MainActivity.resolveThemeColor(getContext(),
                R.attr.colorVirtualKeyboard, getResources().getColor(R.color.white_100));
        this.percentPaint.setColor(textColor);
        this.percentPaint.setTextAlign(Paint.Align.RIGHT);
        this.labelPaint.setColor(textColor);
        this.labelPaint.setTextAlign(Paint.Align.LEFT);
        this.barPaint.setColor(barColor);
    }

    void reset() {
        setText("");
        // Empty rather than null, so a reset view still takes the label branch and draws an empty
        // string.
        this.label = "";
        this.reversed = false;
        this.firstPercent = 0;
        this.secondPercent = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float startX, startY, width, height;
        Paint.Align align;

        width = getWidth();
        height = getHeight();
        align = Paint.Align.RIGHT;

        // A 100-pixel-high view gets 20-pixel percentage text and 25-pixel label text.
        if (this.lastHeight != height) {
            this.percentPaint.setTextSize(height / 5);
            this.labelPaint.setTextSize(height / 4);
            this.percentPaint.getTextBounds("M",0,1, textBounds);
            this.lastHeight = height;
        }

        // Both values at zero means no bars and no percentages, only the label.
        if ((this.firstPercent == 0) && (this.secondPercent == 0)) {
            // If there's no percentage, just draw the label (if any)
            if (this.label != null) {
                startX = 0;
                startY = height / 2 - this.textBounds.exactCenterY();
                canvas.drawText(this.label, startX, startY, this.labelPaint);
            }
        } else {
            // Draw the graph rectangles, then any status messages
            if (this.reversed) {
                startX = 0;
                startY = 0;
                // Reversed example: in a 200-pixel-wide view, 30 percent fills x 0 to 60 in the
                // top half.
                width = width * (this.firstPercent / 100.0f);
                height = height / 2;
                canvas.drawRect(startX, startY, width, height, this.barPaint);
                width = getWidth();
                startX = 0;
                startY = height;
                width = width * (this.secondPercent / 100.0f);
                height = getHeight();
                canvas.drawRect(startX, startY, width, height, this.barPaint);
            } else {
                // Otherwise the bar is anchored right: 30 percent of 200 pixels fills x 140 to
                // 200.
                startX = width * (1.0f - (this.firstPercent / 100.0f));
                startY = 0;
                width = getWidth();
                height = height / 2;
                canvas.drawRect(startX, startY, width, height, this.barPaint);
                startX = width * (1.0f - (this.secondPercent / 100.0f));
                startY = height;
                width = getWidth();
                height = getHeight();
                canvas.drawRect(startX, startY, width, height, this.barPaint);
            }

            width = getWidth();
            height = getHeight();

            if (this.reversed) {
                startX = 0;
                align = Paint.Align.LEFT;
            } else {
                startX = width;
            }

            // If needed, align the percentage text with the side the bars grow from
            if (this.percentPaint.getTextAlign() != align)
                this.percentPaint.setTextAlign(align);

            // Values outside 0 to 100 still get bars but no percentage text.
            if (this.firstPercent >= 0 && this.firstPercent <= 100) {
                startY = (height / 4) - this.textBounds.exactCenterY();
                // Math.round turns 42.6 into " 43% "; the spaces keep the text off the view edge.
                String val = " " + Math.round(this.firstPercent) + "% ";
                canvas.drawText(val, startX, startY, this.percentPaint);
            }

            if (this.secondPercent >= 0 && this.secondPercent <= 100) {
                startY = height * 3 / 4 - this.textBounds.exactCenterY();
                String val = " " + Math.round(this.secondPercent) + "% ";
                canvas.drawText(val, startX, startY, this.percentPaint);
            }

            // If there's a status message (label), draw it regardless of whether a percentage was drawn
            if (this.label != null) {
                startX = 0;
                startY = height / 2 - this.textBounds.exactCenterY();
                canvas.drawText(this.label, startX, startY, this.labelPaint);
            }
        }

        // TextView's own text is drawn last, over the bars and labels.
        super.onDraw(canvas);
    }

    /**
     * busy selects the reversed layout, and minRate and maxRate become the top and bottom bar
     * percentages; the label gets a leading space.
     */
    void setProgress(SessionConfig sessionConfig) {
        this.label = " " + sessionConfig.statusText;
        this.reversed = sessionConfig.busy;
        this.firstPercent = sessionConfig.minRate;
        this.secondPercent = sessionConfig.maxRate;
    }
}
