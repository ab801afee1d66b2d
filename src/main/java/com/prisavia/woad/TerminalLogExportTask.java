/*
 * Exports one session's terminal log as a plain-text file, using the FileExportTask it extends for
 * the output stream and file name. run() loads the session's entries and writes each one as a
 * formatted line. It then closes the stream and shows a message naming the saved file.
 */
package com.prisavia.woad;

import android.content.Context;
import android.os.Looper;

import com.prisavia.common.SeverityLevel;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class TerminalLogExportTask extends FileExportTask {
    private final int sessionId;

    public TerminalLogExportTask(final int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String getThreadName() {
        return "WoAD_TERMINAL_LOG_WRITER";
    }

    @Override
    public String getMimeType() {
        return "text/plain";
    }

    @Override
    public String getDefaultFileName() {
        // The name is a fixed prefix plus the current UTC time, formatted for use in file names.
        return "WoAD_terminal_log_" + com.prisavia.common.DateFormatUtils.formatDate(new Date(), com.prisavia.common.DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME_FOR_FILENAME);
    }

    @Override
    public void run() {
        List<TerminalLogEntry> entries = MainActivity.getInstance().getTerminalLogLoader().getTerminalLogEntries(sessionId);
        Context context = MainActivity.getInstance();
        // With null or no entries, nothing is written and no message is shown.
        if ((entries != null) && (!entries.isEmpty())) {
            // This prepares a Looper for the current thread, and Looper.prepare throws if the
            // thread already has one.
            Looper.prepare();
            if (getStream() != null) {
                try {
                    // One line of plain text per log entry, each ended by a carriage return
                    int id;
                    for (TerminalLogEntry c : entries) {
                        // Entries whose flags are exactly 1 use the received format; any other
                        // value uses the transmitted format.
                        if (c.flags == 1L) {
                            id = R.string.terminal_log_received;
                        } else {
                            id = R.string.terminal_log_transmitted;
                        }
                        getStream().write(context.getString(id, c.text).getBytes());
                        getStream().write('\r');
                    }
                    getStream().flush();
                    getStream().close();
                    // This is reached only if every write succeeded; an IOException is swallowed
                    // and no message is shown.
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, MainActivity.getInstance().getString(R.string.export_message_saved, getFileName()), true, true);
                } catch (IOException ignored) {
                }
            }
        }
    }
}
