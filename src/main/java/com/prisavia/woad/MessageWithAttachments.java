package com.prisavia.woad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.prisavia.common.DateFormatUtils;

import app.lzh.LzhEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A message together with its attachments, as the message DAO reads them (the message row and the
 * attachment rows linked to it) and as the screens, sessions and importers pass them around.
 */
public class MessageWithAttachments implements Parcelable {

    public Message message;
    private List<AttachmentEntry> attachments;

    // Status 1 (outbox) in the low four flag bits: a session sends the message at its next run.
    private static final long STATUS_OUTBOX = 1L;

    public MessageWithAttachments() {
        message = null;
        attachments = new ArrayList<>();
    }

    /**
     * A copy of the message and its attachment list (a session readdresses the copy).
     */
    public MessageWithAttachments(MessageWithAttachments from) {
        Parcel parcel = Parcel.obtain();
        try {
            from.message.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            message = new Message(parcel);
        } finally {
            parcel.recycle();
        }
        attachments = new ArrayList<>(from.attachments);
    }

    /**
     * Builds what a session sends: the message as writeTo writes it, compressed, in message.content,
     * with its uncompressed size in sizeBytes. A message without a sender is sent from callsign.
     * Returns false when the message cannot be written.
     */
    public boolean prepareOutgoing(boolean peerToPeer, String callsign, Context context) {
        if ((message.from == null) || message.from.isEmpty()) {
            message.from = callsign;
        }
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            writeTo(text);
            byte[] bytes = text.toByteArray();
            message.content = new LzhEncoder().compress(new ByteArrayInputStream(bytes), bytes.length);
            message.setSizeBytes(bytes.length);
            return message.content != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A new outgoing message, with the defaults of Message.createOutgoing, and no attachments.
     */
    public static MessageWithAttachments create(Context context) {
        MessageWithAttachments result = new MessageWithAttachments();
        result.message = Message.createOutgoing(context);
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Templates: a message made from a template goes through the template's prompts to
    // its HTML form (MessageTemplateNewFragment) or to the editor, or straight to the outbox.

    /**
     * A new outgoing message carrying the template of the storage reference ("S__..." or "O__...");
     * without a template when it cannot be read.
     */
    public static MessageWithAttachments createFromTemplate(Context context, String storageRef) {
        MessageWithAttachments result = create(context);
        result.message.setTemplate(MessageTemplate.loadTemplate(context, storageRef));
        result.message.setSourceRef(storageRef);
        return result;
    }

    /**
     * A new outgoing message carrying the template of the given text.
     */
    public static MessageWithAttachments createFromTemplateText(Context context, String text) {
        MessageWithAttachments result = create(context);
        result.message.setTemplate(MessageTemplate.fromText(text));
        return result;
    }

    /**
     * Applies the template's headers, asks its header prompts (the dialog then goes on with
     * openAsTemplate), else goes on at once. A message without a template opens in the editor.
     */
    public void openEditor(boolean sendWhenReady) {
        MessageTemplate template = message.getTemplate();
        if (template == null) {
            MainActivity.getInstance().navigateToFragment(new MessageNewFragment(this), "message");
        } else if (template.applyHeaders(message)) {
            template.parseHeaders(this);
            if (template.collectHeaderPrompts()) {
                template.fillPrompts(this, false, sendWhenReady);
            } else {
                openAsTemplate(sendWhenReady);
            }
        }
    }

    /**
     * Expands the prompted values into the message; a template with an HTML form opens the form,
     * any other the editor.
     */
    public void openAsTemplate(boolean sendWhenReady) {
        Context context = MainActivity.getInstance();
        MessageTemplate template = message.getTemplate();
        template.expandMessageFields(message, androidx.preference.PreferenceManager.getDefaultSharedPreferences(context), context);
        if (template.loadBody(context)) {
            template.expandBodyTags(message);
            MainActivity.getInstance().navigateToFragment(MessageTemplateNewFragment.newInstance(this), "message_template");
        } else {
            MainActivity.getInstance().navigateToFragment(new MessageNewFragment(this), "message");
        }
    }

    /**
     * Expands the prompted values into the message and stores it: in the outbox when it is to be
     * sent when ready, else in the drafts.
     */
    public void dispatch(boolean sendWhenReady) {
        Context context = MainActivity.getInstance();
        message.getTemplate().expandMessageFields(message, androidx.preference.PreferenceManager.getDefaultSharedPreferences(context), context);
        message.setStatus(sendWhenReady ? STATUS_OUTBOX : 2L);
        MainActivity.getInstance().getMessageRepository().insertMessageAsync(this, null, null);
    }

    public void setAttachments(List attachments) {
        this.attachments = attachments;
    }

    public List<AttachmentEntry> getAttachments() {
        return attachments;
    }

    public boolean hasAttachments() {
        return (attachments != null) && !attachments.isEmpty();
    }

    /**
     * Saves the bytes as a file (see AttachmentEntry.fromBuffer) and adds it to the attachments;
     * bytes that cannot be saved add nothing.
     */
    void addAttachmentFromBuffer(String name, ByteBuffer data) {
        AttachmentEntry entry = AttachmentEntry.fromBuffer(name, data);
        if (entry != null) {
            attachments.add(entry);
        }
    }

    /**
     * Stores each attachment and links it to the stored message messageRowId.
     */
    void sendEntriesTo(MessageRepository repository, long messageRowId) {
        for (AttachmentEntry attachment : attachments) {
            repository.saveAttachmentRecordAsync(messageRowId, attachment);
        }
    }

    /**
     * Queues a receipt for this received message in the outbox: to its sender, naming its id in
     * X-Acknowledge.
     */
    void createAcknowledgement(Context context, String sessionId, boolean urgent) {
        MessageWithAttachments receipt = create(context);
        receipt.message.to = message.from;
        receipt.message.subject = "ACK: " + message.subject;
        receipt.message.acknowledgement = message.messageId;
        receipt.message.body = "Message " + message.messageId + " was received" +
                ((sessionId != null) ? " by session " + sessionId : "") + ".";
        receipt.message.setRequestReceipt(false);
        if (urgent) {
            receipt.message.setPriorityBits(0x10);
        }
        queue(receipt);
    }

    // ---------------------------------------------------------------------------------------------
    // Requests: each creates a message and queues it in the outbox.

    private static void queue(MessageWithAttachments request) {
        request.message.setStatus(STATUS_OUTBOX);
        request.message.length = request.message.body.length();
        MainActivity.getInstance().getMessageRepository().insertMessageAsync(request, null, null);
    }

    private static MessageWithAttachments request(Context context, String to, String subject, String body) {
        MessageWithAttachments request = create(context);
        request.message.from = MainActivity.getLocalCallsign(
                androidx.preference.PreferenceManager.getDefaultSharedPreferences(context));
        request.message.to = to;
        request.message.subject = subject;
        request.message.body = body;
        return request;
    }

    /**
     * Asks the service for the selected catalog inquiries, one code a line. Nothing is sent for a
     * null or empty list.
     */
    public static void sendInquiry(SharedPreferences preferences, Context context, List inquiries) {
        if ((inquiries == null) || inquiries.isEmpty()) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (Object inquiry : inquiries) {
            body.append(((CatalogQueryInquiry) inquiry).code).append("\r\n");
        }
        queue(request(context, "SERVICE", "INQUIRY: REQUEST", body.toString()));
    }

    /**
     * Asks the service for its list of inquiries; the reply (from SERVICE, subject "INQUIRY: LIST")
     * refreshes the catalog.
     */
    public static void sendListInquiry(SharedPreferences preferences, Context context) {
        queue(request(context, "SERVICE", "INQUIRY: LIST", ""));
    }

    /**
     * Asks the service for the channel list of the given modes; the reply carries it as JSON under
     * "Channels".
     */
    public static void sendChannelReportRequest(SharedPreferences preferences, Context context, List modes) {
        StringBuilder body = new StringBuilder();
        if (modes != null) {
            for (Object mode : modes) {
                if (body.length() > 0) {
                    body.append(",");
                }
                body.append(mode);
            }
        }
        queue(request(context, "SERVICE", "INQUIRY: CHANNELS", body.toString()));
    }

    /**
     * Asks the forecast service (WoAD-Weather, whose "WoAD Weather Report..." reply Message saves as
     * the forecast) for the weather at a position, as JSON; a null altitude is left out.
     */
    public static void sendWeatherRequest(SharedPreferences preferences, Context context, double latitude,
                                          double longitude, Integer altitude, long lastModified, long expiration) {
        JSONObject body = new JSONObject();
        try {
            body.put("latitude", latitude);
            body.put("longitude", longitude);
            if (altitude != null) {
                body.put("altitude", altitude.intValue());
            }
            body.put("lastModified", lastModified);
            body.put("expiration", expiration);
        } catch (JSONException ignored) {
            // put only fails for non-finite numbers
        }
        queue(request(context, "WoAD-Weather", "WoAD Weather Request", body.toString()));
    }

    /**
     * Sends a GRIB request to the Saildocs query address; the request is the body.
     */
    public static void sendSaildocsQuery(SharedPreferences preferences, Context context, String query) {
        queue(request(context, "query@saildocs.com", "GRIB request", query));
    }

    // ---------------------------------------------------------------------------------------------
    // Text and XML forms

    /**
     * Writes the message as Message.parseStream reads it, a byte a character: the header lines, an
     * empty line, the body, then each attachment, each followed by CR LF.
     */
    public void writeTo(OutputStream out) throws IOException {
        StringBuilder header = new StringBuilder();
        byte[] body = (message.body == null ? "" : message.body).getBytes(StandardCharsets.ISO_8859_1);
        header.append("MID: ").append(message.messageId).append("\r\n");
        header.append("Date: ").append(DateFormatUtils.formatDate(message.date == null ? new Date() : message.date,
                DateFormatUtils.DateFormatPattern.FORMAT_UTC_POSITION_REPORT)).append("\r\n");
        header.append("From: ").append(message.from).append("\r\n");
        appendRecipients(header, "To: ", message.to);
        appendRecipients(header, "Cc: ", message.cc);
        header.append("Subject: ").append(message.subject).append("\r\n");
        if (message.acknowledgement != null) {
            header.append("X-Acknowledge: ").append(message.acknowledgement).append("\r\n");
        }
        header.append("Body: ").append(body.length).append("\r\n");
        for (AttachmentEntry attachment : attachments) {
            header.append("File: ").append(attachment.getFileSize()).append(' ').append(attachment.fileName).append("\r\n");
        }
        header.append("\r\n");
        out.write(header.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.write(new byte[]{'\r', '\n'});
        for (AttachmentEntry attachment : attachments) {
            try (InputStream in = new FileInputStream(new File(attachment.getFolderPath(), attachment.fileName))) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            out.write(new byte[]{'\r', '\n'});
        }
    }

    private static void appendRecipients(StringBuilder header, String name, String recipients) {
        if (recipients == null) {
            return;
        }
        for (String recipient : recipients.split(";")) {
            if (!recipient.trim().isEmpty()) {
                header.append(name).append(recipient.trim()).append("\r\n");
            }
        }
    }

    /**
     * Writes the message as one "message" element of an export; false when the serializer fails.
     */
    public boolean writeXml(XmlSerializer serializer) {
        try {
            serializer.startTag(null, "message");
            writeElement(serializer, "id", message.messageId);
            writeElement(serializer, "time", String.valueOf(message.date == null ? 0L : message.date.getTime()));
            writeElement(serializer, "sender", message.from);
            writeElement(serializer, "to", message.to);
            writeElement(serializer, "cc", message.cc);
            writeElement(serializer, "subject", message.subject);
            writeElement(serializer, "flags", String.valueOf(message.flags));
            writeElement(serializer, "body", message.body);
            serializer.endTag(null, "message");
            return true;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            return false;
        }
    }

    private static void writeElement(XmlSerializer serializer, String name, String text) throws IOException {
        serializer.startTag(null, name);
        serializer.text(text == null ? "" : text);
        serializer.endTag(null, name);
    }

    /**
     * Reads one "message" element (the parser is on its start tag) as writeXml writes it and saves
     * the message unless one with its id is stored already. True when it was saved.
     */
    public static boolean readFromXml(XmlPullParser parser, Context context) throws IOException, XmlPullParserException {
        MessageWithAttachments imported = new MessageWithAttachments();
        imported.message = new Message();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            String text = parser.nextText();
            switch (name) {
                case "id":
                    imported.message.messageId = text.isEmpty() ? null : text;
                    break;
                case "time":
                    try {
                        imported.message.date = new Date(Long.parseLong(text));
                    } catch (NumberFormatException e) {
                        imported.message.date = new Date();
                    }
                    break;
                case "sender":
                    imported.message.from = text;
                    break;
                case "to":
                    imported.message.to = text;
                    break;
                case "cc":
                    imported.message.cc = text;
                    break;
                case "subject":
                    imported.message.subject = text;
                    break;
                case "flags":
                    try {
                        imported.message.flags = Long.parseLong(text);
                    } catch (NumberFormatException ignored) {
                        // keeps 0
                    }
                    break;
                case "body":
                    imported.message.body = text;
                    imported.message.length = text.length();
                    break;
                default:
                    // unknown elements are skipped
                    break;
            }
        }
        return MainActivity.getInstance().getMessageRepository().saveIfNotDuplicate(imported);
    }

    // ---------------------------------------------------------------------------------------------
    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(message, flags);
        out.writeTypedList(attachments);
    }

    protected MessageWithAttachments(Parcel in) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            message = in.readParcelable(Message.class.getClassLoader(), Message.class);
        } else {
            message = in.readParcelable(Message.class.getClassLoader());
        }
        attachments = in.createTypedArrayList(AttachmentEntry.CREATOR);
    }

    // --- members the message screens call ---

    /**
     * Shows the form the message carries: its first RMS Express form attachment, opened as the
     * attachment screen opens it. A message without one shows nothing.
     */
    public void display(MainActivity activity) {
        for (AttachmentEntry entry : attachments) {
            if (entry.fileName != null && entry.fileName.startsWith("RMS_Express_Form_")) {
                entry.openAttachment();
                return;
            }
        }
    }

    /**
     * Shows the message as the message view shows it, on top of the screen shown.
     */
    public void showDetails(MainActivity activity) {
        activity.pushFragment(new MessageFragment(this), null);
    }

    /**
     * A new outgoing message to answer the original; the caller fills in its addresses, subject
     * and text.
     */
    public static MessageWithAttachments createReply(MessageWithAttachments original, MainActivity activity) {
        return create(activity);
    }

    /**
     * A new outgoing message kept as a draft (status 2) and stored at once, so the compose screen
     * edits a stored message.
     */
    public static MessageWithAttachments createAndSendDraft(MainActivity activity) {
        MessageWithAttachments draft = create(activity);
        draft.message.setStatus(2L);
        activity.getMessageRepository().insertMessageAsync(draft, null, null);
        return draft;
    }

    /**
     * Asks the system's file picker for a file to attach; the result goes to the launcher of the
     * fragment, which hands it to attachFromIntent.
     */
    public void pickAttachment(androidx.fragment.app.Fragment fragment, androidx.activity.result.ActivityResultLauncher<android.content.Intent> launcher) {
        if (!fragment.isAdded())
            return;
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        launcher.launch(intent);
    }

    /**
     * Copies the file the picker returned into the attachment store and adds it to the message;
     * a stored message has the attachment stored with it. False when nothing could be attached.
     */
    public boolean attachFromIntent(android.content.Intent data) {
        if (data == null || data.getData() == null)
            return false;
        android.net.Uri uri = data.getData();
        AttachmentEntry entry;
        try {
            entry = "content".equals(uri.getScheme()) ? AttachmentEntry.fromContentUri(uri) : AttachmentEntry.fromUri(uri);
        } catch (IOException e) {
            return false;
        }
        if (entry == null)
            return false;
        attachments.add(entry);
        if (message.sequenceNumber != 0)
            MainActivity.getInstance().getMessageRepository().saveAttachmentRecordAsync(message.sequenceNumber, entry);
        return true;
    }

    /**
     * Takes the attachment with the given row id off the message, in the list and in the store.
     */
    public void recordTransfer(long attachmentId) {
        MainActivity.getInstance().getMessageRepository().removeAttachmentAsync(message.sequenceNumber, attachmentId);
        for (int i = 0; i < attachments.size(); i++) {
            if (attachments.get(i).rowId == attachmentId) {
                attachments.remove(i);
                return;
            }
        }
    }

    /**
     * Adds the attachments of another message (a forward carries them) and stores them with this
     * message.
     */
    public void copyAttachments(MessageWithAttachments from) {
        for (AttachmentEntry entry : from.attachments) {
            attachments.add(entry);
            MainActivity.getInstance().getMessageRepository().saveAttachmentInBackground(this, entry);
        }
    }

    /**
     * The size in bytes of the message as writeTo writes it; -1 when it cannot be written.
     */
    public int computeSize() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out);
        } catch (IOException e) {
            return -1;
        }
        return out.size();
    }

    /**
     * The attachment names, each a link that opens the attachment; null without attachments.
     */
    public android.text.SpannableStringBuilder getAttachmentLinks() {
        if (!hasAttachments())
            return null;
        android.text.SpannableStringBuilder links = new android.text.SpannableStringBuilder();
        for (AttachmentEntry entry : attachments) {
            if (links.length() > 0)
                links.append(", ");
            int start = links.length();
            links.append(entry.fileName);
            links.setSpan(new AttachmentSpan(entry) {
                @Override
                public void onClick(android.view.View view) {
                    entry.openAttachment();
                }
            }, start, links.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return links;
    }

    /**
     * The names of the flags set on the message (flagged, held, high priority, attachments), as
     * text in the given colour; the width and height are those of the line the text goes in.
     */
    public CharSequence getFlagsText(int color, int width, int height) {
        android.text.SpannableStringBuilder text = new android.text.SpannableStringBuilder(flagNames());
        text.setSpan(new android.text.style.ForegroundColorSpan(color), 0, text.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (height > 0)
            text.setSpan(new android.text.style.AbsoluteSizeSpan(height), 0, text.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * The same flag names as HTML in the given colour; empty when no flag is set.
     */
    public String getFlagsHtml(int color, int width, int height) {
        String names = flagNames();
        if (names.isEmpty())
            return names;
        return String.format(java.util.Locale.US, "<font color=\"#%06X\">%s</font>", color & 0xFFFFFF, android.text.Html.escapeHtml(names));
    }

    private String flagNames() {
        List<String> names = new ArrayList<>();
        if (message.isFlagged())
            names.add("FLAGGED");
        if (message.isHeld())
            names.add("HELD");
        if (message.getPriority() != 0)
            names.add("PRIORITY");
        if (hasAttachments())
            names.add("ATTACHMENTS");
        return android.text.TextUtils.join(" ", names);
    }

    /**
     * Puts the message in the outbox so the next session sends it; without a sender it is sent
     * from the callsign. The message is saved at once when {@code save} is set.
     */
    public void send(MainActivity activity, String callsign, boolean save) {
        if ((message.from == null) || message.from.isEmpty())
            message.from = callsign;
        message.setStatus(STATUS_OUTBOX);
        if (save)
            activity.getMessageRepository().sendMessage(this);
    }

    /**
     * The message quoted for a reply: a header line, then each line of the body after "> ".
     */
    public String toText(Context context) {
        StringBuilder text = new StringBuilder("\n\n");
        text.append(context.getString(R.string.message_quote_header, message.from, message.getLocalDateString())).append('\n');
        for (String line : String.valueOf(message.body).split("\n", -1))
            text.append("> ").append(line).append('\n');
        return text.toString();
    }

    public static final Parcelable.Creator<MessageWithAttachments> CREATOR = new Parcelable.Creator<MessageWithAttachments>() {
        @Override
        public MessageWithAttachments createFromParcel(Parcel in) {
            return new MessageWithAttachments(in);
        }

        @Override
        public MessageWithAttachments[] newArray(int size) {
            return new MessageWithAttachments[size];
        }
    };
}
