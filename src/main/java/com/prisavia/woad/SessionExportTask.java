package com.prisavia.woad;

import android.os.Looper;
import android.util.Xml;

import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.SeverityLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.xmlpull.v1.XmlSerializer;

/**
 * Write a session to a file stream.
 */
public class SessionExportTask extends FileExportTask {
    /**
     * Only the ID is kept. The session is read in run() on the writer thread.
     */
    private final int sessionId;

    //=================
    // Constructor

    /**
     * Constructor. Store the ID of the session that will be exported to a file.
     * @param sessionId session configuration to write out
     */
    public SessionExportTask(int sessionId) {
        this.sessionId = sessionId;
    }

    //=======================
    // Static methods

    /**
     * Write a session to an XML Serializer as a <session></session> element. Settings are
     * serialized to a list of attributes in a <settings></settings> element.
     *
     * @param isRaw the serializer to write to
     * @param sc    the session to serialize
     * @return 'true' if it succeeded, 'false' if it failed
     */
    public static boolean writeSession(XmlSerializer isRaw, SessionConfig sc) {
        // Any IOException stops writing and returns false, so the session element may be left
        // open.
        boolean result = true;
        try {
            isRaw.startTag(null, "session");

            // name and protocol are always written. notes is written only when non-empty.
            isRaw.attribute(null, "name", sc.name);
            isRaw.attribute(null, "protocol", sc.protocol);
            if (sc.notes != null && !sc.notes.isEmpty())
                isRaw.attribute(null, "notes", sc.notes);
            // Only TX_ONLY and RX_ONLY have their own value. The other three modes, including both
            // ASK modes, are all written as "tx_rx".
            if (sc.messageMode == SessionConfig.MessageMode.MESSAGE_TX_ONLY)
                isRaw.attribute(null, "messages", "tx");
            else if (sc.messageMode == SessionConfig.MessageMode.MESSAGE_RX_ONLY)
                isRaw.attribute(null, "messages", "rx");
            else
                isRaw.attribute(null, "messages", "tx_rx");
            // A false autoStart writes nothing. All attributes must come before the autoConnect
            // child tag, because the serializer cannot add attributes once a child has started.
            if (sc.autoStart)
                isRaw.attribute(null, "autoStart", Boolean.toString(true));
            // The period is written only when autoConnect is on.
            if (sc.autoConnect) {
                isRaw.startTag(null, "autoConnect");
                isRaw.attribute(null, "period", Integer.toString(sc.autoConnectPeriod));
                isRaw.endTag(null, "autoConnect");
            }
            if (sc.settings != null && !sc.settings.isEmpty()) {
                // Keys are sorted with TreeSet so the attribute order is stable (for example a, b,
                // c) whatever the hash order. Each key becomes an attribute name, so it must be a
                // valid XML name.
                Set<String> keys = new TreeSet<>(sc.settings.keySet());
                isRaw.startTag(null, "settings");
                for (String key : keys)
                    isRaw.attribute(null, key, sc.settings.get(key));
                isRaw.endTag(null, "settings");
            }
            isRaw.endTag(null, "session");
        } catch (IOException ioe) {
            result = false;
        }
        return result;
    }


    /**
     * Write the session config as an XML document.
     * @param stream     the stream to write to
     * @param current    the session to serialize
     * @return 'true' if it succeeded otherwise 'false'
     */
    private static boolean writeSessionDocument(FileOutputStream stream, SessionConfig current) {
        // The document is built in memory and written to the stream in one call. getBytes() uses
        // the default charset, which is UTF-8 on Android and matches the declared encoding.
        boolean result = true;
        XmlSerializer xmlWriter = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            xmlWriter.setOutput(writer);
            xmlWriter.startDocument("UTF-8", true);
            // Write the session config
            writeSession(xmlWriter, current);
            xmlWriter.endDocument();
            xmlWriter.flush();
            stream.write(writer.toString().getBytes());
            writer.flush();
        } catch (IOException ioe) {
            result = false;
        }
        return result;
    }

    //=======================
    // Concrete methods

    @Override
    public String getMimeType() {
        return "text/xml";
    }

    @Override
    public String getDefaultFileName() {
        return "WoAD_session_" +
                DateFormatUtils.formatDate(new Date(), DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME_FOR_FILENAME);
    }

    @Override
    public String getThreadName() {
        return "WoAD_SESSION_WRITER";
    }

    @Override
    public void run() {
        // Looks up the session on the writer thread. If it is not found, nothing is written and no
        // message is shown.
        SessionConfig current = MainActivity.getInstance().getSessionStore().getSession(sessionId);
        if (current != null) {
            // Gives this worker thread a Looper for the message below. A second prepare on the
            // same thread would throw.
            Looper.prepare();
            if (getStream() != null) {
                try {
                    if (writeSessionDocument(getStream(), current))
                        MainActivity.showMessage(
                                SeverityLevel.SEVERITY_LEVEL_INFO,
                                MainActivity.getInstance().getString(R.string.message_session_saved, current.name, getFileName()),
                                true, true);
                    // Flushed and closed whatever writeSessionDocument returned. Only a successful
                    // write shows the saved message.
                    getStream().flush();
                    getStream().close();
                } catch (IOException ioe) {
                    // nothing
                }
            }
        }
    }
}
