/*
 * Resolves theme attributes to colors or color state lists and derives blended colors from them.
 * Each lookup gets the attribute's TypedValue from ThemeAttrs. It uses the referenced color
 * resource when one is given and the inline value otherwise. The OrDefault methods fall back, and
 * resolveThemeColor returns null, when the attribute does not resolve.
 */
package app.theme;

import app.theme2.ThemeAttrs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

/**
 * Helper methods for resolving theme colors and simple blended state colors.
 */
public abstract class ThemeColors {

	public static int withAlpha(int color, int alpha) {
		// Scales the color's existing alpha instead of replacing it: alpha 128 on an opaque color
		// gives 128, and on a color with alpha 128 it gives 64.
		return ColorUtils.setAlphaComponent(color, (Color.alpha(color) * alpha) / 255);
	}

	public static int getThemeColorOrDefault(Context context, int attrId, int fallbackColor) {
		Integer color = resolveThemeColor(context, attrId);
		return color != null ? color : fallbackColor;
	}

	public static int getThemeColorByName(Context context, int attrId, String errorMessageComponent) {
		TypedValue value = ThemeAttrs.requireThemeValue(context, attrId, errorMessageComponent);
		return resolveTypedColor(context, value);
	}

	public static int getViewThemeColor(View view, int attrId) {
		TypedValue value = ThemeAttrs.requireViewThemeValue(view, attrId);
		return resolveTypedColor(view.getContext(), value);
	}

	public static int getViewThemeColorOrDefault(View view, int attrId, int fallbackColor) {
		return getThemeColorOrDefault(view.getContext(), attrId, fallbackColor);
	}

	public static Integer resolveThemeColor(Context context, int attrId) {
		TypedValue value = ThemeAttrs.resolveThemeValue(context, attrId);
		return value != null ? resolveTypedColor(context, value) : null;
	}

	public static ColorStateList getThemeColorStateListOrDefault(Context context, int attrId,
			ColorStateList fallback) {
		TypedValue value = ThemeAttrs.resolveThemeValue(context, attrId);
		ColorStateList resolved = value != null ? resolveTypedColorStateList(context, value) : null;
		return resolved != null ? resolved : fallback;
	}

	public static ColorStateList getThemeColorStateList(Context context, int attrId) {
		TypedValue value = ThemeAttrs.resolveThemeValue(context, attrId);
		if (value == null) {
			return null;
		}
		if (value.resourceId != 0) {
			return ContextCompat.getColorStateList(context, value.resourceId);
		}
		// An inline value of 0 is treated as unset and yields null, unlike
		// getThemeColorStateListOrDefault, which wraps it as a single color.
		if (value.data != 0) {
			return ColorStateList.valueOf(value.data);
		}
		return null;
	}

	public static boolean isLightColor(int color) {
		return color != Color.TRANSPARENT && ColorUtils.calculateLuminance(color) > 0.5d;
	}

	public static int compositeColor(int baseColor, int overlayColor) {
		// ColorUtils takes the foreground first, so overlayColor is drawn over baseColor.
		return ColorUtils.compositeColors(overlayColor, baseColor);
	}

	public static int blendColors(int baseColor, int overlayColor, float overlayWeight) {
		// The weight scales only the overlay's alpha: an opaque overlay at weight 0.5 gets alpha
		// 128 (127.5 rounded) before it is composited over the base.
		int weightedOverlay = ColorUtils.setAlphaComponent(overlayColor,
				Math.round(Color.alpha(overlayColor) * overlayWeight));
		return compositeColor(baseColor, weightedOverlay);
	}

	public static int blendViewColors(View view, int baseAttr, int overlayAttr, float overlayWeight) {
		return blendColors(getViewThemeColor(view, baseAttr), getViewThemeColor(view, overlayAttr),
				overlayWeight);
	}

	private static int resolveTypedColor(Context context, TypedValue value) {
		// A resource reference is resolved through the context; otherwise the attribute holds a
		// literal color in data.
		return value.resourceId != 0
				? ContextCompat.getColor(context, value.resourceId)
				: value.data;
	}

	private static ColorStateList resolveTypedColorStateList(Context context, TypedValue value) {
		return value.resourceId != 0
				? ContextCompat.getColorStateList(context, value.resourceId)
				: ColorStateList.valueOf(value.data);
	}
}
