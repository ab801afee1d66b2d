package com.prisavia.woad;

import android.os.Looper;

import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.SeverityLevel;

import java.io.IOException;
import java.util.Date;

/**
 * Write an attachment to a file stream.
 */
public class AttachmentExportTask extends FileExportTask {
    private final AttachmentEntry attachment;

    /**
     * Constructor.
     * @param attachment file and attachment details in a {@link AttachmentEntry}.
     */
    AttachmentExportTask(AttachmentEntry attachment) {
        this.attachment = attachment;
    }

    //======================
    // Static methods

    public static String buildFileName(Date now, AttachmentEntry attach) {
        // The name is the prefix, a UTC timestamp from the shared filename pattern, "_", then the
        // attachment's file name. Its extension therefore stays at the end.
        return "WoAD_attachment_" +
                DateFormatUtils.formatDate(now, DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME_FOR_FILENAME)
                + "_" + attach.fileName;
    }

    //======================
    // Concrete methods

    @Override
    public String getMimeType() {
        // Any type, since attachments can be any kind of file.
        return "*/*";
    }

    /**
     * @return the default file name, which is a combination of the current date and time and the attachment's file name.
     */
    @Override
    public String getDefaultFileName() {
        return buildFileName(new Date(), attachment);
    }

    @Override
    public String getThreadName() {
        return "WoAD_ATTACHMENT_WRITER";
    }

    @Override
    public void run() {
        // Gives this worker thread a Looper for the message call below. Each export runs on a new
        // thread, so prepare is never called twice on one thread, which would throw.
        Looper.prepare();
        if (getStream() != null) {
            try {
                try {
                    attachment.copyTo(getStream());
                    getStream().flush();
                    getStream().close();
                    // Shown only after the write, flush and close succeed. Any IOException skips
                    // the message silently.
                    MainActivity.showMessage(
                            SeverityLevel.SEVERITY_LEVEL_INFO,
                            MainActivity.getInstance().getString(R.string.message_attachment_saved, getFileName()),
                            true, true);
                } finally {
                    // Closes the stream even when writing throws.
                    getStream().close();
                }
            } catch (IOException ioe) {
                // nothing
            }
        }
    }
}
