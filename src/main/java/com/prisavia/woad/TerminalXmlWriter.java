/*
 * Exports one stored session as a small XML document. run looks the session up by the id given to
 * the constructor and passes it to writeTerminalDocument. That method builds the document in
 * memory with writeTerminal and writes the bytes to the stream held by FileExportTask. On success
 * a notice is shown, and the stream is then flushed and closed. The overrides supply the MIME
 * type, default file name and thread name for the export base class.
 */
package com.prisavia.woad;

import android.os.Looper;
import android.util.Xml;

import androidx.annotation.NonNull;

import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.SeverityLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.xmlpull.v1.XmlSerializer;

public class TerminalXmlWriter extends FileExportTask {

    private final int terminalId;

    public TerminalXmlWriter(int terminalId) {
        super();
        this.terminalId = terminalId;
    }

    /**
     * Writes a terminal element with name and protocol attributes, a notes attribute only when the
     * notes are non-empty, and a nested settings element when the settings are non-empty. Document
     * start and end are left to the caller, and any IOException turns into a false result.
     */
    public static boolean writeTerminal(XmlSerializer serializer, @NonNull final SessionConfig session) {
        try {
            serializer.startTag(null, "terminal");
            serializer.attribute(null, "name", session.name);
            serializer.attribute(null, "protocol", session.protocol);
            if ((session.notes != null) && (!session.notes.isEmpty())) {
                serializer.attribute(null, "notes", session.notes);
            }
            if (session.settings != null && !session.settings.isEmpty()) {
                // A TreeSet sorts the keys, so the attributes come out in a stable alphabetical
                // order: keys "mode" and "baud" are written as baud, then mode.
                Set<String> ordered = new TreeSet<>(session.settings.keySet());
                serializer.startTag(null, "settings");
                for (String keyName : ordered) {
                    serializer.attribute(null, keyName, session.settings.get(keyName));
                }
                serializer.endTag(null, "settings");
            }
            serializer.endTag(null, "terminal");
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private static boolean writeTerminalDocument(@NonNull final FileOutputStream stream, @NonNull final SessionConfig session) {
        XmlSerializer serializer = Xml.newSerializer();
        // Serializing into a StringWriter means the stream is written only once the whole document
        // has been built and flushed.
        StringWriter contents = new StringWriter();
        try {
            serializer.setOutput(contents);
            serializer.startDocument("UTF-8", true);
            writeTerminal(serializer, session);
            serializer.endDocument();
            serializer.flush();
            stream.write(contents.toString().getBytes());
            contents.flush();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    @Override
    public String getMimeType() {
        return "text/xml";
    }

    @Override
    public String getDefaultFileName() {
        // Yields "WoAD_terminal_" followed by the current time in the UTC file-name pattern, with
        // no extension added here.
        StringBuilder fileName = new StringBuilder("WoAD_");
        fileName.append("terminal_");
        fileName.append(DateFormatUtils.formatDate(new Date(), DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME_FOR_FILENAME));
        return fileName.toString();
    }

    @Override
    public String getThreadName() {
        return "WoAD_TERMINAL_WRITER";
    }

    @Override
    public void run() {

        // The session is read when the thread runs rather than at construction; an unknown id ends
        // the task without writing anything.
        SessionConfig session = MainActivity.getInstance().getSessionStore().getSession(terminalId);
        if (session == null) return;
        // Gives this worker thread a Looper before showMessage is called from it; Looper.prepare
        // throws if the thread already has one.
        Looper.prepare();
        if (this.getStream() != null) {
            try {
                boolean success = TerminalXmlWriter.writeTerminalDocument(this.getStream(), session);
                if (success) {
                    String notify = MainActivity.getInstance().getString(R.string.session_export_success, session.name, this.getFileName());
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, notify, true, true);
                }
                // Flush and close run whether or not the write succeeded, and an IOException from
                // either one is ignored.
                this.getStream().flush();
                this.getStream().close();
            } catch (IOException e) {
                // no op
            }
        }
    }
}
