/*
 * Writes the in-memory log list as plain text to a stream supplied by the base task, on a worker
 * thread. The getters name the thread, the MIME type and a time-stamped default file name. run
 * writes one header line and then one comma-separated line per entry. It reports either success or
 * the IO error through MainActivity.showMessage.
 */
package com.prisavia.woad;

import android.os.Looper;

import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.SeverityLevel;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;

class LogExportTask extends FileExportTask
{
    @Override
    public String getThreadName()
    {
        return "WoAD_LOGS_WRITER";
    }

    @Override
    public String getMimeType()
    {
        return "text/plain";
    }

    @Override
    public String getDefaultFileName()
    {
        // The fixed prefix is followed by the current time in the FILENAME UTC pattern, so the
        // default name changes with each export time.
        return "WoAD_log_" +
                DateFormatUtils.formatDate(new Date(),
                        DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME_FOR_FILENAME);
    }

    @Override
    public void run()
    {
        /*
            Dump the entire notification queue to the specified file.
         */

        Looper.prepare();
        // Looper.prepare above gives this thread a Looper; without a stream nothing is written and
        // no message is shown.
        if (getStream() != null)
        {
            List<LogMessage> log =
                    (List<LogMessage>)
                            MainActivity.getInstance().getLogRepository().getCategoryLiveData().getValue();

            // A log with no current value returns here, so the stream stays open and the user sees
            // no message.
            if (log == null)
                return;

            // Throws 'IOException' if an error occurs while writing to the file.

            try
                (OutputStreamWriter writer = new OutputStreamWriter(getStream()))
            {
                writer.write(
                        MainActivity.getInstance().getString(R.string.exported_log_file_header) + "\n"
                );

                // Each entry is written as severity text, the UTC timestamp, then the text and the
                // detail, each in double quotes, ending with a newline.
                for(LogMessage message: log)
                    writer.write(
                        message.getSeverityText() + "," +
                        DateFormatUtils.formatDate(message.timestamp,
                            DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME) +
                            ",\"" + message.text + "\",\"" + message.detail + "\"\n"
                    );
                // The writer must be flushed before the underlying stream is closed, or characters
                // still buffered in the writer would never reach the file.
                writer.flush();

                getStream().flush();
                getStream().close();

                // Success, display a message.

                MainActivity.showMessage(
                    SeverityLevel.SEVERITY_LEVEL_INFO,
                    MainActivity.getInstance().getString(R.string.file_successfully_saved, getFileName()),
                    true, true
                );
            }
            catch (IOException e)
            {
                // Any write, flush or close failure ends up here, after part of the file may
                // already have been written.
                MainActivity.showMessage(
                    SeverityLevel.SEVERITY_LEVEL_ERROR,
                    MainActivity.getInstance().getString(
                            R.string.file_not_saved,
                            getFileName(),
                            e.getMessage()
                    ),
                    true, true
                );
            }
        }
    }

} // end class LogExportTask
