package com.prisavia.woad;

import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Xml;

import androidx.preference.PreferenceManager;

import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.SeverityLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

/**
 * Exports selected messages as a single Winlink Express XML document written to the chosen stream.
 */
public class WinlinkXmlExporter extends XmlExportTask
{
    /**
     * The pattern is compiled from plain text, so it matches exactly the four-character sequence
     * "; ", CR, LF, TAB, not any one of those characters.
     */
    private static final Pattern controlCharPattern = Pattern.compile("; \r\n\t");

    @Override
    public String getThreadName()
    {
        return "WoAD_MESSAGES_WINLINK_WRITER";
    }

    @Override
    public String getMimeType()
    {
        return "application/xml";
    }

    @Override
    public String getDefaultFileName()
    {
        return "WoAD_messages_" +
                DateFormatUtils.formatDate(new Date(),
                        DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME_FOR_FILENAME);
    }

    /**
     * <p>Writes an XML-formatted message stream to a stream.
     *</p>
     * @param stream output stream to write the message to.
     * @param messages messages to write.
     */

    private static boolean writeXmlExport(final FileOutputStream stream,
                                          final List<MessageWithAttachments> messages,
                                          final String fileName)
    {
        boolean result = false;

        final int version_major = 6;
        final int version_minor = 0;

        // It creates an instance of the XmlSerializer class through
        // the Xml class:

        XmlSerializer serializer = Xml.newSerializer();
        // Everything is serialized into memory first, so an error before the single write leaves
        // the stream untouched.
        StringWriter writer = new StringWriter();

        // Track the messages that failed to export for display to the
        // user later.

        ArrayList<String> messageFile = new ArrayList<>(1);

        MainActivity main = MainActivity.getInstance();
        // Without a MainActivity instance there are no preferences, and the callsign element is
        // left out. A missing callsign is written as an empty element.
        SharedPreferences p = (main != null) ? PreferenceManager.getDefaultSharedPreferences(main) : null;

        // The process throws 'IOException' errors if there's a problem writing
        // to the stream.

        try
        {
            // All output will be written into the string writer, so if
            // it is written out in its entirety or not at all.

            serializer.setOutput(writer);
            serializer.startDocument(null, false);

            // The root element is 'Winlink_Express_message_export'.

            serializer.startTag(null, "Winlink_Express_message_export");

            // Set up an export parameters section.

            serializer.startTag(null, "export_parameters");
            writeTextElement(serializer, "xml_file_version",
                    String.format(Locale.US, "%1$d.%2$d", 1,
                            version_minor));
            writeTextElement(serializer, "winlink_express_version",
                    String.format(Locale.US, "%1$d.%2$d.%3$d.%4$d", 1,
                            version_major, version_minor, version_minor));
            writeTextElement(serializer, "export_datetime_utc",
                    DateFormatUtils.formatDate(new Date(),
                            DateFormatUtils.DateFormatPattern.FORMAT_UTC_XML_C_DATE_TIME));

            // Add the callsign, if known.

            if (p != null)
                writeTextElement(serializer, "callsign",
                        p.getString("callsign", ""));

            serializer.endTag(null, "export_parameters");

            // Write the entire list of messages to the export file.

            serializer.startTag(null, "message_list");
            // Messages whose writeXml returns false are listed by message id and reported as a
            // warning. The export still continues.
            for (MessageWithAttachments m: messages)
            {
                // Only export selected messages; remember those that fail.
                if (m.message.isSelected())
                    if (!m.writeXml(serializer))
                        messageFile.add(m.message.messageId);
            }
            serializer.endTag(null, "message_list");

            serializer.endTag(null, "Winlink_Express_message_export");
            serializer.endDocument();

            // Both are flushed so that toString() below sees all output. getBytes() then uses the
            // platform default charset.
            serializer.flush();
            writer.flush();

            // The sequence "; \r\n\t" will be replaced by "; ".

            stream.write(controlCharPattern.matcher(writer.toString()
            ).replaceAll("; ").getBytes());

            // If any messages could not be exported, complain.

            if (!messageFile.isEmpty())
            {
                String s = String.join(", ", messageFile);
                MainActivity.showMessage(
                        SeverityLevel.SEVERITY_LEVEL_WARNING,
                        MainActivity.getInstance().getString(
                                R.string.xml_export_failed_messages, s),
                        true, true
                );
            }
            // True even when some messages failed. It is false only when an IOException occurred.
            result = true;
        }
        catch (IOException e)
        {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    MainActivity.getInstance().getString(R.string.file_not_saved, fileName, e.getMessage()),
                    true, true);
        }
        return result;
    }

    /**
     * <p>Implements the XML export thread, retrieving the entire message
     * store.
     * </p>
     */

    @Override
    public void run()
    {
        /*
            Retrieve the entire local messages store into memory.
            Write these messages directly to file.
         */

        List<MessageWithAttachments> messages = (List<MessageWithAttachments>)
                MainActivity.getInstance().
                        getMessageRepository().getCurrentLiveData().getValue();

        // A null message list returns before the Looper is prepared, and no message is shown.
        if (messages == null)
            return;

        boolean success = false;
        Looper.prepare();
        if (getStream() != null)
        {
            try
            {
                // Use the Winlink specific code rather than the base
                // class.

                success = writeXmlExport(getStream(), messages, getFileName());
                // The success message is shown before the stream is flushed and closed, and an
                // IOException from either is ignored.
                if (success)
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                        MainActivity.getInstance().getString(R.string.selected_saved, getFileName()),
                                true, true
                );

                getStream().flush();
                getStream().close();
            }
            catch (IOException ignored) { }
        }
    }

} // end class WinlinkXmlExporter
