package com.prisavia.woad;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Takes the app's crash handler off the JVM after each test. MainActivity installs a CrashReporter
 * as the JVM-wide default handler; each Robolectric sandbox has its own CrashReporter class, so a
 * later sandbox's one wraps the earlier's, and a background write that fails on a finished test's
 * closed database would be reported to that database again, without end.
 */
public class CrashHandlerReset extends RunListener {
    @Override
    public void testFinished(Description description) {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
