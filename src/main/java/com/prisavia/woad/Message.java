/*
 * Holds one message of the mail store: its header fields, body, position, and one long of flags
 * that packs status, priority, position settings and single-bit markers. It also parses incoming
 * messages from a byte stream. parseStream and processIncoming both run parseHeaders, then
 * readBodyBytes, then readAttachmentBodies on the same AsciiDataInputStream, so each step starts
 * where the last one stopped. The header block ends at the first blank line; the body and each
 * attachment follow, each closed by a two-byte terminator. Parsed messages may be queued through
 * WoADService with status 4 or 3. createOutgoing builds a new message from the default
 * preferences, and the Parcelable members carry every field except the lock and the selection
 * tick.
 */
package com.prisavia.woad;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.preference.PreferenceManager;

import app.weather.ForecastRefreshTask;

import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.RadianCoordinate;
import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages are plain mutable objects: most fields are public and are filled in by the parsers
 * below, by the Parcel constructor or by callers, with no checks on assignment.
 */
public class Message implements Parcelable {

    /**
     * One permit, so only one holder at a time between acquire and release; nothing in this class
     * acquires it, so callers must pair acquire and release themselves.
     */
    public final Semaphore lock;    // Concurrency lock

    public String messageId;                // Message ID (MID header)
    public long sequenceNumber;
    public String localId;
    public String mailbox;
    /**
     * May be null; getLocalDateString and getUtcDateString then store the current time here, and
     * writeToParcel writes the current time in its place.
     */
    public Date date;                       // Date of the message
    private MessageTemplate template;       // Template linked to this message

    /**
     * Layout read by the accessors below: bits 0-3 status, bits 4-7 priority, bits 24-25 location
     * source, bits 26-27 position request, and single bits such as 0x00400000 for read-only and
     * 0x00010000 for unread.
     */
    public long flags;                      // Flags for this message
    private String serviceName;
    private String gateway;
    private long sizeBytes;
    /**
     * Float.MAX_VALUE from the constructor until applyGpsPosition finds a position; the doubles it
     * reads are narrowed to float here.
     */
    public float latitude;                  // Latitude in degrees, if known
    public float longitude;                 // Longitude in degrees, if known

    /**
     * Back reference set through setAttachmentsRef and written to the Parcel next to the template.
     */
    private MessageWithAttachments attachments = null;
    public byte[] content = null;
    public String from = "";                // From field
    public String to = "";                  // To field
    public String route = "";
    public String origin = "";
    /**
     * setThread stores the thread's first message id here, so every reply in a thread carries the
     * same value.
     */
    public String bulletin = null;
    public String acknowledgement = null;   // X-Acknowledge field
    public int attempts = 0;
    public String cc = "";                  // Cc field
    public String fromType = "";            // "SMTP:" if the From field carried that prefix, else blank
    public String subject = "";             // Subject field
    public String body = "";                // Body of the message
    /**
     * Set by the parsers to in.available() before any byte is read, so it is the whole message
     * size; readAttachmentBodies also uses it to cap attachment buffers.
     */
    public int length = -1;                 // Bytes available when the message was parsed

    private String sourceRef = null;
    private boolean selected = false;        // Ticked in the message list, not stored

    /**
     * Case-sensitive, so only upper-case "SMTP:" is stripped from Cc lines.
     */
    private static final Pattern smtpPattern = Pattern.compile("SMTP:");

    /**
     * Strings start blank so the parsers can append with "; " without null checks; messageId,
     * bulletin and acknowledgement stay null until set.
     */
    public Message() {
        messageId = null;
        localId = "";
        mailbox = "";
        from = "";
        to = "";
        cc = "";
        body = "";
        bulletin = null;
        acknowledgement = null;
        length = -1;
        template = null;
        flags = 0;
        sizeBytes = 0;
        sequenceNumber = 0;
        latitude = Float.MAX_VALUE;
        longitude = Float.MAX_VALUE;
        gateway = null;
        serviceName = null;
        sourceRef = null;

        // We will want to check if someone else is already using this message
        lock = new Semaphore(1);
    }

    /**
     * One attachment announced by a "File:" header: its name and declared byte length. Only
     * positive lengths are recorded.
     */
    private static class AttachmentDef {
        private final String name;
        private final int length;
        private AttachmentDef(String name, int length) {
            this.name = name;
            this.length = length;
        }
        String getName() { return name; }
    }

