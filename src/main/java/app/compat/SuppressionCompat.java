/*
 * Records one throwable as suppressed by another, calling Throwable.addSuppressed directly when
 * the Android SDK level is 19 or higher and otherwise handing both to the PlatformCompat
 * implementation. The level is read once by reflection, when the nested SdkLevel class is first
 * initialized, so a runtime without the Android Build class gets null and takes the direct path.
 */
package app.compat;

import java.lang.reflect.InvocationTargetException;

import platform.PlatformCompat;

/**
 * Attaches suppressed exceptions directly on API 19 and later and defers to the base
 * implementation otherwise.
 */
public abstract class SuppressionCompat extends PlatformCompat {
    // An unknown SDK level counts as supported.
    private final boolean isApiAtLeast(int level) {
        Integer num = SdkLevel.SDK_INT;
        return num == null || num.intValue() >= level;
    }

    @Override
    public void addSuppressed(Throwable cause, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        // An SDK_INT of 18 falls to the superclass, while 19 or an unreadable level uses the
        // platform method.
        if (isApiAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    private static final class SdkLevel {
        public static final SdkLevel INSTANCE = new SdkLevel();
        public static final Integer SDK_INT;

        private static Integer readSdkLevel() {
            try {
                Object obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                Integer num = obj instanceof Integer ? (Integer) obj : null;
                if (num != null) {
                    return Integer.valueOf(num.intValue());
                }
                return null;
            } catch (Throwable th) {
                return null;
            }
        }

        static {
            Integer readSdkLevel = readSdkLevel();
            int intValue = readSdkLevel != null ? readSdkLevel.intValue() : -1;
            Integer valueOf = Integer.valueOf(intValue);
            // A zero or negative value, including the -1 from a failed read, is stored as null,
            // meaning unknown.
            if (intValue <= 0) {
                valueOf = null;
            }
            SDK_INT = valueOf;
        }
    }
}
