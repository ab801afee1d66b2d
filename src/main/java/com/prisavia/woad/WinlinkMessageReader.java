/*
 * Imports messages from an XML export file on a background thread. run resets the counters and
 * hands the stream supplied by the base class to readExport. readExport walks the export root and
 * sends export_parameters to readExportParameters and message_list to readMessageList, which
 * passes each message element to MessageWithAttachments.readFromXml. Export parameters fill the
 * version, date and callsign fields. The imported and total counts feed the closing status
 * message, after which the stream is closed.
 */
package com.prisavia.woad;

import android.content.Context;
import android.os.Looper;

import com.prisavia.common.SeverityLevel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WinlinkMessageReader extends AbstractWoadScreen {
    /**
     * Splits version strings on a literal dot; the brackets keep the dot from matching any
     * character.
     */
    private static final java.util.regex.Pattern DOT_PATTERN = java.util.regex.Pattern.compile("[.]");

    /**
     * Winlink version parts stay 0 when the export carries no version or fewer parts.
     */
    private int winlinkMajorVersion = 0;
    private int winlinkMinorVersion = 0;
    private int winlinkPatchVersion = 0;
    private int winlinkBuildVersion = 0;

    private int xmlFileMajorVersion = 0;
    private int xmlFileMinorVersion = 0;
    /**
     * importedCount counts the messages that readFromXml accepted, and totalCount counts every
     * message element seen. run resets both before each import.
     */
    private int importedCount = 0;
    private int totalCount = 0;

    /**
     * Defaults to the time this reader was created and is replaced only when the export's date
     * text parses.
     */
    public java.util.Date exportDateUtc = new java.util.Date();

    public String callsign = null;

    /**
     * Tag names are compared case-insensitively. The result comes only from message_list, so an
     * export with no message_list or an empty one yields false. Parser, IO and version number
     * errors end parsing and keep whatever result was reached.
     */
    private boolean readExport(FileInputStream inputStream) {
        boolean returnValue = false;

        try {
            InputStreamReader readInput = new InputStreamReader(inputStream);

            XmlPullParserFactory theFactory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return the local name without any prefix.
            theFactory.setNamespaceAware(true);
            XmlPullParser parser = theFactory.newPullParser();
            parser.setInput(readInput);

            int eventType = parser.getEventType();

            if (eventType == XmlPullParser.START_DOCUMENT) {
                // nextTag skips whitespace and comments to the next start or end tag. It throws on
                // any other content, which ends parsing through the catch below.
                eventType = parser.nextTag();
                while (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("Winlink_Express_message_export")) {
                        eventType = parser.nextTag();
                        while (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equalsIgnoreCase("export_parameters")) {
                                this.readExportParameters(parser);
                            } else if (parser.getName().equalsIgnoreCase("message_list")) {
                                returnValue = this.readMessageList(parser, MainActivity.getInstance());
                            }
                            // Each sub-reader returns with the parser on its element's END_TAG.
                            // This step therefore moves to the next sibling, or to the root's end
                            // tag, which ends the inner loop.
                            eventType = parser.nextTag();
                        }
                    }
                    // Advances past the root's end tag. At the end of the document nextTag throws,
                    // which is caught and ends the loop with the result kept.
                    eventType = parser.nextTag();
                }
            }

        } catch (XmlPullParserException | NumberFormatException ex) {
            ;
        } catch (IOException ex3) {
            ;
        }

        return returnValue;
    }

    /*
        This method assumes the incoming parser is START_TAG for "export_parameters".
     */

    private boolean readExportParameters(XmlPullParser parser) {
        // The return value reports whether xml_file_version was present; readExport does not use
        // it.
        boolean theFileVersionFound = false;

        try {
            int eventType = parser.nextTag();
            while (eventType == XmlPullParser.START_TAG) {
                String theTag = parser.getName();
                if (theTag.equalsIgnoreCase("xml_file_version")) {
                    // xml_file_version
                    String theText = parser.nextText();
                    if ((theText != null) && !theText.trim().isEmpty()) {
                        // Splits on a literal dot, so "3.1" gives major 3 and minor 1. A
                        // non-numeric part throws NumberFormatException, which readExport catches.
                        String[] theArray = this.DOT_PATTERN.split(theText.trim());
                        if (theArray.length > 0) {
                            this.xmlFileMajorVersion = Integer.parseInt(theArray[0]);
                            if (theArray.length > 1) {
                                this.xmlFileMinorVersion = Integer.parseInt(theArray[1]);
                            }
                        }
                    }
                    theFileVersionFound = true;
                } else if (theTag.equalsIgnoreCase("winlink_express_version")) {
                    String theText = parser.nextText();
                    if ((theText != null) && !theText.trim().isEmpty()) {
                        // Up to four dot-separated parts fill major, minor, patch and build in
                        // that order. Parts beyond the fourth are ignored, and missing ones keep
                        // their earlier values.
                        String[] theArray = this.DOT_PATTERN.split(theText.trim());
                        if (theArray.length > 0) {
                            this.winlinkMajorVersion = Integer.parseInt(theArray[0]);
                            if (theArray.length > 1) {
                                this.winlinkMinorVersion = Integer.parseInt(theArray[1]);
                                if (theArray.length > 2) {
                                    this.winlinkPatchVersion = Integer.parseInt(theArray[2]);
                                    if (theArray.length > 3) {
                                        this.winlinkBuildVersion = Integer.parseInt(theArray[3]);
                                    }
                                }
                            }
                        }
                    }
                } else if (theTag.equalsIgnoreCase("export_datetime_utc")) {
                    // export_datetime_utc (optional)
                    String theText = parser.nextText();
                    if (theText != null) {
                        // The pattern expects fourteen digits, year through second. Text that does
                        // not parse leaves exportDateUtc unchanged.
                        java.text.DateFormat format = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                        try {
                            this.exportDateUtc = format.parse(theText);
                        } catch (java.text.ParseException ex) {
                            ;
                        }
                    }
                } else if (theTag.equalsIgnoreCase("callsign")) {
                    // callsign (optional)
                    this.callsign = parser.nextText();
                }
                eventType = parser.nextTag();
            }
        } catch (IOException ex) {
            ;
        } catch (XmlPullParserException ex2) {

        }
        return theFileVersionFound;
    }

    /*
        This method assumes the incoming parser is START_TAG for "message_list".
     */

    private boolean readMessageList(XmlPullParser parser, Context context) {
        boolean returnValue = false;
        try {
            int eventType = parser.nextTag();
            while (eventType == XmlPullParser.START_TAG) {
                // Only message elements are counted. readFromXml must leave the parser on the
                // message's END_TAG for the following nextTag to work.
                if (parser.getName().equalsIgnoreCase("message")) {
                    if (MessageWithAttachments.readFromXml(parser, context)) {
                        importedCount++;
                    }
                    totalCount++;
                }
                eventType = parser.nextTag();
                // The result turns true after the first child element is handled and the next tag
                // is read. An empty message_list therefore returns false even though parsing
                // succeeded.
                returnValue = true;
            }
        } catch (IOException ex) {
            ;
        } catch (XmlPullParserException ex2) {
            ;
        }

        return returnValue;
    }

    /*
        Constructors:
     */

    WinlinkMessageReader() {
        super();
    }

    /*
        Abstract methods:
     */

    @Override
    public String getThreadName() {
        return "WoAD_MESSAGES_WINLINK_READER";
    }

    @Override
    public void run() {
        // Gives this worker thread a Looper, which Android code that creates a Handler on the
        // calling thread needs.
        Looper.prepare();

        // With no stream, nothing is parsed and no message is shown.
        if (this.getStream() != null) {
            try {
                this.importedCount = 0;
                this.totalCount = 0;
                // readExport catches its own parse errors, so the status message is still shown
                // and the stream still closed after a failed import. An IOException from close is
                // swallowed by the catch below.
                if (this.readExport(this.getStream())) {
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, MainActivity.getInstance().getString(R.string.messages_imported_text, this.importedCount, this.totalCount), true, true);
                } else {
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, MainActivity.getInstance().getString(R.string.error_messages_not_importable), true, true);
                }
                this.getStream().close();
            } catch (IOException ex) {
                ;
            }
        }

    }
}
