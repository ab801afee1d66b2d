/*
 * Exports the session store's terminals to the task's output stream as an XML document with a
 * terminals root element. run reads the current list and warns and stops when it is empty.
 * Otherwise it hands the stream to writeTerminals, which builds the whole document in memory with
 * one TerminalXmlWriter call per terminal before writing its bytes. A success message appears only
 * when writing succeeded, and the stream is then flushed and closed.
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

class TerminalsXmlExporter extends FileExportTask {
    /**
     * Returns false if the serializer or the stream throws IOException. The root tag is not ended
     * explicitly, because endDocument closes any open tags.
     */
    private static boolean writeTerminals(final FileOutputStream stream, List<SessionConfig> terminals) {
        boolean result = false;
        XmlSerializer writer = Xml.newSerializer();
        final StringWriter stringWriter = new StringWriter();
        try {
            writer.setOutput(stringWriter);
            writer.startDocument("UTF-8", true);
            writer.startTag(null, "terminals");
            // Write a list of all terminals
            for (SessionConfig terminal : terminals) {
                TerminalXmlWriter.writeTerminal(writer, terminal);
            }
            writer.endDocument();
            writer.flush();
            stream.write(stringWriter.toString().getBytes());
            stringWriter.flush();

            result = true;

        } catch (IOException ignore) {}

        return result;
    }

    @Override
    public String getMimeType() {
        return "text/xml";
    }

    @Override
    public String getDefaultFileName() {
        return "WoAD_terminals_" + DateFormatUtils.formatDate(new Date(), DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME_FOR_FILENAME);
    }

    @Override
    public String getThreadName() {
        return "WoAD_TERMINALS_WRITER";
    }

    @Override
    public void run() {
        MainActivity act = MainActivity.getInstance();

        List<SessionConfig> terminals = (List<SessionConfig>) act.getSessionStore().getTerminals().getValue();
        // A list not yet loaded into the LiveData ends the task without any message.
        if (terminals == null) return;

        if (terminals.isEmpty()) {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, act.getString(R.string.info_no_data_exported), true, true);
            return;
        }

        Looper.prepare();

        if (getStream() != null) {
            try {
                if (writeTerminals(getStream(), terminals)) {
                    final String message = act.getString(R.string.info_terminals_exported, getFileName());
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, message, true, true);
                }
                getStream().flush();
                getStream().close();
            } catch (IOException ignore) {}

        }
    }
}
