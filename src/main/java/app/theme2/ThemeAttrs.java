package app.theme2;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/*
 * Helpers for reading attributes of the current theme.
 */
public abstract class ThemeAttrs {

    /* Looks up an attribute provided by the global theme; null if it is not set. */
    public static TypedValue resolveThemeValue(Context context, int attributeResId) {

        TypedValue resolved = new TypedValue();

        // Passing true follows attribute references, so the result holds the final value rather
        // than a reference to another attribute.
        if (context.getTheme().resolveAttribute(attributeResId, resolved, true)) {

            return resolved;
        }

        return null;
    }

    /* Returns the value of a boolean-type global theme attribute. */
    public static boolean getThemeBoolean(Context context, int attributeResId, boolean defaultValue) {

        TypedValue resolved = resolveThemeValue(context, attributeResId);

        // Only TYPE_INT_BOOLEAN counts; an attribute of any other type, even an integer, yields
        // the default.
        if ((resolved != null) && (resolved.type == TypedValue.TYPE_INT_BOOLEAN)) {

            // Any non-zero data reads as true.
            return (resolved.data != 0);
        }
        
        return defaultValue;
    }

    /* Returns the value of an integer-type global theme attribute. */
    public static int getThemeInt(Context context, int attributeResId, int defaultValue) {

        TypedValue resolved = resolveThemeValue(context, attributeResId);

        // Only TYPE_INT_DEC is accepted; a hex integer or a dimension yields the default.
        if ((resolved != null) && (resolved.type == TypedValue.TYPE_INT_DEC)) {

            return resolved.data;
        }
        
        return defaultValue;
    }

    /*
     * Returns the data of a global theme attribute.
     * This function does not allow the developer to supply a default value.
     */
    public static int getThemeIntOrThrow(Context context, int attributeResId, String componentName) {
    
        TypedValue resolved = requireThemeValue(context, attributeResId, componentName);
        // No type check here: the raw data is returned whatever the attribute's type.
        return resolved.data;
    }

    /*
     * Looks up an attribute provided by the global theme.
     * This function throws an exception if no value is available.
     */
    public static TypedValue requireThemeValue(Context context, int attributeResId, String componentName) {

        TypedValue resolved = resolveThemeValue(context, attributeResId);

        if (resolved == null) {

            final String missingAttrErrorFormat = (

                "%1$s requires a value for the %2$s attribute to be set in your app theme. " +
                "You can either set the attribute in your theme or update your theme to inherit from " +
                "Theme.MaterialComponents (or a descendant)."
            );
            
            // getResourceName throws Resources.NotFoundException for an unknown id, in which case
            // that exception propagates instead of this one.
            String resourceName = context.getResources().getResourceName(attributeResId);
            String message = String.format(missingAttrErrorFormat, componentName, resourceName);

            throw new IllegalArgumentException(message);
        }

        return resolved;
    }

    /*
     * Looks up an attribute provided by the global theme, for a view.
     * This function throws an exception if no value is available.
     */
    public static TypedValue requireViewThemeValue(View view, int attributeResId) {

        // getCanonicalName is null for anonymous and local classes, so the message then names the
        // component as "null".
        return (requireThemeValue(view.getContext(), attributeResId, view.getClass().getCanonicalName()));
    }
}
