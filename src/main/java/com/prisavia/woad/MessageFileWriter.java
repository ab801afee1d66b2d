/*
 * An export task that writes one message with its attachments to the stream the base task
 * provides, under the message/rfc822 type. The default file name is built from the current UTC
 * time and the message id. run writes, flushes and closes the stream, then reports either success
 * or the I/O error message to the user.
 */
package com.prisavia.woad;

import android.os.Looper;

import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.SeverityLevel;

import java.io.IOException;
import java.util.Date;

public class MessageFileWriter extends FileExportTask {
    private final MessageWithAttachments source;

    MessageFileWriter (MessageWithAttachments source) {
        this.source = source;
    }

    /**
     * A message with id ABC gives WoAD_message_, then the formatted UTC timestamp, then _ABC; no
     * file extension is added here.
     */
    public static String buildFileName(Date creationDate, Message source) {
        return "WoAD_message_"
                + DateFormatUtils.formatDate(creationDate, DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME_FOR_FILENAME)
                + "_"
                + source.messageId;
    }

    @Override
    public String getMimeType() {
        return "message/rfc822";
    }

    @Override
    public String getDefaultFileName() {
        return buildFileName(new java.util.Date(), source.message);
    }

    @Override
    public String getThreadName() {
        return "WoAD_MESSAGE_WRITER";
    }

    @Override
    public void run() {
        // Prepares a looper on this worker thread so that showMessage can be called from it.
        Looper.prepare();
        // Without a stream, nothing is written and no message is shown.
        if (getStream() != null) {
            try {
                source.writeTo(getStream());
                getStream().flush();
                getStream().close();
                MainActivity.showMessage(
                        SeverityLevel.SEVERITY_LEVEL_INFO,
                        MainActivity.getInstance().getString(R.string.message_message_saved, source.message.messageId, getFileName()),
                        true,
                        true
                );
            } catch (IOException e) {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                        MainActivity.getInstance().getString(R.string.file_not_saved, getFileName(), e.getMessage()),
                        true, true);
            }
        }
    }
}
