/*
 * Exports the logged sessions to an XML file on a FileExportTask worker thread. run takes the
 * current list from the session store, returns quietly if it is null, and warns if it is empty.
 * writeSessions has SessionExportTask write each session into an in-memory document, then writes
 * the bytes to the stream the task provides. An info message is shown only when writing succeeds,
 * and the stream is flushed and closed either way.
 */
package com.prisavia.woad;

import android.os.Looper;
import android.util.Xml;

import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.SeverityLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the logged sessions to a .xml file
 */
class SessionsWriter extends FileExportTask {

    /**
     * Each element is cast to SessionChannelPair, so a list holding other types throws
     * ClassCastException. An IOException gives false.
     */
    private static boolean writeSessions(FileOutputStream fos, final List sessions) {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "sessions");
            for (Object o : sessions) {
                SessionChannelPair channel = (SessionChannelPair) o;
                SessionExportTask.writeSession(serializer, channel.session);
            }
            // endDocument closes the still-open sessions tag.
            serializer.endDocument();
            serializer.flush();
            fos.write(writer.toString().getBytes());
            writer.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getMimeType() {
        return "text/xml";
    }

    @Override
    public String getDefaultFileName() {
        return "WoAD_sessions_" + DateFormatUtils.formatDate(new Date(), DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME_FOR_FILENAME);
    }

    @Override
    public String getThreadName() {
        return "WoAD_SESSIONS_WRITER";
    }

    @Override
    public void run() {
        // The LiveData value is null until the store has loaded sessions, and then nothing is
        // written.
        List sessions = (List) MainActivity.getInstance().getSessionStore().getSessions().getValue();
        if (sessions == null)
            return;
        if (sessions.isEmpty()) {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, MainActivity.getInstance().getString(R.string.err_write_sessions), true, true);
            return;
        }
        // Gives this worker thread a message queue, which Android needs before a Handler can be
        // made on it. It throws if the thread already has one.
        Looper.prepare();
        if (getStream() == null)
            return;
        try {
            if (writeSessions(getStream(), sessions))
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, MainActivity.getInstance().getString(R.string.info_sessions_saved, getFileName()), true, true);
            // Flush and close run whether or not writeSessions succeeded, and their IOExceptions
            // are swallowed below.
            getStream().flush();
            getStream().close();
        } catch (IOException e) {
            // catch the exception from flush() and close()
        }
    }

}