    /**
     * Reads the attachments in the order of their File headers, each as length bytes plus a
     * two-byte terminator, and returns false once any of them fails. A null list reads nothing and
     * returns true. With a null context no notices are shown.
     */
    private static boolean readAttachmentBodies(MessageWithAttachments message, AsciiDataInputStream ins, List attachmentDefs, Context context) {
        boolean outcome = true;
        if (attachmentDefs != null) {
            byte[] crlfBuffer = new byte[2];
            for (Object o : attachmentDefs) {
                AttachmentDef attachmentDef = (AttachmentDef) o;
                // The attachment cannot hold more bytes than the message itself carried
                byte[] attachment = new byte[Math.min(attachmentDef.length, Math.max(message.message.length, 0))];
                try {
                    if (outcome) {
                        // A short read still stores the bytes it got as a partial attachment.
                        int read = ins.read(attachment, 0, attachment.length);
                        if (read > 0) {
                            message.addAttachmentFromBuffer(attachmentDef.name, ByteBuffer.wrap(attachment, 0, read));
                        }
                        // Only with a context does a short read count as a failure; without one,
                        // reading goes on to the terminator.
                        if (read < attachmentDef.length && context != null) {
                            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_WARNING,
                                    context.getString(R.string.attachment_incomplete, attachmentDef.name, message.message.messageId),
                                    null);
                            throw new IOException("unable to read length of attachment definition");
                        }
                        // If fewer than two bytes remain, the IOException below marks the
                        // attachment skipped and ends reading.
                        read = ins.read(crlfBuffer, 0, 2); // Move past the terminator
                        if (read != 2) {
                            throw new IOException("unable to read length of terminator");
                        }
                    } else {
                        // Once outcome is false no more bytes are read; each remaining attachment
                        // only gets a skipped notice.
                        if (context != null) {
                            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_WARNING,
                                    context.getString(R.string.attachment_skipped, attachmentDef.name, message.message.messageId),
                                    null);
                        }
                    }
                } catch (IOException ignored) {
                    if (context != null) {
                        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_WARNING,
                                context.getString(R.string.attachment_skipped, attachmentDef.name, message.message.messageId),
                                null);
                    }
                    // Failure sticks for the rest of the loop and is the value returned.
                    outcome = false;
                }
            }
        }
        return outcome;
    }

    /**
     * Reads exactly length characters as the body and then the two-byte terminator. A length of
     * zero or less reads nothing, leaves the body as it was and returns true.
     */
    private static boolean readBodyBytes(MessageWithAttachments message, AsciiDataInputStream ins, int length) {
        byte[] b = new byte[2];
        if (length > 0) {
            try {
                message.message.body = ins.readString(length);
                if (ins.read(b, 0, 2) != 2) { // Move past the terminator
                    return false;
                }
            } catch (IOException ignored) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects what parseHeaders finds. The attachment list stays null when no valid File header
     * appears, which readAttachmentBodies treats as nothing to read.
     */
    private static class ParseResult {
        private boolean valid = false;
        private List attachments = null;
        private int bodyLength = 0;

        ParseResult() {
        }

        void addAttachment(String attachmentName, int attachmentLength) {
            if (attachments == null) {
                attachments = new ArrayList(1);
            }
            attachments.add(new AttachmentDef(attachmentName, attachmentLength));
        }

        List getAttachments() {
            return attachments;
        }

        int getBodyLength() {
            return bodyLength;
        }

        boolean isValid() {
            return valid;
        }

        void setBodyLength(int bodyLength) {
            this.bodyLength = bodyLength;
        }

        void setValid(boolean valid) {
            this.valid = valid;
        }
    }

    /**
     * Reads header lines until a blank line, filling the message fields and collecting body and
     * attachment lengths into the result. End of stream before the blank line, or an IOException,
     * ends the loop and marks the result invalid.
     */
    private static ParseResult parseHeaders(Message message, AsciiDataInputStream ins) {
        String s;
        ParseResult result = new ParseResult();
        result.setValid(true);

        boolean continueProcessing = true;
        while (continueProcessing) {
            try {
                // A null line means the stream ran out inside the header block.
                s = ins.readLine();
                if (s == null) {
                    continueProcessing = false;
                    result.setValid(false);
                    continue;
                }
                // Both the line and the prefix are upper-cased in the English locale, so "mid: "
                // and "MID: " both match; the trailing space is part of each prefix.
                if (s.toUpperCase(Locale.ENGLISH).startsWith("MID: ".toUpperCase(Locale.ENGLISH))) {
                    // Process Message Id
                    message.messageId = s.substring(5).trim();
                } else if (s.toUpperCase(Locale.ENGLISH).startsWith("Date: ".toUpperCase(Locale.ENGLISH))) {
                    // Process date
                    message.date = DateFormatUtils.parseUtcPositionReport(s.substring(6).trim());
                } else if (s.toUpperCase(Locale.ENGLISH).startsWith("From: ".toUpperCase(Locale.ENGLISH))) {
                    // Process From
                    s = s.substring(6).trim();
                    // Upper-case only: "From: SMTP:X" gives fromType "SMTP:" and from "X".
                    if (s.startsWith("SMTP:".toUpperCase(Locale.ENGLISH))) {
                        s = s.substring(5).trim();
                        message.fromType = "SMTP:";
                    }
                    // Repeated From headers are joined: "A" then "B" gives "A; B".
                    if (!message.from.isEmpty()) {
                        message.from += "; ";
                    }
                    message.from += s;
                } else if (s.toUpperCase(Locale.ENGLISH).startsWith("To: ".toUpperCase(Locale.ENGLISH))) {
                    // Process To field
                    s = s.substring(4).trim();
                    if (!message.to.isEmpty()) {
                        message.to += "; ";
                    }
                    message.to += s;
                } else if (s.toUpperCase(Locale.ENGLISH).startsWith("Cc: ".toUpperCase(Locale.ENGLISH))) {
                    // Process Cc field
                    if (!message.cc.isEmpty()) {
                        message.cc += "; ";
                    }
                    // Every "SMTP:" in the line is removed, so " SMTP:A" becomes "A" after the
                    // trim.
                    s = s.substring(4);
                    Matcher m = smtpPattern.matcher(s);
                    s = m.replaceAll("");
                    message.cc += s.trim();
                } else if (s.toUpperCase(Locale.ENGLISH).startsWith("Subject: ".toUpperCase(Locale.ENGLISH))) {
                    // Process Subject field
                    message.subject = s.substring(9).trim();
                    // Subject markers map to priority values in bits 4-7: P gives 0x10, O gives
                    // 0x20, Z gives 0x30; any other subject leaves the priority as it was.
                    if (message.subject.contains("//WL2K P/")) {
                        message.setPriorityBits(0x10);
                    } else if (message.subject.contains("//WL2K O/")) {
                        message.setPriorityBits(0x20);
                    } else if (message.subject.contains("//WL2K Z/")) {
                        message.setPriorityBits(0x30);
                    }
                } else if (s.toUpperCase(Locale.ENGLISH).startsWith("Body: ".toUpperCase(Locale.ENGLISH))) {
                    // Process body field
                    s = s.substring("Body: ".length()).trim();
                    try {
                        // A bad number marks the result invalid, but reading goes on to the blank
                        // line.
                        result.setBodyLength(Integer.parseInt(s));
                    } catch (NumberFormatException e) {
                        result.setValid(false);
                    }
                } else if (s.toUpperCase(Locale.ENGLISH).startsWith("File: ".toUpperCase(Locale.ENGLISH))) {
                    // Process File field, can be multiple
                    s = s.substring("File: ".length()).trim();
                    // "File: 1200 report.pdf" gives length 1200 and name "report.pdf". A line with
                    // one token is ignored, and a length of zero or less is dropped.
                    String[] z = s.split(" ");
                    if (z.length > 1) {
                        try {
                            int attachmentLength = Integer.parseInt(z[0].trim());
                            if (attachmentLength > 0) {
                                result.addAttachment(s.replace(z[0], "").trim(), attachmentLength);
                            }
                        } catch (NumberFormatException e) {
                            result.setValid(false);
                        }
                    }
                } else if (s.toUpperCase(Locale.ENGLISH).startsWith("X-Acknowledge: ".toUpperCase(Locale.ENGLISH))) {
                    // Process acknowledgement field
                    s = s.substring("X-Acknowledge: ".length()).trim();
                    WoADService.debugLog(s);
                    message.acknowledgement = s;
                } else {
                    // A line that is blank after trimming ends the headers; the body starts right
                    // after it.
                    if (s.trim().isEmpty()) {
                        continueProcessing = false;
                    } else {
                        // Any other non-blank line is an unknown header and is passed over.
                        result.setValid(true);
                    }
                }
            } catch (IOException e) {
                continueProcessing = false;
                result.setValid(false);
            }
        }
        return result;
    }

    /**
     * Sets or clears every bit in the mask: flags 0x03 with setFlag(0x00040000L, true) becomes
     * 0x00040003.
     */
    private void setFlag(long flag, boolean value) {
        if (value) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }
    }

    /*
    * Create an empty message
    * */
    static Message createOutgoing(Context context) {
        // New messages take the receipt request and position setting from the default preferences;
        // setAddPosition keeps only bits 26-27 of the stored value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Message o = new Message();
        o.messageId = null;
        o.date = new Date();
        o.flags = 0L;
        // Without preferences both settings stay clear, as flags was set to zero above.
        if (prefs != null) {
            if (prefs.getBoolean("message_request_receipt", false)) {
                o.setRequestReceipt(true);
            } else {
                o.setRequestReceipt(false);
            }
            long addPositionAt = prefs.getLong("message_add_position_at", 0);
            o.setAddPosition(addPositionAt);
        }
        // Only the position mode 0x04000000 makes the new message read a stored position now.
        if (o.getDeliveryMode() == 0x04000000L) {
            o.applyGpsPosition(context);
        }
        return o;
    }

    /**
     * Parses one message without a context, so attachment problems give no notices. Returns null
     * when no MID header was read; an empty id is returned but not queued.
     */
    public static MessageWithAttachments parseStream(ByteArrayInputStream in, Context context) {
        MessageWithAttachments attachments = MessageWithAttachments.create(context);
        AsciiDataInputStream ins = new AsciiDataInputStream(in);

        // Taken before any read, so it counts every byte of the message.
        attachments.message.length = in.available();
        boolean outcome;
        // The receipt bit starts clear, whatever create set.
        attachments.message.setRequestReceipt(false);
        ParseResult result = parseHeaders(attachments.message, ins);
        outcome = result.isValid();

        if (outcome) {
            result.setValid(readBodyBytes(attachments, ins, result.getBodyLength()));
            result.setValid(readAttachmentBodies(attachments, ins, result.getAttachments(), null));
        }

        // Status 4 is the value getModeLabel shows as the errors folder.
        if (attachments.message.messageId != null) {
            if (!attachments.message.messageId.isEmpty()) {
                // Queue the message with status 4
                attachments.message.setStatus(4L);
                WoADService.queueMessage(attachments);
            }
            return attachments;
        }
        return null;
    }

    /**
     * Parses one received message and, if every part reads, marks service and weather replies
     * read-only, queues the message as status 3, notifies the user, then either records a list
     * inquiry or sends a receipt according to preferences. An unreadable message is not queued;
     * only an error notice is shown.
     */
    public static void processIncoming(ByteArrayInputStream in, Context context, String sessionId, SessionConfig sessionConfig) {
        MessageWithAttachments attachments;
        boolean outcome;
        String s;
        SharedPreferences prefs = null;

        AsciiDataInputStream ins = new AsciiDataInputStream(in);

        boolean createWeatherForecastNotice = false;

        attachments = MessageWithAttachments.create(context);
        // Taken before any read, so it counts every byte of the message.
        attachments.message.length = in.available();
        attachments.message.setRequestReceipt(false);

        ParseResult result;
        result = parseHeaders(attachments.message, ins);
        outcome = result.isValid();

        if (outcome) {
            result.setValid(readBodyBytes(attachments, ins, result.getBodyLength()));
            // The attachment result is combined with the body result, so a failure in either makes
            // the message unreadable.
            result.setValid(readAttachmentBodies(attachments, ins, result.getAttachments(), context) && result.isValid());
            outcome = result.isValid();
        }

        if (outcome) {
            // A weather report needs either sender name, matched without case, and the marker in
            // the subject; its body is saved as a forecast after queueing.
            if ((attachments.message.from.equalsIgnoreCase("WoAD-Weather") ||
                    attachments.message.from.equalsIgnoreCase("WoAD-Weather@winlink.org")) &&
                    (attachments.message.subject.contains("WoAD Weather Report..."))) {
                createWeatherForecastNotice = true;
                attachments.message.setFlag(0x00400000L, true);
            } else if (attachments.message.from.equals("SERVICE") &&
                    attachments.message.subject.startsWith("INQUIRY: ")) {
                // Response to a service inquiry
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // A LIST reply's body is handed to the catalog repository as text.
                if (attachments.message.subject.startsWith("INQUIRY: LIST")) {
                    MainActivity.getInstance().getCatalogQueryRepository().refreshFromText(attachments.message.body, prefs, context);
                    attachments.message.setFlag(0x00400000L, true);
                } else {
                    // The body may hold a channel list in JSON
                    try {
                        // Other inquiry replies are tried as JSON, and channels are imported only
                        // when a "Channels" key is present; a body that is not JSON is still
                        // marked read-only.
                        JSONObject json = new JSONObject(attachments.message.body);
                        if (json.has("Channels")) {
                            MainActivity.getInstance().getChannelRepository().importChannelsAsync(json, prefs, context);
                        }
                    } catch (JSONException ignored) {
                        // Not JSON; ignore and continue
                    }
                    attachments.message.setFlag(0x00400000L, true);
                }
            }
            // Queue the message with status 3
            attachments.message.setStatus(3L);
            // Status 3 is the value getModeLabel shows as the inbox.
            WoADService.queueMessage(attachments);
            //
            if (createWeatherForecastNotice) {
                // Runs after queueing, so the message is stored even if saving the forecast fails.
                ForecastRefreshTask.saveForecast(attachments.message.body, context);
            }

            // Display user notification
            s = WoADService.getInstance().getString(R.string.MESSAGE_RECEIVED,
                    attachments.message.messageId, attachments.message.subject, attachments.message.from);
            // Opens this message by its id when the notification is tapped.
            PendingIntent pendingIntent = WoADService.createPendingIntent(context, "com.prisavia.woad.WoADActionOpenMessage",
                    attachments.message.messageId, false);
            // On API 24 and later each message notification joins the GROUP_MESSAGE_RECEIVED
            // group, and a summary that opens the inbox is posted with it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PendingIntent mailboxPendingIntent = WoADService.createPendingIntent(context, "com.prisavia.woad.WoADActionOpenInbox", null, false);
                // For SDK 24+ stack messages together under one notification
                WoADService.notifyUser(context, SeverityLevel.SEVERITY_LEVEL_INFO, s,
                        sessionConfig.getName(), "GROUP_MESSAGE_RECEIVED", false,
                        attachments.message.messageId, R.string.MESSAGE_RECEIVED, pendingIntent);
                WoADService.postNotification(context, SeverityLevel.SEVERITY_LEVEL_INFO, s,
                        sessionConfig.getName(), "GROUP_MESSAGE_RECEIVED", true,
                        "GROUP_MESSAGE_RECEIVED", R.string.MESSAGE_RECEIVED, mailboxPendingIntent);

            } else {
                WoADService.notifyUser(context, SeverityLevel.SEVERITY_LEVEL_INFO, s,
                        sessionConfig.getName(), null, false, attachments.message.messageId, R.string.MESSAGE_RECEIVED,
                        pendingIntent);
            }

            // Check whether the body starts with the inquiry list marker
            s = WoADService.getInstance().getString(R.string.INQUIRY_LIST_END);
            // The marker must start the body exactly, at index 0.
            if (attachments.message.body.indexOf(s) == 0) {
                String inquiryResponse = WoADService.getInstance().getString(R.string.INQUIRY_LIST_DESTINATION);
                // Find the line starting with the destination prefix
                String[] lines = attachments.message.body.split("\n");
                for (String line : lines) {
                    // The first line that starts with the destination prefix and has a non-empty
                    // name records the list-inquiry bit for that name and returns. No receipt is
                    // sent on this branch, even when no such line is found.
                    if (line.indexOf(inquiryResponse) == 0) {
                        String name = line.substring(inquiryResponse.length()).trim();
                        if (!name.isEmpty()) {
                            WoADService.getMessageStore().setLastAccess(name, 0x00020000L);
                            return;
                        }
                    }
                }
            } else {
                // Reuses the preferences loaded for a service reply.
                if (prefs == null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(context);
                }
                if (prefs != null) {
                    // Check to see if we need to send a receipt for this message
                    String value = prefs.getString("message_incoming_receipt", "RECEIPT_IF_REQUESTED");
                    // Defaults to RECEIPT_IF_REQUESTED; a stored value outside the three cases
                    // sends nothing.
                    switch (value) {
                        case "RECEIPT_NEVER":
                            // Setting is never send a receipt for incoming messages
                            break;
                        case "RECEIPT_ALWAYS":
                            // Setting is send a receipt for every incoming message
                            attachments.createAcknowledgement(context, sessionId, false);
                            break;
                        case "RECEIPT_IF_REQUESTED":
                            // Setting is send a receipt if the body requests one
                            if (attachments.message.body.contains("[Message receipt requested]")) {
                                attachments.createAcknowledgement(context, sessionId, false);
                            }
                            break;
                    }
                }
            }
        } else {
            // Reached when the headers, body or attachments failed to read.
            s = WoADService.getInstance().getString(R.string.message_incoming_unreadable);
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, s, sessionConfig.getName());
        }
    }

    public void setSourceRef(String sourceRef) {
        this.sourceRef = sourceRef;
    }

    public String getSourceRef() { return sourceRef; }

    public void setTemplate(MessageTemplate template) {
        this.template = template;
    }

    public MessageTemplate getTemplate() { return template; }

    /**
     * Reads 0x00008000, the bit setHold writes.
     */
    boolean isFlagged() { return hasFlag(0x00008000L);   }
    boolean isSent() { return hasFlag(0x00002000L); }
    boolean isFiled() { return hasFlag(0x00080000L); }
    public boolean isSelected() { return selected; }
    /**
     * More than one address in To and Cc together.
     */
    boolean hasMultipleRecipients() {
        // Counts the non-blank entries of To and Cc together and skips a null list; two non-blank
        // entries in To and none in Cc give true.
        int count = 0;
        for (String list : new String[]{to, cc})
            if (list != null)
                for (String address : com.prisavia.common.CoordinateUtils.splitList(list))
                    if (!address.trim().isEmpty())
                        count++;
        return count > 1;
    }
    public void setSelected(boolean value) { selected = value; }
    /**
     * Read and unread share one bit, 0x00010000; setRead writes its inverse.
     */
    boolean isRead() { return !isUnread(); }
    public boolean isCompleted() { return hasFlag(0x00001000L); }
    public boolean isHeld() { return hasFlag(0x00000400L); }
    public boolean isDeleted() { return hasFlag(0x00000200L); }
    // In the Deleted folder: the bit the folder filters read
    boolean isIgnored() { return hasFlag(0x00000100L); }
    boolean isUnread() { return hasFlag(0x00010000L); }
    boolean isListInquiry() { return hasFlag(0x00020000L); }
    boolean isRequestReceipt() { return hasFlag(0x00040000L); }

    boolean isCompressed() { return hasFlag(0x00200000L); }

    public boolean isForwarded() { return ( hasFlag(0x00000800L) );  }
    public boolean isPending() { return ( hasFlag(0x00100000L) ); }

    /**
     * Writes 0x00008000, the bit isFlagged reads.
     */
    void setHold(boolean value) { setFlag(0x00008000L, value); }
    void setHeld(boolean value) { setFlag(0x00000400L, value); }
    void setUnread(boolean value) { setFlag(0x00010000L, value); }
    public void setReplied(boolean value) { setFlag(0x00000800L, value); }
    public void setMarkedDeleted(boolean value) { setFlag(0x00000200L, value); }
    void setFiled(boolean value) { setFlag(0x00080000L, value); }
    void setRead(boolean value) { setUnread(!value); }
    void setIgnored(boolean value) { setFlag(0x00000100L, value); }
    public void setCompleted(boolean value) { setFlag(0x00001000L, value); }
    void setRequestReceipt(boolean value) { setFlag(0x00040000L, value); }
    void setSent(boolean value) { setFlag(0x00002000L, value); }
    void setPendingFlag(boolean value) { setFlag(0x00200000L, value); }
    public void setSecure(boolean value) { setFlag(0x00100000L, value); }
    // Priority occupies bits 4-7
    public void setPriorityBits(long priorityBits) { flags = (flags & ~0x000000F0L) | (priorityBits & 0x000000F0L); }
    // Position request occupies bits 26-27
    public void setAddPosition(long addPosition) { flags = ((flags & ~0x0C000000L) | (addPosition & 0x0C000000L)); }
    // Location source occupies bits 24-25
    public void setGpsSource(long requestPosition) { flags = ((flags & ~0x03000000L) | (requestPosition & 0x03000000L)); }
    // Status occupies bits 0-3
    public void setStatus(long status) {
        // Keeps the other bits and replaces the low four: status 3 over flags 0x00400024 gives
        // 0x00400023; a value over 15 keeps only its low four bits, so 0x13 stores 3.
        flags = ((flags & ~0x0000000FL) | (status & 0x0000000FL));
    }
    boolean isUserNote() { return hasFlag(0x00800000L); }
    void setUserNote(boolean value) { setFlag(0x00800000L, value); }
    boolean isKnownSender() { return hasFlag(0x10000000L); }
    void setKnownSender(boolean value) { setFlag(0x10000000L, value); }
    // High priority is the first raised priority of bits 4-7, the one a "//WL2K P/" subject marks
    boolean isHighPriority() { return getPriority() != 0; }
    /**
     * true stores priority 0x10, the value a "//WL2K P/" subject gives; false clears all four
     * priority bits.
     */
    void setHighPriority(boolean value) { setPriorityBits(value ? 0x10 : 0); }
    // A message whose form fixes its recipients, content or priority keeps them read-only.
    boolean isContentLocked() { return isReadOnly(); }
    /**
     * Recipient and priority locks are separate bits; content lock reuses the read-only bit
     * 0x00400000.
     */
    boolean isRecipientLocked() { return hasFlag(0x20000000L); }
    boolean isPriorityLocked() { return hasFlag(0x40000000L); }
    // A reply and a forward both carry the replied/forwarded bit that isForwarded reads.
    void setIsReply(boolean value) { setFlag(0x00000800L, value); }
    void setIsForward(boolean value) { setFlag(0x00000800L, value); }

    /**
     * Joins the thread of the parent: the original message id (stored as {@code bulletin}) becomes
     * the parent's original id, or the parent's own id where it starts the thread.
     */
    void setThread(MessageWithAttachments parent) {
        // Parent id "A" with no bulletin gives bulletin "A"; a reply to that reply gets "A" again,
        // so the whole thread shares the first id.
        if (parent.message.bulletin != null && !parent.message.bulletin.isEmpty())
            bulletin = parent.message.bulletin;
        else
            bulletin = parent.message.messageId;
    }

    /**
     * Same bit, 0x00004000, as needsRetry and isNeedsRetryFlag.
     */
    void setNeedsRetryFlag(boolean value) { setFlag(0x00004000L, value); }
    boolean isNeedsRetryFlag() { return hasFlag(0x00004000L); }
    // Read-only: set on the notices the app makes itself and by a template's "ReadOnly" header
    public boolean isReadOnly() { return hasFlag(0x00400000L); }
    public void setReadOnly(boolean value) { setFlag(0x00400000L, value); }

    /**
     * True when any bit of the mask is set, so a multi-bit mask tests for a non-zero field.
     */
    private boolean hasFlag(long flag) {
        return (flag & this.flags) != 0;
    }

    /**
     * The low four bits, 0 to 15; getModeLabel maps 0 to 4 to folders.
     */
    public long getStatus() { return this.flags & 0x0000000FL; }

    public int getContentLength() { return this.content.length; }

    public void setGateway(String gateway) { this.gateway = gateway; }
    public String getGateway() { return this.gateway; }
    public String getServiceName() { return this.serviceName; }
    public void setServiceName(String serviceName) { this.serviceName = serviceName; }

    public void setSizeBytes(long value) { this.sizeBytes = value; }
    /**
     * The long is narrowed to int by the cast.
     */
    public int getSizeBytes() { return (int)this.sizeBytes; }

    /**
     * Bits 26-27 unshifted: 0, 0x04000000, 0x08000000 or 0x0C000000.
     */
    public long getDeliveryMode() { return this.flags & 0x0C000000L; }

    /**
     * Takes the first stored position in order: GPS fix, then last position report, then the grid
     * square, and records source 3, 2 or 1 in bits 24-25. With a null context, or none found, the
     * fields and source bits keep their values. Always returns true.
     */
    public boolean applyGpsPosition(Context context) {
        double latitude, longitude;
        finishgrid:
        {
            if (context != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                long source = 0;
                // Doubles are stored as raw long bits; the default is returned when no value is
                // stored, and the check below compares against it.
                latitude = Double.longBitsToDouble(prefs.getLong("gps_latitude", Double.doubleToRawLongBits(-1.7014117331926443E38)));
                longitude = Double.longBitsToDouble(prefs.getLong("gps_longitude", Double.doubleToRawLongBits(-1.7014117331926443E38)));
                // Both coordinates must be stored for a source to be used.
                if ((latitude != -1.7014117331926443E38) && (longitude != -1.7014117331926443E38)) {
                    source = 0x03000000L;
                } else {
                    latitude = Double.longBitsToDouble(prefs.getLong("position_report_latitude", Double.doubleToRawLongBits(-1.7014117331926443E38)));
                    longitude = Double.longBitsToDouble(prefs.getLong("position_report_longitude", Double.doubleToRawLongBits(-1.7014117331926443E38)));
                    if ((latitude != -1.7014117331926443E38) && (longitude != -1.7014117331926443E38)) {
                        source = 0x02000000L;
                    } else {
                        String grid = prefs.getString("grid_square", "");
                        if (!grid.isEmpty()) {
                            // The grid converter works in radians, so both values are turned into
                            // degrees.
                            RadianCoordinate latLonCoordinate = CoordinateUtils.gridToLatLon(grid);
                            latitude = Math.toDegrees(latLonCoordinate.getLatitudeRadians());
                            longitude = Math.toDegrees(latLonCoordinate.getLongitudeRadians());
                            source = 0x01000000L;
                        } else {
                            // No position available
                            break finishgrid;
                        }
                    }
                }
                // source is non-zero on every path that reaches here.
                if (source != 0) {
                    this.setGpsSource(source);
                    this.latitude = (float) latitude;
                    this.longitude = (float) longitude;
                }
            }
        }
        return true;
    }

    void setAttachmentsRef(MessageWithAttachments attachmentsRef) { this.attachments = attachmentsRef; }

    boolean needsRetry() {
        return hasFlag(0x00004000L);
    }

    public MessageWithAttachments getAttachments() {
        return attachments;
    }

    /**
     * Maps status bits 0-3 plus the deleted-folder bit 0x100 and filed bit 0x80000 to a folder
     * name; any other combination returns null.
     */
    public static String getModeLabel(Context context, long messageBits) {
        // Only these bits decide the label: flags 0x00400023 masks to 3, the inbox, while status 3
        // with 0x100 set gives 0x103 and no label.
        messageBits = messageBits & 0x0008010FL;
        if (messageBits == 0L) {
            return context.getString(R.string.drawer_sent);
        } else if (messageBits == 1L) {
            return context.getString(R.string.drawer_outbox);
        } else if (messageBits == 2L) {
            return context.getString(R.string.drawer_drafts);
        } else if (messageBits == 3L) {
            return context.getString(R.string.drawer_inbox);
        } else if (messageBits == 4L) {
            return context.getString(R.string.drawer_errors);
        } else if (messageBits == 0x00000100L) {
            return context.getString(R.string.drawer_deleted);
        } else if (messageBits == 0x00080000L) {
            return context.getString(R.string.drawer_saved);
        }
        return null;
    }

    /**
     * Status 1 is the outbox and 2 drafts, as getModeLabel names them.
     */
    boolean isOutbound() {
        return (this.getStatus() == 2L ||
                this.getStatus() == 1L);
    }

    String getLocalDateString() {
        // Fills a missing date with now and keeps it, so later calls show the same time.
        if (date == null) {
            date = new Date();
        }
        return DateFormatUtils.formatDate(date, DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE_TIME); // Local date/time
    }

    String getUtcDateString() {
        if (date == null) {
            date = new Date();
        }
        return DateFormatUtils.formatDate(date, DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME); // UTC date/time
    }

    /**
     * Bits 4-7 unshifted: 0x20 for an O subject, 0 when no priority is set.
     */
    public long getPriority() {
        return this.flags & 0x000000F0L;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeParcelable(this.template, 0);
        out.writeParcelable(this.attachments, 0);
        // The constructor reads and drops this int, so both sides stay in step.
        out.writeInt(0); // Placeholder, always 0
        out.writeLong(this.sizeBytes);
        out.writeByteArray(this.content);
        out.writeLong(this.sequenceNumber);
        out.writeString(this.localId);
        // A null date is written as the current time, so a read-back copy always has a date.
        out.writeLong((this.date != null ? this.date : new Date()).getTime());
        out.writeString(this.from);
        out.writeString(this.to);
        out.writeString(this.route);
        out.writeString(this.subject);
        out.writeString(this.cc);
        out.writeString(this.acknowledgement);
        out.writeString(this.origin);
        out.writeString(this.fromType);
        out.writeString(this.messageId);
        out.writeString(this.body);
        out.writeString(this.bulletin);
        out.writeInt(this.attempts);
        out.writeString(this.mailbox);
        out.writeInt(this.length);
        out.writeLong(this.flags);
        out.writeFloat(this.latitude);
        out.writeFloat(this.longitude);
        out.writeString(this.gateway);
        out.writeString(this.serviceName);
        out.writeString(this.sourceRef);
    }

    /**
     * Rebuilds messages through the Parcel constructor.
     */
    public static final Parcelable.Creator<Message> CREATOR
            = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public Message(Parcel in) {
        // API 33 and later use the typed readParcelable overload; older versions use the untyped
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.template = in.readParcelable(MessageTemplate.class.getClassLoader(), MessageTemplate.class);
        } else {
            this.template = in.readParcelable(MessageTemplate.class.getClassLoader());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.attachments = in.readParcelable(Message.class.getClassLoader(), MessageWithAttachments.class);
        } else {
            this.attachments = in.readParcelable(Message.class.getClassLoader());
        }
        // Matches the placeholder int written by writeToParcel.
        in.readInt(); // Placeholder, always 0
        this.sizeBytes = in.readLong();
        this.content = in.createByteArray();
        this.sequenceNumber = in.readLong();
        this.localId = in.readString();
        // Never null after unparcelling, as writeToParcel always writes a time.
        this.date = new Date(in.readLong());
        this.from = in.readString();
        this.to = in.readString();
        this.route = in.readString();
        this.subject = in.readString();
        this.cc = in.readString();
        this.acknowledgement = in.readString();
        this.origin = in.readString();
        this.fromType = in.readString();
        this.messageId = in.readString();
        this.body = in.readString();
        this.bulletin = in.readString();
        this.attempts = in.readInt();
        this.mailbox = in.readString();
        this.length = in.readInt();
        this.flags = in.readLong();
        this.latitude = in.readFloat();
        this.longitude = in.readFloat();
        this.gateway = in.readString();
        this.serviceName = in.readString();
        this.sourceRef = in.readString();
        // The lock is not parcelled; each message gets a new one
        this.lock = new Semaphore(1);
    }

}
