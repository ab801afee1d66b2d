package app.instant;

import android.content.Context;

import app.version.SdkVersion;

public abstract class InstantAppCheck {

    /**
     * Both fields are only touched inside the static synchronized method, under the class lock.
     */
    private static Boolean cachedResult = null;
    private static Context cachedContext = null;

    /**
     * Returns true if the app is running as an <i>Instant App</i>. The result is cached
     * for the application context it was computed for.
     */
    public static synchronized boolean isInstantApp2(Context context) {
        // Keyed by the application context, so every component of the app shares one result;
        // compared by identity, a different context recomputes.
        final Context ctxt = context.getApplicationContext();
        // Reuse the cached result while the application context is unchanged
        if (cachedContext != null && cachedResult != null && cachedContext == ctxt) {
            return (cachedResult);
        }
        cachedResult = null;

        if (SdkVersion.isAtLeastO()) {
            cachedResult = ctxt.getPackageManager().isInstantApp();
        } else {
            try {
                // Before Android O there is no platform query; presence of this runtime class is
                // taken to mean an Instant App.
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedResult = Boolean.TRUE;
            } catch (ClassNotFoundException exception) {
                cachedResult = Boolean.FALSE;
            }
        }
        cachedContext = ctxt;
        return (cachedResult);
    }
}
