package app.compat2;

import app.compat.SuppressionCompat;
import app.provider.AfskModulation1200;
import app.random.RandomProvider;

import java.lang.reflect.Field;

/**
 * Returns a {@link RandomProvider} when the device SDK level is 34 or higher, or cannot be
 * determined; otherwise defers to the base class.
 */
public class SdkGatedProvider extends SuppressionCompat {

    @Override
    public AfskModulation1200 createProvider() {
        // An unknown SDK level counts as new enough, so a RandomProvider is returned whenever the
        // reflective read fails or gives no positive value.
        if (isApiAtLeast(34)) {
            return new RandomProvider();
        } else {
            return super.createProvider();
        }
    }

    /**
     * True when the level is null or at least apiLevel; level 33 against 34 gives false, 34 gives
     * true.
     */
    private boolean isApiAtLeast(int apiLevel) {
        Integer sdkLevel = SdkLevel.SDK_LEVEL;
        return (sdkLevel == null) || (sdkLevel >= apiLevel);
    }

    /** {@code Build.VERSION.SDK_INT} read reflectively; null when unavailable or not positive. */
    private static final class SdkLevel {
        public static final SdkLevel INSTANCE = new SdkLevel();
        public static final Integer SDK_LEVEL;

        static {
            int apiVersion;
            // Any Throwable, including a missing class or field, falls back to -1, which becomes
            // null below.
            try {
                Class<?> cls = Class.forName("android.os.Build$VERSION");
                Field f = cls.getField("SDK_INT");
                Object value = f.get(null);
                apiVersion = (value instanceof Integer) ? (Integer) value : -1;
            } catch (Throwable e) {
                apiVersion = -1;
            }

            // Zero and negative readings map to null rather than to a number.
            SDK_LEVEL = (apiVersion > 0) ? apiVersion : null;
        }
    }
}
