/*
 * Holds one log entry (code, text, timestamp, severity, detail) and turns it into display pieces.
 * These are a formatted local date-time, a severity title string, and a one-character spannable
 * that carries the severity icon sized to a TextView's line height. The icon and the title both
 * resolve resources through MainActivity.getInstance(), so they need that instance to be set.
 */
package com.prisavia.woad;

import androidx.appcompat.content.res.AppCompatResources;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.SeverityLevel;

import java.util.Date;

public class LogMessage {
    public LogMessage() {
        code = 0;
        text = null;
        timestamp = new Date();
        severity = SeverityLevel.SEVERITY_LEVEL_INFO;
        detail = null;
    }

    public static LogMessage create(SeverityLevel severity, String text, String detail) {
        LogMessage result = new LogMessage();

        result.text = text;
        // Replaces the constructor's timestamp so the entry is stamped when it is created; code
        // stays 0.
        result.timestamp = new Date();
        result.severity = severity;
        result.detail = detail;
        return result;
    }

    String formatTimestamp() {
        return DateFormatUtils.formatDate(timestamp, DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE_TIME);
    }

    SpannableString createSeverityIcon(TextView view) {
        int id = severity.getIconRes();
        // Width and height both come from the line height, which gives a square icon that fits one
        // text line.
        int width = view.getLineHeight();
        int height = view.getLineHeight();
        Context context = MainActivity.getInstance().getApplicationContext();
        Drawable icon = AppCompatResources.getDrawable(context, id);

        if (icon != null) {
            // Drawable.setTint exists only from API 21, so older versions always show the icon
            // untinted.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Tint the icon with the text color, except for the info, warning and error
                // severities.
                if (severity != SeverityLevel.SEVERITY_LEVEL_INFO
                        && severity != SeverityLevel.SEVERITY_LEVEL_WARNING
                        && severity != SeverityLevel.SEVERITY_LEVEL_ERROR) {
                    icon.setTint(view.getCurrentTextColor());
                }
            }
            icon.setBounds(0, 0, width, height);

            // Use a placeholder for the actual text to make a new image span for the severity
            // icon with the correct size.
            SpannableString span = new SpannableString("*");
            // The span covers exactly index 0 to 1, the single placeholder character, which the
            // ImageSpan draws as the icon with its bottom on the line's bottom.
            span.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return span;
        }
        // Returned when the drawable resource cannot be loaded, so callers must handle a missing
        // icon span.
        return null;
    }

    public String getSeverityText() {
        // convert enum into severity message
        int id = severity.getTitleRes();
        return MainActivity.getInstance().getString(id);
    }

    public int code;
    public String text;
    public Date timestamp;
    public SeverityLevel severity;
    public String detail;
}
