/*
 * Tints surface colors by elevation. The Context constructor reads the enable flag and three theme
 * colors, defaulting to false and transparent, plus the display density. applyOverlay changes a
 * color only when enabled and only if the color, made opaque, equals the surface color.
 * blendOverlay mixes in the overlay color by calculateOverlayAlpha's fraction, adds a faint accent
 * layer, then restores the input alpha.
 */
package app.elevation;

import app.theme2.ThemeAttrs;
import app.material.MaterialAttrs;
import app.theme.ThemeColors;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

public class ElevationOverlay {
    /**
     * Math.round(5.1) is 5, the alpha out of 255 given to the accent layer.
     */
    private static final int FLOOR_ALPHA = (int) Math.round(5.1d);

    private final boolean enabled;
    private final int overlayColor;
    private final int accentColor;
    private final int surfaceColor;
    private final float displayDensity;

    public ElevationOverlay(Context context) {
        this(
                ThemeAttrs.getThemeBoolean(context, MaterialAttrs.elevationOverlayEnabled, false),
                ThemeColors.getThemeColorOrDefault(context, MaterialAttrs.elevationOverlayColor, Color.TRANSPARENT),
                ThemeColors.getThemeColorOrDefault(context, MaterialAttrs.elevationOverlayAccentColor, Color.TRANSPARENT),
                ThemeColors.getThemeColorOrDefault(context, MaterialAttrs.colorSurface, Color.TRANSPARENT),
                context.getResources().getDisplayMetrics().density
        );
    }

    public ElevationOverlay(
            boolean enabled,
            @ColorInt int overlayColor,
            @ColorInt int accentColor,
            @ColorInt int surfaceColor,
            float displayDensity
    ) {
        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.accentColor = accentColor;
        this.surfaceColor = surfaceColor;
        this.displayDensity = displayDensity;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public float calculateOverlayAlpha(float elevation) {
        // Zero or negative density or elevation yields no overlay, which also avoids dividing by
        // zero density.
        if (displayDensity <= 0 || elevation <= 0) {
            return 0;
        }

        float elevationDp = elevation / displayDensity;
        // Elevation arrives in pixels and is turned into dp: 8px at density 2 is 4dp, and
        // 4.5*ln(5)+2 ≈ 9.24 is returned as 0.0924, capped at 1.
        float alphaPercent = 4.5f * (float) Math.log1p(elevationDp) + 2f;

        return Math.min(alphaPercent / 100.0f, 1.0f);
    }

    @ColorInt
    public int blendOverlay(@ColorInt int color, float elevation) {
        float alphaPercent = calculateOverlayAlpha(elevation);

        // The alpha is saved and the color blended as opaque, then the saved alpha is reapplied at
        // the end.
        int alpha = Color.alpha(color);
        color = ColorUtils.setAlphaComponent(color, 255);
        color = ThemeColors.blendColors(color, overlayColor, alphaPercent);

        // The accent layer is skipped at zero elevation or when the accent color is transparent.
        if (alphaPercent > 0 && accentColor != Color.TRANSPARENT) {
            int accentWithFloor = ColorUtils.setAlphaComponent(accentColor, FLOOR_ALPHA);
            color = ThemeColors.compositeColor(color, accentWithFloor);
        }

        return ColorUtils.setAlphaComponent(color, alpha);
    }

    @ColorInt
    public int applyOverlay(@ColorInt int color, float elevation) {
        if (enabled && isSurfaceColor(color)) {
            return blendOverlay(color, elevation);
        }

        return color;
    }

    private boolean isSurfaceColor(@ColorInt int color) {
        color = ColorUtils.setAlphaComponent(color, 255);
        return color == surfaceColor;
    }

}
