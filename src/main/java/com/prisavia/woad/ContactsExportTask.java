/*
 * Exports the list currently held by the contact repository as tab-separated text to the output
 * stream supplied by FileExportTask. run reads the LiveData snapshot and warns when it is null or
 * empty. Otherwise writeContacts writes a header line plus one line per record, and run then
 * flushes and closes the stream.
 */
package com.prisavia.woad;

import android.os.Looper;

import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.SeverityLevel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/** A task class to export the message templates, aka contacts */

class ContactsExportTask extends FileExportTask {

    /**
     * Returns true only when the stream is non-null, at least one record was written and the
     * PrintWriter reported no error. An empty list yields false, so no success message appears.
     */
    private static boolean writeContacts(OutputStream outputStream, final List templates) {
        boolean result = false;
        if (outputStream != null) {
            PrintWriter writer = new PrintWriter(outputStream);
            writer.print("Name\tTo\tCc\tNotes\r\n");
            Iterator<ContactRecord> iterator = templates.iterator();
            while (iterator.hasNext()) {
                ContactRecord record = iterator.next();
                record.writeTo(writer);
                result = true;
            }
            writer.flush();
            if (writer.checkError()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public String getMimeType() {
        // For specifying the file type
        return "text/plain";
    }

    @Override
    public String getDefaultFileName() {
        // The name is the prefix plus the current date and time formatted for file names in UTC,
        // with no extension added here.
        final String timestamp = DateFormatUtils.formatDate(
                new Date(), DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME_FOR_FILENAME);
        final String filename = "WoAD_contacts_" + timestamp;
        return filename;
    }

    @Override
    public String getThreadName() {
        return "WoAD_CONTACTS_WRITER";
    }

    @Override
    public void run() {
        // getValue gives whatever the LiveData holds right now, which is null before it first
        // receives data.
        final List templates = (List) MainActivity.getInstance().getContactRepository().getContacts().getValue();
        if (templates == null || templates.isEmpty()) {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING,
                    MainActivity.getInstance().getString(R.string.error_no_contacts),
                    true, false);
        }
        else {
            Looper.prepare();

            // Use the specified output stream
            if (getStream() != null) {
                try {
                    // Write the data to file
                    if (writeContacts(getStream(), templates)) {
                        String message = MainActivity.getInstance().getString(R.string.message_write_contacts, getFileName());
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, message, true, true);
                    }
                    getStream().flush();
                    getStream().close();
                }
                catch (IOException e) {
                    // Do nothing
                }
            }
        }
    }
 }
