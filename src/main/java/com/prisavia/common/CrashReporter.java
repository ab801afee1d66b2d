/*
 * Uncaught-exception handler that builds a text report of the thread name, the exception and its
 * stack trace. It also adds the direct cause's trace when there is one. It shows the report at
 * error level through MainActivity.showSeverityMessage. It then hands the exception to whichever
 * default handler was installed when the reporter was created.
 */
package com.prisavia.common;

import android.app.Activity;

import com.prisavia.woad.MainActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/*
 * A simple exception handler that shows a little more information than the
 * default behavior
 */
public class CrashReporter implements java.lang.Thread.UncaughtExceptionHandler{
    /**
     * Captured when the reporter is constructed, so installing this reporter as the default
     * afterwards still chains to the previous handler rather than to itself.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler =
            Thread.getDefaultUncaughtExceptionHandler();
    private final Activity activity;

    public CrashReporter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringBuilder info = new StringBuilder(16);
        StackTraceElement[] trace = e.getStackTrace();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'",
                Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        df.format(now);
        info.append("Thread name: ").append(t.getName()).append("\n");
        info.append(e).append("\n").append("\n");
        info.append("----- STACK TRACE -----").append("\n");
        for (StackTraceElement traceElement : trace) {
            info.append(traceElement).append("\n");
        }
        info.append("-----------------------").append("\n");

        // Only the immediate cause is added; causes nested further down are not walked.
        Throwable cause = e.getCause();

        if (cause != null) {
            trace = cause.getStackTrace();
            info.append("-------- CAUSE --------").append("\n");
            info.append(cause).append("\n").append("\n");

            for (StackTraceElement traceElement : trace) {
                info.append(traceElement).append("\n");
            }
            info.append("-----------------------").append("\n");
        }

        MainActivity.showSeverityMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, "com.prisavia.woad: 1.5.17: " + info, "<CRASH STACK TRACE>", false, true);

        // pass the exception on to the default handler
        defaultHandler.uncaughtException(t, e);
    }
}
