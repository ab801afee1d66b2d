package com.prisavia.woad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.prisavia.service.WoADService;

/**
 * Shows up to four traces from WoADService in three equal rows, with a frame counter and a session
 * count along the bottom edge.
 */
public class DebugView extends View {
    private Paint textPaint;
    private Paint gridPaint;
    private Paint redPaint;
    private Path path;

    // keep track of the view dimensions
    private int viewWidth, rowHeight;

    // allow for padding and margins
    private int topPadding, margin;
    private float maxAmplitude;
    private float scale;

    // debug parameters
    private int frameCount;

    public DebugView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        Paint templatePaint = new Paint();
        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                1
        ));
        // Custom views need this cleared, or onDraw is never called.
        setWillNotDraw(false);
        templatePaint.setAntiAlias(true);
        templatePaint.setStyle(Paint.Style.STROKE);
        templatePaint.setColor(Color.BLACK);
        templatePaint.setStrokeWidth(2);
        // Copies the template, so antialiasing, stroke style and width are shared and only the
        // colour differs.
        gridPaint = new Paint(templatePaint);
        // the default is black -- change to the theme color
        gridPaint.setColor(
                MainActivity.resolveThemeColor(
                        getContext(),
                        android.R.attr.textColorPrimary,
                        Color.BLACK
                )
        );
        redPaint = new Paint(templatePaint);
        redPaint.setColor(Color.RED);
        textPaint = new Paint(templatePaint);
        // default for base paint is black but when doing theme style, then similar to others
        textPaint.setColor(
                MainActivity.resolveThemeColor(
                        getContext(), android.R.attr.textColorPrimary, Color.BLACK)
        );
        textPaint.setTextSize(30);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        path = new Path();
        viewWidth = 0;
        rowHeight = 0;
        margin = 0;
        topPadding = 0;
        // debug initialization
        frameCount = 0;
        // unity, in float
        maxAmplitude = 1.0f;
        scale = 1.0f;
    }

    /**
     * Finds the largest absolute sample. An empty or all-zero array leaves 0, and the callers then
     * use a factor of 1 instead of dividing by it.
     */
    private void computeMaxAmplitude(float[] waveform) {
        maxAmplitude = 0f;
        for (float sample : waveform) {
            float amplitude = Math.abs(sample);
            if (amplitude > maxAmplitude) {
                maxAmplitude = amplitude;
            }
        }
    }

    private void drawWaveform(Canvas canvas, int top, float[] waveform, String name, float textOffset, Paint paint, boolean recomputeAmplitude) {
        if (waveform == null) return;
        int waveformWidth = waveform.length;
        float scaleX, scaleY;
        int i;

        if (waveformWidth > 0) {
            // compute the vertical center of waveform area
            float middle = top + ((float)rowHeight / 2);
            // compute the horizontal scale for waveform
            scaleX = ((viewWidth - (2 * (float)margin)) * (1 / (float)waveformWidth));
            if (recomputeAmplitude) {
                computeMaxAmplitude(waveform);
            }
            // WoAD uses a symmetric waveform, so only compute one scale for both amplitudes
            scaleY = (maxAmplitude != 0.0f) ? (scale / maxAmplitude) : 1.0f;
            // draw x-axis
            canvas.drawLine(margin, middle, viewWidth - margin, middle, gridPaint);
            // draw y-axis
            canvas.drawLine(margin, top + topPadding, margin, top + rowHeight - topPadding, gridPaint);
            // the waveform is drawn as one path
            path.reset();
            // Safe because the array is known to be non-empty here.
            path.moveTo(margin, ((waveform[0] * scaleY) + middle));
            for (i = 1; i < waveformWidth; i++) {
                path.lineTo(((i * scaleX) + margin), ((waveform[i] * scaleY) + middle));
            }
            canvas.drawPath(path, paint);
        }
        if (name != null) {
            // draw the debug name at the upper left of the waveform area
            canvas.drawText(name, ((float)margin * 1.25f), (top + topPadding - gridPaint.ascent() + textOffset), paint);
        }
    }

    private void drawEyeDiagram(Canvas canvas, int top, float[] signal, String name, Paint paint, boolean recomputeAmplitude, float sampleCount, float offset) {
        if (signal == null) return;
        int waveformWidth = signal.length;
        int i;
        float x;

        if (waveformWidth > 0) {
            // compute the vertical center of waveform area
            float middle = top + ((float)rowHeight / 2);
            float actualWidth = viewWidth - (2 * (float)margin);

            // examine the whole waveform to determine max/min
            if (recomputeAmplitude) {
                computeMaxAmplitude(signal);
            }
            // WoAD uses a symmetric waveform, so scale is the same in all directions
            float scaleV = (maxAmplitude != 0.0f) ? (scale / maxAmplitude) : 1.0f;

            // draw x-axis
            canvas.drawLine(margin, middle, viewWidth - margin, middle, gridPaint);
            // draw y-axis
            canvas.drawLine(margin, top + topPadding, margin, top + rowHeight - topPadding, gridPaint);
            // we are not using paths, so we don't need to move to the starting point, just start drawing
            for (i = 0; i < waveformWidth; i++) {
                // Only the fractional part of the position is kept, so every sampleCount samples
                // wrap back to the left edge and the periods overlay. For example, with
                // sampleCount 8 and offset 0, sample 10 gives 1.25 % 1 = 0.25, a quarter of the
                // width.
                x = (((offset + (i / sampleCount)) % 1) * actualWidth) + margin;
                // each sample is drawn as a small circle
                canvas.drawCircle(x, middle + (signal[i] * scaleV), actualWidth / 200, paint);
            }
        }

        if (name != null) {
            // draw the debug name at the upper left of the waveform area
            canvas.drawText(name, ((float)margin * 1.5f), (top + topPadding - gridPaint.ascent()), gridPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String debugName;
        WoADService woadService = WoADService.getInstance();

        super.onDraw(canvas);
        int bottom = getHeight();
        float textBottom = bottom - textPaint.descent();
        viewWidth = getWidth();
        // Integer division into three rows. A height of 1000 gives rows of 333 px.
        rowHeight = bottom / 3;
        // ascent is negative, hence abs. With an ascent of -28, margin is 70 and topPadding is 14.
        margin = Math.abs(Math.round(textPaint.ascent() * (float)2.5));
        topPadding = Math.abs(Math.round(textPaint.ascent() * (float)0.5));
        // Half the row height minus the padding, negated so up is positive. With rowHeight 300 and
        // topPadding 14, scale is -136.
        scale = -((float)rowHeight - ((float)topPadding * (float)2.0)) / (float)2.0;
        textPaint.setTextAlign(Paint.Align.LEFT);
        // got the dimensions -- now perform debug test
        if (woadService != null) {
            float offset = 0.0f;
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float height = fm.descent - fm.ascent;
            // first two waveforms use the grid paint
            drawWaveform(canvas, 0, woadService.getLevels(0), woadService.getNameAt(0), offset, gridPaint, true);
            drawWaveform(canvas, rowHeight, woadService.getLevels(1), woadService.getNameAt(1), offset, gridPaint, true);
            // the third waveform is red and shares the second row, so its name is moved down by one text line
            drawWaveform(canvas, rowHeight, woadService.getLevels(2), woadService.getNameAt(2), height, redPaint, true);
            // the fourth waveform is at the bottom -- an eye diagram is drawn differently from a waveform
            debugName = woadService.getNameAt(2);
            if (debugName != null) {
                if (debugName.compareTo("EYE DIAGRAM") == 0) {
                    drawEyeDiagram(canvas, bottom * 2 / 3, woadService.getLevels(3), debugName, gridPaint, true, woadService.getLimit(), woadService.getFloor());
                } else {
                    drawWaveform(canvas, bottom * 2 / 3, woadService.getLevels(3), debugName, offset, gridPaint, true);
                }
            } // else ignore
        }
        // Counts every onDraw, so a changing number shows the view is being redrawn.
        frameCount++;
        // finally display a frame count for verification
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Right-aligned at viewWidth, so the counter ends at the right edge.
        canvas.drawText("#: " + frameCount, viewWidth, textBottom, textPaint);
        if (woadService != null) {
            int sessionCount = WoADService.getInstance().getSessionCount();
            if (sessionCount > 0) {
                // second in corner is debug file number
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText("File: " + sessionCount, 0, textBottom, textPaint);
            }
        }
    }
}
