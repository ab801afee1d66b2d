/*
 * Runs one FBB-style message exchange over a SessionBase, fed one received line at a time through
 * processLine, which dispatches on ConnectionState through login, identification, proposal and
 * transfer states. Queued outgoing messages are proposed in batches of at most five "FC EM" lines
 * closed by an "F>" checksum line, and the remote's "FS" letters decide which ones are framed into
 * SOH/STX/EOT blocks and sent in a single write. Incoming "FC" proposals are each answered with
 * one letter, and after a matching "F>" checksum the accepted messages are read as binary straight
 * from the session. setState reports each state change to the session.
 */
package app.protocol;

import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;

import app.lzh.Decompressor;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.service.SessionBase;
import com.prisavia.service.SessionBase.SessionMode;
import com.prisavia.service.WoADService;
import com.prisavia.woad.ItemEntity;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.Message;
import com.prisavia.woad.MessageWithAttachments;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.prisavia.common.SeverityLevel.SEVERITY_LEVEL_ERROR;
import static com.prisavia.common.SeverityLevel.SEVERITY_LEVEL_FBB_0;
import static com.prisavia.common.SeverityLevel.SEVERITY_LEVEL_FBB_1;
import static com.prisavia.common.SeverityLevel.SEVERITY_LEVEL_INFO;
import static com.prisavia.common.SeverityLevel.SEVERITY_LEVEL_WARNING;

/**
 * This is the line-driven FBB state machine over an SessionBase. processLine takes each
 * received line, and binary message data is read directly from the session while receiving.
 */
public class FbbSession {
    // FBB block markers.
    private static final int FBB_PROTOCOL_SOH = 1;
    /**
     * STX opens a data block whose next byte is the block length, and on receive a length byte of
     * 0 stands for 255; EOT closes the message body and is followed by one checksum byte that
     * brings the byte sum to zero modulo 256.
     */
    private static final int FBB_PROTOCOL_STX = 2;
    private static final int FBB_PROTOCOL_EOT = 4;

    /**
     * Supplies all I/O, traffic logging, session mode, callsigns and the service context used for
     * strings and notifications, so every method here depends on it.
     */
    private final SessionBase session;
    /**
     * Decodes the remote's SID line; its prefix becomes remoteCallsign.
     */
    private final CallsignTag addressParser = new CallsignTag();
    /**
     * Our own SID, configured in the constructor and written out by sendIdentification through
     * encode().
     */
    private final CallsignTag sessionOptions = new CallsignTag();

    // Protocol parsing.
    private static final Pattern forwardPattern = Pattern.compile(
            ";FW: ",
            Pattern.LITERAL);
    private static final Pattern fsPattern = Pattern.compile(
            "FS ",
            Pattern.LITERAL);
    private static final Pattern checksumPattern = Pattern.compile(
            "F> ",
            Pattern.LITERAL);
    private static final Pattern errorPattern = Pattern.compile(
            "*** ",
            Pattern.LITERAL);
    /**
     * Splits To/Cc address lists on semicolons, commas or spaces; "A; B" gives "A", "" and "B",
     * and the empty pieces are dropped later by filterRecipients or fail every match in
     * removeForeignRecipients.
     */
    private static final Pattern separatorPattern = Pattern.compile(
            "[;, ]");
    /**
     * Any trimmed line ending in '>' counts as the remote's prompt, which ends the client's
     * identification phase.
     */
    private static final Pattern promptPattern = Pattern.compile("^.*>$");

    // Protocol data.
    private ConnectionState state;

    // Protocol data.
    private final List pendingProposals;
    /**
     * Queue of messages still to be proposed; sendOutgoingProposals always takes from its head and
     * removes what it takes, whether or not a proposal was made.
     */
    private final List outgoingMessages;
    /**
     * Messages already written to the remote after an FS line; they are reported and forwarded
     * only when the next proposal-phase line shows the remote has moved on.
     */
    private final List acceptedMessages;
    /**
     * One cache per incoming proposal answered Y or A, in proposal order, which is the order in
     * which the remote sends those messages.
     */
    private final List partialMessages;
    /**
     * Encoded byte length of each message frame in the current batch, passed to setBandwidthSteps
     * before the batch is sent.
     */
    private final List messageSizes;
    /**
     * Response letters built up by parseProposal, one per FC line; sent as "FS ..." and cleared
     * once the F> line has been handled.
     */
    private String proposalResponses;
    /**
     * Filled from the remote's SID prefix, or empty if decoding fails; used in the callsign lines
     * only when the session has no target callsign.
     */
    private String remoteCallsign = null;
    /**
     * Challenge text taken from the remote's PQ line; when it is non-null in
     * SESSION_MODE_WINLINK_CLIENT, sendIdentification adds hashed responses.
     */
    private String winlinkAuth = null;
    /**
     * Set when the remote sends FF; the next time we have nothing to propose we answer FQ and
     * finish instead of sending FF.
     */
    private boolean finishRequested = false;
    /**
     * The password prompt is answered only after a callsign prompt has been answered, so a stray
     * "Password :" line cannot trigger it.
     */
    private boolean callsignSent = false;

    // Receive statistics.
    private long proposalChecksum = 0;

    /**
     * Builds the empty lists, starts in UNCONNECTED and takes the session title from the
     * application label: the label resource if set, otherwise the non-localised label, otherwise
     * the built-in default. The session must be non-null, because its service is queried before
     * any check. The caller's message references are copied into our own queue, so removals here
     * leave the caller's list untouched.
     */
    public FbbSession(SessionBase session, List pendingMessages) {
        // Messages to be sent.
        this.pendingProposals = new ArrayList<MessageWithAttachments>(2);
        this.outgoingMessages = new ArrayList<MessageWithAttachments>(2);
        this.acceptedMessages = new ArrayList<MessageWithAttachments>(2);
        this.partialMessages = new ArrayList<PartialFileCache>(2);
        this.messageSizes = new ArrayList<Long>(2);
        proposalResponses = "";

        // Prepare the protocol machine.
        state = ConnectionState.UNCONNECTED;
        String sessionTitle = "WoAD";

        WoADService woadService = session.getService();
        if((woadService != null) &&
                (session.getService().getApplicationInfo() != null)) {
            final ApplicationInfo serviceApplicationInfo =
                    session.getService().getApplicationInfo();
            // A labelRes of zero means no resource id, so the plain label is used; if that is also
            // null the default title stays.
            if(serviceApplicationInfo.labelRes == 0) {
                if(serviceApplicationInfo.nonLocalizedLabel != null) {
                    sessionTitle = serviceApplicationInfo.nonLocalizedLabel.toString();
                }
            } else {
                sessionTitle = session.getService().getString(serviceApplicationInfo.labelRes);
            }
        }
        // The SID advertises this title and the version name, with flags B2, M, F and H all set.
        sessionOptions.setPrefix(sessionTitle);
        sessionOptions.setSuffix(CoordinateUtils.getVersionName(true));
        sessionOptions.setFlagB2(true);
        sessionOptions.setFlagM(true);
        sessionOptions.setFlagF(true);
        sessionOptions.setFlagH(true);
        if(pendingMessages != null) {
            this.outgoingMessages.addAll(pendingMessages);
        }

        // The lines above use the parameter; the field is assigned only now, before the status
        // calls below.
        this.session = session;

        // updateStatus is called directly because setState would skip the report: state already
        // equals UNCONNECTED.
        session.updateStatus(state, session.getService());
        session.reportProgress(false, 0.0f, 0.0f);
    }

    /**
     * Only in the four P2P modes with a known target, drops from the queue every message that has
     * no To or Cc address equal to the target (trimmed, case ignored) or accepted as an extra
     * callsign. For example, with target "b" a message to "A; B" is kept, while a message only to
     * "C" is removed. In other modes, or with no target, the queue is not touched.
     */
    private void removeForeignRecipients() {
        // Removes recipients that are not the P2P target.
        if((session.getSessionMode() == SessionMode.SESSION_MODE_P2P_TELNET_CLIENT)||
                (session.getSessionMode() == SessionMode.SESSION_MODE_P2P_TELNET_SERVER)||
                (session.getSessionMode() == SessionMode.SESSION_MODE_P2P_PACKET_CLIENT)||
                (session.getSessionMode() == SessionMode.SESSION_MODE_P2P_PACKET_SERVER)) {
            final String targetCallsign = session.getTargetCallsign();

            if(targetCallsign != null) {
                final ListIterator iterator = outgoingMessages.listIterator();

                while(iterator.hasNext()) {
                    final List recipients = new ArrayList<String>(1);
                    final MessageWithAttachments messageWithAttachments = (MessageWithAttachments) iterator.next();
                    final String toIterator = messageWithAttachments.message.to;
                    if(toIterator != null) {
                        recipients.addAll(Arrays.asList(separatorPattern.split(toIterator)));
                    }
                    final String ccIterator = messageWithAttachments.message.cc;
                    if(ccIterator != null) {
                        recipients.addAll(Arrays.asList(separatorPattern.split(ccIterator)));
                    }

                    boolean hasMatch = false;
                    for(Object recipient : recipients) {
                        final String address = (String) recipient;
                        if(targetCallsign.equalsIgnoreCase(address.trim()) ||
                                (session.isExtraCallsign(address.trim()))) {
                            hasMatch = true;
                            break;
                        }
                    }
                    if(!hasMatch) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Recognises a remote error line (after trimming, it starts with "*** "), strips every "*** "
     * from it and notifies the user, attaching a set-password action when the text reports a
     * failed secure login. It then moves to AWAITING_FINISHED and returns true, which the callers
     * in processLine pass on as "session over". A null or ordinary line returns false and changes
     * nothing.
     */
    private boolean handleErrorLine(final String line) {
        if((line != null) &&
                (line.trim().startsWith("*** "))) {
            String errorLine = errorPattern.matcher(line).replaceAll(
                    Matcher.quoteReplacement("")).trim();

            PendingIntent pendingIntent = null;
            if(errorLine.contains("Secure login failed")) {
                pendingIntent = WoADService.createPendingIntent( session.getService(),
                        "com.prisavia.woad.WoADActionSetWinlinkPassword",
                        null, false);
            }
            final String message = session.getService().getString(R.string.error_remote_error, errorLine);
            WoADService.notifyUser( session.getService(), SEVERITY_LEVEL_ERROR,
                    message, session.getSessionName(), null, false, "",
                    R.string.error_remote_error, pendingIntent);
            setState(ConnectionState.AWAITING_FINISHED);
            return true;
        }
        return false;
    }

    /**
     * Reads one message frame straight from the session: the SOH byte, a header record, an
     * optional resume check, STX data blocks, then EOT and a checksum byte. Any framing mismatch
     * or IOException returns false, which makes calculateOffsets stop reading later messages.
     * maxCount and countSoFar only feed the overall progress figure.
     */
    private boolean receivePartialMessage(final PartialFileCache partialFileCache, int maxCount, int countSoFar) {
        // Receive one proposed message, resuming from a cached partial copy where possible.
        try {
            // Read SOH.
            if(session.readByte() != FBB_PROTOCOL_SOH) {
                return false;
            }
            WoADService.showNotice(SEVERITY_LEVEL_FBB_0, "Incoming message: FBB_PROTOCOL_SOH", session.getSessionName());

            // Read subject and offset.
            final int count = session.readByte();
            final int length;
            // A header length byte of 0 means 256 bytes; otherwise, say a length of 5, exactly 5
            // bytes are read, and the last one must be a zero byte.
            if(count != 0) {
                length = count;
            } else {
                length = 256;
            }
            byte[] messageRecord = new byte[length];
            if(session.readBytes(messageRecord, 0, length) !=
                    length) {
                return false;
            }
            if(messageRecord[length - 1] != 0) {
                return false;
            }
            WoADService.showNotice(SEVERITY_LEVEL_FBB_0, "Incoming message: Subject and offset", session.getSessionName());

            // Process subject and offset.
            String[] receivedInfo = new String(messageRecord).split("\0");
            if(receivedInfo.length != 2) {
                return false;
            }

            // Determined desired offset.
            int desiredOffset = 0;
            // Unparsable offset digits are treated as offset 0.
            try {
                desiredOffset = Integer.parseInt(receivedInfo[1]);
            } catch(NumberFormatException numberFormatException) {
            }

            // Possible states:
            // 1. cached message == null and desired offset == 0.
            // 2. cached message != null and desired offset == cached message size.
            if(((partialFileCache.getData() == null) && (desiredOffset != 0)) ||
                    ((partialFileCache.getData() != null) && (desiredOffset != partialFileCache.getDataLength()))) {
                WoADService.showNotice(SEVERITY_LEVEL_FBB_0, "Mismatched expected and reported offsets of partial message", session.getSessionName());
                return false;
            }

            // Prepare output buffer.
            int remoteChecksum = 0;
            try(ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                byte[] controlBytes = new byte[255];

                // If continuing a previously downloaded message, validate the resent
                // header and copy the previous bytes to the output stream.
                if(desiredOffset > 0) {
                    // Read out the validation header.
                    int magicNumber = session.readByte();
                    if((magicNumber == FBB_PROTOCOL_STX) && ((session.readByte() & 0xff) == 6)) {
                        session.readBytes( controlBytes, 0, 6);
                        for(int i = 0; i < 6; ++i) {
                            // Mismatch means we don't have the same data
                            // from beginning as the sender.
                            if(partialFileCache.getData()[i] != controlBytes[i]) {
                                break;
                            }
                            remoteChecksum += controlBytes[i];
                        }
                    }

                    if((partialFileCache.getData() != null) && (partialFileCache.getDataLength() > 0)) {
                        byteArrayOutputStream.write(partialFileCache.getData());
                    }
                }

                // Process incoming bytes.
                while(true) {
                    int remaining;
                    int readSoFar;
                    int byteData = session.readByte();
                    if(byteData == FBB_PROTOCOL_STX) {
                        WoADService.showNotice(SEVERITY_LEVEL_FBB_0, "Incoming message: FBB_PROTOCOL_STX", session.getSessionName());

                        // Determine how many bytes are coming in this block.
                        remaining = (session.readByte() & 0xff);
                        if(remaining == 0) {
                            remaining = 255;
                        }
                        readSoFar = 0;
                        WoADService.showNotice(SEVERITY_LEVEL_FBB_0, "Incoming message: size = " + remaining, session.getSessionName());

                        // Read out a number of bytes.
                        while(readSoFar != remaining) {
                            readSoFar += session.readBytes( controlBytes, readSoFar, remaining - readSoFar);
                            WoADService.showNotice(SEVERITY_LEVEL_FBB_0, "Incoming message: read = " + readSoFar, session.getSessionName());
                        }
                        byteArrayOutputStream.write(controlBytes, 0, readSoFar);
                        // Per-message progress uses the bytes held so far, including resumed ones,
                        // against getSize(); the overall figure adds the sizes of earlier
                        // messages. For example, 500 of 1000 bytes with countSoFar 2000 and
                        // maxCount 4000 gives 50% and 62.5%.
                        session.reportProgress( false,
                                (((float) byteArrayOutputStream.size() * 100.0f) / ((float) partialFileCache.getSize())),
                                ((float)(byteArrayOutputStream.size() + countSoFar) * 100.0f) / ((float) maxCount));

                        // Perform sanity check.
                        for(int i = 0; i < readSoFar; ++i) {
                            remoteChecksum += controlBytes[i];
                        }
                        continue;
                    }

                    if(byteData == FBB_PROTOCOL_EOT) {
                        WoADService.showNotice(SEVERITY_LEVEL_FBB_0, "Incoming message: FBB_PROTOCOL_EOT", session.getSessionName());

                        // Perform final sanity check.
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        // The sender's checksum byte is the negated byte sum, so adding it must
                        // give zero in the low byte: a sum of 0x1F3 needs 0x0D, because 0x1F3 +
                        // 0x0D = 0x200.
                        if(((remoteChecksum + session.readByte()) &
                                0xff) == 0) {
                            // Try to decompress the incoming bytes.
                            if(new Decompressor().k(
                                    new ByteArrayInputStream(
                                            byteArrayOutputStream.toByteArray()), outStream)) {
                                ContextWrapper contextWrapper = session.getService();
                                if(contextWrapper == null) {
                                    contextWrapper = MainActivity.getInstance();
                                }
                                Message.processIncoming(new ByteArrayInputStream(
                                        outStream.toByteArray()), contextWrapper,
                                        session.getCallsign(), session.getChannelState());
                            } else {
                                // When the call returns false, the output is still parsed so the
                                // user can be warned about a named message with an open action; if
                                // even parsing fails, only an error notice is shown.
                                MessageWithAttachments messageWithAttachments = Message.parseStream( new ByteArrayInputStream(
                                        outStream.toByteArray()), session.getService());
                                if(messageWithAttachments != null) {
                                    final String message = session.getService().getString(
                                            R.string.error_receive_decompress,
                                            messageWithAttachments.message.messageId);
                                    final PendingIntent pendingIntent =
                                            WoADService.createPendingIntent( session.getService(),
                                                    "com.prisavia.woad.WoADActionOpenMessage",
                                                    messageWithAttachments.message.messageId,
                                                    false);
                                    WoADService.notifyUser( session.getService(),
                                            SEVERITY_LEVEL_WARNING, message,
                                            session.getSessionName(), null, false,
                                            messageWithAttachments.message.messageId,
                                            R.string.notification_core_message_received, pendingIntent);
                                } else {
                                    final String message = session.getService().getString(R.string.error_receive_decompress_and_parse);
                                    WoADService.showNotice( SEVERITY_LEVEL_ERROR,
                                            message, session.getSessionName());
                                }
                            }
                        } else {
                            // After a checksum failure the same call and parse run only so the
                            // warning can name the message; on this path nothing is passed to
                            // processIncoming.
                            new Decompressor().k(
                                    new ByteArrayInputStream(
                                            byteArrayOutputStream.toByteArray()), outStream);
                            MessageWithAttachments messageWithAttachments = Message.parseStream( new ByteArrayInputStream(
                                    outStream.toByteArray()), session.getService());
                            if(messageWithAttachments != null) {
                                final String message = session.getService().getString(
                                        R.string.error_receive_checksum,
                                        messageWithAttachments.message.messageId);
                                final PendingIntent pendingIntent =
                                        WoADService.createPendingIntent( session.getService(),
                                                "com.prisavia.woad.WoADActionOpenMessage",
                                                messageWithAttachments.message.messageId,
                                                false);
                                WoADService.notifyUser( session.getService(),
                                        SEVERITY_LEVEL_WARNING, message,
                                        session.getSessionName(), null, false,
                                        messageWithAttachments.message.messageId,
                                        R.string.notification_core_message_received, pendingIntent);
                            } else {
                                final String message = session.getService().getString(R.string.error_receive_checksum_and_parse);
                                WoADService.postSessionNotification( session.getService(),
                                        SEVERITY_LEVEL_ERROR, message,
                                        session.getSessionName(), R.string.error_receive_checksum_and_parse);
                            }
                        }

                        // Remove the previously partially received message if one exists.
                        if (partialFileCache.getData() != null) {
                            if (partialFileCache.getFileName() != null) {
                                session.getService().deleteFile("PARTIAL_" + partialFileCache.getFileName());
                            }
                        }

                        return true;
                    }

                    WoADService.showNotice(SEVERITY_LEVEL_FBB_0, "Invalid incoming message format", session.getSessionName());
                    return false;
                }
            }
        } catch(IOException eventIOException) {
            return false;
        }
    }

    /**
     * Answers one incoming proposal line with one letter appended to proposalResponses. An FC line
     * needs exactly six space-separated fields, such as "FC EM ID 1500 800 0", where fields 3 and
     * 4 are the message and content sizes. It answers N when the id passes
     * SessionBase.isValidAddress, H in MESSAGE_TX_ONLY mode, A plus the cached length when restore
     * finds cached bytes, Y otherwise, and R for bad numbers, wrong field counts and other types.
     * Every line is folded into proposalChecksum, whatever the answer.
     */
    private void parseProposal(final String line) {
        String[] fields = line.split(" ");
        // split(" ") leaves empty fields for doubled spaces, which count toward the six; only a
        // line made of spaces splits into no fields.
        if(fields.length > 0) {
            switch(fields[0].trim().toUpperCase(Locale.ENGLISH)) {
                case "FC":
                    if(fields.length == 6) {
                        final String messageId = fields[2].trim();

                        if(SessionBase.isValidAddress(messageId)) {
                            proposalResponses += "N";
                        } else {
                            if(session.getChannelState().messageMode == SessionConfig.MessageMode.MESSAGE_TX_ONLY) {
                                proposalResponses += "H";
                            } else {
                                try {
                                    final String messageType = fields[1].trim();
                                    final int messageSize = Integer.parseInt(fields[3].trim());
                                    final int contentSize = Integer.parseInt(fields[4].trim());
                                    final PartialFileCache partialFileCache = new PartialFileCache( messageType,
                                            messageId, messageSize, contentSize);
                                    if((partialFileCache.restore(session)) &&
                                            (partialFileCache.getDataLength() > 0)) {
                                        proposalResponses += "A";
                                        proposalResponses += partialFileCache.getDataLength();
                                    } else {
                                        proposalResponses += "Y";
                                    }
                                    // Only Y and A answers reach this line, so the list order
                                    // matches the messages the remote will actually send.
                                    partialMessages.add(partialFileCache);
                                } catch(NumberFormatException numberFormatException) {
                                    proposalResponses += "R";
                                }
                            }
                        }
                    } else {
                        proposalResponses += "R";
                    }
                    break;
                case "FB":
                    // Binary files not supported.
                    proposalResponses += "R";
                    break;
                case "FA":
                    // Binary files not supported.
                    proposalResponses += "R";
                    break;
                default:
                    // Unsupported type. Reject these.
                    proposalResponses += "R";
                    break;
            }
        } else {
            proposalResponses += "R";
        }

        // Calculate the checksum.
        proposalChecksum = Checksums.checksum(line, proposalChecksum);
    }

    /**
     * Reads, rather than computes, the accepted incoming messages in proposal order. The summed
     * sizes set the overall progress scale, and each finished message adds its size to the running
     * count: with sizes 1000 and 3000 the total is 4000 and the second message starts at 1000. The
     * first failed read stops the loop, so later messages are not read.
     */
    private void calculateOffsets() {
        // Receive the accepted messages in proposal order.
        int total = 0;
        int count = 0;
        for(Object c : partialMessages) {
            total += ((PartialFileCache) c).getSize();
        }
        for(Object object: partialMessages) {
            if(!receivePartialMessage((PartialFileCache) object, total, count)) {
                break;
            }
            count += ((PartialFileCache) object).getSize();
        }
    }

    /**
     * Proposes up to five queued messages, one "FC EM id size contentLength 0" line each, with a
     * running checksum, then sends "F>" with that checksum and waits in
     * AWAITING_OUTGOING_MESSAGES. If none could be proposed it sends FF, or FQ once the remote has
     * already sent FF. It returns true only in the FQ case, meaning the session is over.
     */
    private boolean sendOutgoingProposals() {
        setState(ConnectionState.AWAITING_INCOMING_MESSAGES_PROPOSAL);

        // Send outgoing messages (if any) and flush the output buffer.
        long localProposalChecksum = 0;
        boolean isFinished = true;
        final int max = Math.min(5, outgoingMessages.size());
        // pendingProposals is replaced only when the queue has something, so the FS letters that
        // follow line up by position with this batch.
        if(max > 0) {
            pendingProposals.clear();
        }
        for(int i = 0; i < max; ++i) {
            // Always the head, because the removal at the end of the loop shifts the queue.
            final MessageWithAttachments messageWithAttachments = (MessageWithAttachments) outgoingMessages.get(0);

            // The boolean passed tells prepareOutgoing whether this is a P2P session.
            if(messageWithAttachments.prepareOutgoing( (session.getSessionMode() == SessionMode.SESSION_MODE_P2P_TELNET_CLIENT)||
                            (session.getSessionMode() == SessionMode.SESSION_MODE_P2P_TELNET_SERVER)||
                            (session.getSessionMode() == SessionMode.SESSION_MODE_P2P_PACKET_CLIENT)||
                            (session.getSessionMode() == SessionMode.SESSION_MODE_P2P_PACKET_SERVER),
                    session.getCallsignWithSsid(), session.getService())) {
                pendingProposals.add(messageWithAttachments);
                String proposalLine = String.format(Locale.US,
                        "FC EM %1$s %2$d %3$d 0\r",
                        messageWithAttachments.message.messageId,
                        messageWithAttachments.message.getSizeBytes(),
                        messageWithAttachments.message.getContentLength());

                session.appendLine(proposalLine, false);
                localProposalChecksum = Checksums.checksum(proposalLine, localProposalChecksum);

                isFinished = false;
            } else {
                WoADService.showNotice(SEVERITY_LEVEL_FBB_0, "Message " + messageWithAttachments.message.messageId + " failed to create outgoing proposal", session.getSessionName());
            }
            // A message whose proposal could not be prepared is still removed, so it is not
            // retried in this session.
            outgoingMessages.remove(messageWithAttachments);
        }

        // Send the checksum and request outgoing messages.
        if(isFinished) {
            if(finishRequested) {
                session.sendLine("FQ\r", false);
                setState(ConnectionState.AWAITING_FINISHED);
                return true;
            }
            session.sendLine("FF\r", false);
            setState(ConnectionState.AWAITING_INCOMING_MESSAGES_PROPOSAL);
            return false;
        }

        // Send the checksum.
        session.appendLine(String.format("F> %1$s\r",
                Checksums.toHexByte(localProposalChecksum)),false);
        session.flushOutgoingBuffer();
        setState(ConnectionState.AWAITING_OUTGOING_MESSAGES);
        return false;
    }

    /**
     * Handles an R answer, and only in P2P modes: after dropping the target, the extra callsigns
     * and empty entries, a message with no recipients left is removed, and otherwise it is
     * re-addressed to the remaining recipients and forwarded for other delivery. In other modes a
     * rejected message is left as it is.
     */
    private void rejectMessage(final MessageWithAttachments messageWithAttachments) {
        if(((session.getSessionMode() == SessionMode.SESSION_MODE_P2P_TELNET_CLIENT)||
                (session.getSessionMode() == SessionMode.SESSION_MODE_P2P_TELNET_SERVER)||
                (session.getSessionMode() == SessionMode.SESSION_MODE_P2P_PACKET_CLIENT)||
                (session.getSessionMode() == SessionMode.SESSION_MODE_P2P_PACKET_SERVER))) {
            List toList = new ArrayList<String>(Arrays.asList(separatorPattern.split(messageWithAttachments.message.to)));
            List ccList = new ArrayList<String>(Arrays.asList((messageWithAttachments.message.cc == null) ?
                    new String[0] : separatorPattern.split(messageWithAttachments.message.cc)));

            filterRecipients(toList, ccList);

            if(toList.isEmpty()) {
                SessionBase.removeMessage(messageWithAttachments);
            } else {
                messageWithAttachments.message.to = String.join("; ", toList);
                if(!ccList.isEmpty()) {
                    messageWithAttachments.message.cc = String.join("; ", ccList);
                } else {
                    messageWithAttachments.message.cc = "";
                }
                SessionBase.forwardMessage(messageWithAttachments);
            }
        }
    }

    /**
     * Records the outcome of one sent or declined message. In P2P modes any recipients left over
     * get a copy submitted for later delivery, and the original is re-addressed to the target
     * alone: To "A; B; T" with target T yields a copy to "A; B" and an original to "T". Every
     * message is then given status 0, its content is dropped after its length is stored, and it is
     * forwarded.
     */
    private void reportReceived(final MessageWithAttachments messageWithAttachments,
                                boolean accepted) {
        if(((session.getSessionMode() == SessionMode.SESSION_MODE_P2P_TELNET_CLIENT)||
                (session.getSessionMode() == SessionMode.SESSION_MODE_P2P_TELNET_SERVER)||
                (session.getSessionMode() == SessionMode.SESSION_MODE_P2P_PACKET_CLIENT)||
                (session.getSessionMode() == SessionMode.SESSION_MODE_P2P_PACKET_SERVER))) {
            List toList = new ArrayList<String>(Arrays.asList(separatorPattern.split(messageWithAttachments.message.to)));
            List ccList = new ArrayList<String>(Arrays.asList((messageWithAttachments.message.cc == null) ?
                    new String[0] : separatorPattern.split(messageWithAttachments.message.cc)));

            filterRecipients(toList, ccList);

            if(!toList.isEmpty()) {
                final MessageWithAttachments duplicateMessage = new MessageWithAttachments(messageWithAttachments);
                duplicateMessage.message.to = String.join("; ", toList);
                if(!ccList.isEmpty()) {
                    duplicateMessage.message.cc = String.join("; ", ccList);
                } else {
                    duplicateMessage.message.cc = "";
                }
                SessionBase.submitMessage(duplicateMessage);
            }

            messageWithAttachments.message.to = session.getTargetCallsign();
            messageWithAttachments.message.cc = "";
            final String message;
            final int notificationId;
            if(accepted) {
                message = session.getService().getString( R.string.error_send_success,
                        messageWithAttachments.message.messageId, messageWithAttachments.message.to);
                notificationId = R.string.error_send_success;
            } else {
                message = session.getService().getString( R.string.error_send_rejected,
                        messageWithAttachments.message.messageId, messageWithAttachments.message.to);
                notificationId = R.string.error_send_rejected;
            }
            WoADService.postSessionNotification(session.getService(),
                    SEVERITY_LEVEL_INFO, message, session.getSessionName(),
                    notificationId);
        } else {
            final String message;
            final int notificationId;
            if(accepted) {
                message = session.getService().getString(R.string.error_send_mailbox_success, messageWithAttachments.message.messageId);
                notificationId = R.string.error_send_mailbox_success;
            } else {
                message = session.getService().getString(R.string.error_send_mailbox_rejected, messageWithAttachments.message.messageId);
                notificationId = R.string.error_send_mailbox_rejected;
            }
            WoADService.postSessionNotification(session.getService(),
                    SEVERITY_LEVEL_INFO, message, session.getSessionName(),
                    notificationId);
        }
        // Mark the outgoing message as transmitted.
        messageWithAttachments.message.setStatus(0L);
        // The length is saved before the content is cleared, so the size stays known afterwards.
        if(messageWithAttachments.message.content != null) {
            messageWithAttachments.message.length = messageWithAttachments.message.content.length;
            messageWithAttachments.message.content = null;
        }

        SessionBase.forwardMessage(messageWithAttachments);
    }

    /**
     * Trims entries and removes, in place, empty ones, the target and the extra callsigns from
     * both lists. If To ends up empty while Cc does not, Cc moves into To: To ["T"] and Cc ["X", "
     * "] with target T become To ["X"] and Cc [].
     */
    private void filterRecipients(List toList,
                                  List ccList) {
        // Remove empty, target and extra recipients.
        final ListIterator toIterator = toList.listIterator();
        final ListIterator ccIterator = ccList.listIterator();
        while(toIterator.hasNext()) {
            String address = ((String) toIterator.next()).trim();
            if((address.isEmpty()) ||
                    (address.equalsIgnoreCase(session.getTargetCallsign()))) {
                toIterator.remove();
            } else {
                // Remove extras.
                if(session.isExtraCallsign(address)) {
                    toIterator.remove();
                }
            }
        }
        while(ccIterator.hasNext()) {
            String address = ((String) ccIterator.next()).trim();
            if((address.isEmpty()) ||
                    (address.equalsIgnoreCase(session.getTargetCallsign()))) {
                ccIterator.remove();
            } else {
                // Remove extras.
                if(session.isExtraCallsign(address)) {
                    ccIterator.remove();
                }
            }
        }
        // Try to avoid "no recipients" if possible.
        if(toList.isEmpty() && (!ccList.isEmpty())) {
            toList.addAll(ccList);
            ccList.clear();
        }
    }

    /**
     * Buffers our identification lines in a fixed order, then flushes once: an FW line with our
     * callsign and each configured item address, then our SID, then in SESSION_MODE_WINLINK_CLIENT
     * a PR line, then a callsign line that depends on the mode. An item address carries "|hash"
     * only in that mode, when a challenge is known and the item has a password.
     */
    private void sendIdentification() {
        // Send the forwarding line.
        List itemEntityList = WoADService.getSettings().getItemsSync();
        if((itemEntityList != null) &&
                (!itemEntityList.isEmpty())) {
            final StringBuilder builder = new StringBuilder(16);
            builder.append(session.getCallsignWithSsid());

            for(ItemEntity itemEntity : (List<ItemEntity>) itemEntityList) {
                builder.append(" ");
                builder.append(itemEntity.address);
                if((session.getSessionMode() == SessionMode.SESSION_MODE_WINLINK_CLIENT) &&
                        (winlinkAuth != null)) {
                    // Items with a null or empty password are listed without a hash.
                    if ((itemEntity.password != null) &&
                            (!itemEntity.password.isEmpty())) {
                        builder.append("|");
                        builder.append(Checksums.formatHash(
                                winlinkAuth, itemEntity.password));
                    }
                }
            }
            builder.append("\r");

            session.appendLine(ProtocolLines.formatFwLine(builder.toString()),
                    false);
        } else {
            session.appendLine(ProtocolLines.formatFwLine(session.getCallsignWithSsid()),
                    false);
        }
        session.appendLine(sessionOptions.encode(), false);

        // Send winlink authentication.
        if(session.getSessionMode() == SessionMode.SESSION_MODE_WINLINK_CLIENT) {
            if(winlinkAuth != null) {
                // Without remote info no PR line is sent; an error notice is shown and
                // identification continues.
                final String winlinkChallenge = session.getRemoteInfo();
                if(winlinkChallenge != null) {
                    final String response =
                            Checksums.formatHash(winlinkAuth, winlinkChallenge);
                    session.appendLine(ProtocolLines.formatPrLine(response),
                            false);
                } else {
                    String errorMessage = session.getService().getString(R.string.error_peer_authentication_missing);
                    WoADService.showNotice(SEVERITY_LEVEL_ERROR, errorMessage, session.getSessionName());
                }
            }
        }

        // Clients and packet servers send the target callsign line.
        if((session.getSessionMode() == SessionMode.SESSION_MODE_P2P_TELNET_CLIENT)||
                (session.getSessionMode() == SessionMode.SESSION_MODE_P2P_PACKET_CLIENT)||
                (session.getSessionMode() == SessionMode.SESSION_MODE_WINLINK_CLIENT)) {
            final String sessionOptionsLine;
            if(session.getTargetCallsign() != null) {
                sessionOptionsLine = String.format("; %1$s DE %2$s (%3$s)\r",
                        session.getTargetCallsign(),
                        session.getCallsignWithSsid(),
                        session.getTitle());
            } else {
                sessionOptionsLine = String.format("; %1$s DE %2$s (%3$s)\r",
                        remoteCallsign,
                        session.getCallsignWithSsid(),
                        session.getTitle());
            }
            session.appendLine(sessionOptionsLine, false);
        } else if(session.getSessionMode() == SessionMode.SESSION_MODE_P2P_PACKET_SERVER) {
            final String callsignLine;
            if(session.getTargetCallsign() != null) {
                callsignLine = String.format("%1$s DE %2$s >\r",
                        session.getTargetCallsign(),
                        session.getCallsignWithSsid());
            } else {
                callsignLine = String.format("%1$s DE %2$s >\r",
                        remoteCallsign,
                        session.getCallsignWithSsid());
            }
            session.appendLine(callsignLine, false);
        }

        session.flushOutgoingBuffer();
    }

    /**
     * Walks the FS letters: letter i answers pendingProposals[i], and extra letters are ignored. Y
     * or + frames the whole message, while A, ! or L followed by digits frames it from that
     * offset; N or - reports it declined, R rejects it, and other letters only log. For example,
     * "YA120N" sends message 0 in full and message 1 from byte 120, and reports message 2. All
     * frames collect in one buffer and go out in one sendBytes call.
     */
    private void handleProposalResponses(final String line) throws IOException {
        try(ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            // Process the proposal responses, building the series of records to
            // write. Do not write the data at this time.
            int length = line.length();
            int blockIndex = 0;
            int responseIndex = 0;

            messageSizes.clear();
            while(responseIndex < length) {
                String response = line.substring(responseIndex, responseIndex + 1).
                        toUpperCase(Locale.ENGLISH);
                if(pendingProposals.size() > blockIndex) {
                    final MessageWithAttachments messageWithAttachments = (MessageWithAttachments) pendingProposals.get(blockIndex);

                    session.resetProgress();
                    if(response.equalsIgnoreCase("Y") ||
                            response.equalsIgnoreCase("+")) {
                        writeMessageBlock(byteArrayOutputStream, messageWithAttachments, 0);
                        acceptedMessages.add(messageWithAttachments);
                    } else if(response.startsWith("A") ||
                            response.startsWith("!") ||
                            response.startsWith("L")) {
                        // Determine the offset.
                        int k = responseIndex + 1;
                        while((k < length) &&
                                (Character.isDigit(line.charAt(k)))) {
                            ++k;
                        }
                        int offset = -1;
                        try {
                            offset = Integer.parseInt(
                                    line.substring(responseIndex + 1, k));
                        } catch(NumberFormatException numberFormatException) {
                            offset = -1;
                        }
                        // Skip the offset digits.
                        responseIndex = k - 1;

                        if(offset >= 0) {
                            // The offset must lie inside the content: with 900 bytes of content,
                            // A900 sends nothing, and the message is not added to
                            // acceptedMessages.
                            if(offset < messageWithAttachments.message.content.length) {
                                writeMessageBlock(byteArrayOutputStream, messageWithAttachments, offset);
                                acceptedMessages.add(messageWithAttachments);
                                WoADService.showNotice(SEVERITY_LEVEL_FBB_0, "Message " + messageWithAttachments.message.messageId + " accepted with offset of " + offset, session.getSessionName());
                            } else {
                                WoADService.showNotice(SEVERITY_LEVEL_FBB_0, "Message " + messageWithAttachments.message.messageId + " accepted with invalid offset of " + offset + " for message of length " + messageWithAttachments.message.content.length, session.getSessionName());
                            }
                        }
                    } else if(response.equalsIgnoreCase("N") ||
                            response.equalsIgnoreCase("-")) {
                        reportReceived(messageWithAttachments, false);
                    } else if(response.equalsIgnoreCase("R")) {
                        rejectMessage(messageWithAttachments);
                        WoADService.showNotice(SEVERITY_LEVEL_FBB_1, "Message " + messageWithAttachments.message.messageId + " rejected", session.getSessionName());
                    } else if(response.equalsIgnoreCase("H")) {
                        WoADService.showNotice(SEVERITY_LEVEL_FBB_1, "Message " + messageWithAttachments.message.messageId + " held", session.getSessionName());
                    } else if(response.equalsIgnoreCase("L") ||
                            response.equalsIgnoreCase("=")) {
                        WoADService.showNotice(SEVERITY_LEVEL_FBB_1, "Message " + messageWithAttachments.message.messageId + " already being received", session.getSessionName());
                    } else if(response.equalsIgnoreCase("E")) {
                        WoADService.showNotice(SEVERITY_LEVEL_FBB_1, "Message " + messageWithAttachments.message.messageId + " error", session.getSessionName());
                    }
                }
                ++responseIndex;
                ++blockIndex;
            }

            // Flush the buffers out to the connection if we have something
            // to send.
            if(byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.flush();
                session.setBandwidthSteps(messageSizes);
                session.sendBytes(byteArrayOutputStream.toByteArray());
            }
        }
    }

    /**
     * Appends one message frame: SOH, a length byte, the subject (at most 80 characters), a zero
     * byte, the offset in decimal and a zero byte. When resuming, a 6-byte STX block repeats the
     * start of the content; then come STX blocks from the offset, and finally EOT and a checksum
     * byte. The frame's total size is appended to messageSizes. For subject "Hi" at offset 0 the
     * length byte is 1 + 2 + 2 = 5.
     */
    private void writeMessageBlock(ByteArrayOutputStream byteArrayOutputStream, MessageWithAttachments messageWithAttachments, int offset) throws IOException {
        final long messageStart = byteArrayOutputStream.size();

        // Write the subject, offset, and a byte count for the next
        // record.
        byteArrayOutputStream.write(FBB_PROTOCOL_SOH);
        final String headerOffset = Integer.toString(offset);
        String headerSubject = messageWithAttachments.message.subject;
        if(headerSubject.length() >= 80) {
            headerSubject = headerSubject.substring(0, 80);
        }
        final byte[] subjectBytes = headerSubject.getBytes();
        // The count uses encoded subject bytes, which may outnumber characters in the default
        // charset, and only its low 8 bits are sent.
        byteArrayOutputStream.write((byte) ((headerOffset.length() + subjectBytes.length + 2) & 0xff));
        byteArrayOutputStream.write(subjectBytes);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(headerOffset.getBytes());
        byteArrayOutputStream.write(0);

        // Write the pairs of STX and the byte count, followed by the
        // checksum at the end.
        int count;
        int checksum = 0;

        // The repeated 6 bytes are added to the checksum, matching the receiver, which sums the
        // resent header bytes before the data that follows.
        if(offset > 0) {
            byteArrayOutputStream.write(FBB_PROTOCOL_STX);
            byteArrayOutputStream.write(6);
            byteArrayOutputStream.write(messageWithAttachments.message.content, 0, 6);
            for(int i = 0; i < 6; ++i) {
                checksum += messageWithAttachments.message.content[i];
            }
        } else {
            offset = 0;
        }

        count = messageWithAttachments.message.content.length;

        // Data blocks carry at most 250 bytes: 600 bytes from offset 0 go out as blocks of 250,
        // 250 and 100.
        while(offset < count) {
            byteArrayOutputStream.write(FBB_PROTOCOL_STX);
            int contentSize = count - offset;
            if(contentSize >= 250) {
                contentSize = 250;
            }
            byteArrayOutputStream.write((byte) (contentSize & 0xff));
            byteArrayOutputStream.write(messageWithAttachments.message.content,
                    offset, contentSize);
            for(int i = 0; i < contentSize; ++i) {
                checksum += messageWithAttachments.message.content[offset + i];
            }
            offset += contentSize;
        }
        byteArrayOutputStream.write(FBB_PROTOCOL_EOT);
        // (1 + ~sum) & 0xff is the negated sum modulo 256, so the receiver's total comes to zero:
        // a sum of 0x1F3 gives 0x0D.
        byteArrayOutputStream.write((byte) ((1 + (~checksum)) & 0xff));

        // Log the size.
        messageSizes.add(byteArrayOutputStream.size() - messageStart);
    }

    public ConnectionState getState() {
        return state;
    }

    /**
     * Entry point for each received line. It returns true when the session should end:
     * AWAITING_FINISHED was reached, or the exchange closed. isRecursive marks an internal
     * re-dispatch after a state change, so a line is logged only once. line may be null; CONNECTED
     * and AWAITING_OUTGOING_MESSAGES_PROPOSAL act without it.
     */
    public boolean processLine(String line, boolean isRecursive) {
        if((session != null) &&
                (line != null) &&
                (!isRecursive)) {
            // The passcode reply is logged masked, never in clear.
            if(state == ConnectionState.AWAITING_PASSCODE_RESPONSE) {
                session.logTraffic( CoordinateUtils.maskedPlaceholder(line),
                        SessionBase.TrafficDirection.TRAFFIC_DIRECTION_INCOMING);
            } else {
                session.logTraffic( line,
                        SessionBase.TrafficDirection.TRAFFIC_DIRECTION_INCOMING);
            }
        }

        if(session != null) {
            WoADService.showNotice(SEVERITY_LEVEL_FBB_0, "handleState: mState=" + state.name(), session.getSessionName());
        }
        if(session == null) {
            return false;
        }

        switch(state) {
            // A telnet server prompts for a callsign, and a packet server identifies at once.
            // Clients re-dispatch the same line in AWAITING_INITIAL_INFORMATION so that their
            // first line is not lost; the re-dispatch result is ignored and false is returned.
            case CONNECTED:
                if(session.getSessionMode() == SessionMode.SESSION_MODE_P2P_TELNET_SERVER) {
                    setState(ConnectionState.AWAITING_CALLSIGN_RESPONSE);
                    session.sendLine("Callsign :\r", false);
                } else if(session.getSessionMode() == SessionMode.SESSION_MODE_P2P_PACKET_SERVER) {
                    setState(ConnectionState.AWAITING_INITIAL_INFORMATION);
                    sendIdentification();
                } else {
                    setState(ConnectionState.AWAITING_INITIAL_INFORMATION);
                    processLine(line, true);
                }
                return false;
            case AWAITING_CALLSIGN_RESPONSE: {
                String callsign = "";
                if(line != null) {
                    callsign = line.trim().toUpperCase(Locale.ENGLISH);
                }

                // For a valid callsign the password prompt is sent in any case, but if the session
                // cannot send, the state becomes AWAITING_FINISHED and true is returned.
                if(CoordinateUtils.isValidCallsign(callsign, true)) {
                    session.parseCallsigns(callsign);
                    boolean isFinished = false;
                    if(!session.canSend()) {
                        setState(ConnectionState.AWAITING_FINISHED);
                        isFinished = true;
                    } else {
                        setState(ConnectionState.AWAITING_PASSCODE_RESPONSE);
                    }
                    session.sendLine("Password :\r", false);
                    return isFinished;
                }

                String message = session.getService().getString( R.string.error_client_sent_invalid_callsign, callsign);
                WoADService.postSessionNotification( session.getService(),
                        SEVERITY_LEVEL_WARNING, message,
                        session.getSessionName(),
                        R.string.error_client_sent_invalid_callsign);
                setState(ConnectionState.AWAITING_FINISHED);
                return true;
            }
            case AWAITING_PASSCODE_RESPONSE: {
                // On an accepted passcode the server identifies and then sends "target DE own >",
                // the prompt a client waits for before it proposes.
                if((line != null) &&
                        (session.isLineAccepted(line.trim()))) {
                    setState(ConnectionState.AWAITING_INITIAL_INFORMATION);
                    sendIdentification();
                    session.appendLine(String.format("%1$s DE %2$s >\r",
                                    session.getTargetCallsign(),
                                    session.getCallsign()),
                            false);
                    session.flushOutgoingBuffer();
                    return false;
                }

                String message = session.getService().getString(R.string.error_authentication_failed, session.getTargetCallsign());
                WoADService.postSessionNotification( session.getService(),
                        SEVERITY_LEVEL_WARNING, message,
                        session.getSessionName(),
                        R.string.error_authentication_failed);
                setState(ConnectionState.AWAITING_FINISHED);
                return true;
            }
            // Client-side handshake. The order of tests matters, because a line is handled by the
            // first test it matches: callsign prompt, password prompt (only after our callsign),
            // FW callsign list, remote SID, PQ challenge, and finally the end-of-handshake check.
            case AWAITING_INITIAL_INFORMATION:
                if(line != null) {
                    if(line.trim().startsWith("Callsign :")) {
                        final String callsignResponse = session.getFullCallsign() + "\r";
                        session.sendLine(callsignResponse, false);
                        callsignSent = true;
                        return false;
                    }
                    if((callsignSent) && (line.trim().startsWith("Password :"))) {
                        // getPeerId supplies the password; when it is null nothing is sent and the
                        // client keeps waiting.
                        final String password = session.getPeerId();
                        if(password != null) {
                            final String response = password + "\r";
                            session.sendLine(response,
                                    session.isAutoStart());
                        }
                        return false;
                    }
                    if(ProtocolLines.isFwLine(line)) {
                        // Try to parse out all the callsigns.
                        String callsignLine = forwardPattern.matcher(line).replaceAll(
                                Matcher.quoteReplacement("")).trim();
                        session.parseCallsigns(callsignLine);
                        return false;
                    }

                    // SID line from the remote.
                    if(CallsignTag.getTagPattern().matcher(line).matches()) {
                        if(addressParser.decode(line)) {
                            remoteCallsign = addressParser.getPrefix();
                        } else {
                            remoteCallsign = "";
                        }
                        return false;
                    }

                    // Winlink challenge line.
                    if(ProtocolLines.isPqLine(line)) {
                        winlinkAuth = ProtocolLines.stripPqPrefix(line);
                        // Remote requested Winlink authentication.
                        session.setSessionMode(SessionMode.SESSION_MODE_WINLINK_CLIENT);
                        return false;
                    }

                    // Determine the next state.
                    if(((session.getSessionMode() == SessionMode.SESSION_MODE_P2P_TELNET_CLIENT)||
                            (session.getSessionMode() == SessionMode.SESSION_MODE_P2P_PACKET_CLIENT)||
                            (session.getSessionMode() == SessionMode.SESSION_MODE_WINLINK_CLIENT)) &&
                            (promptPattern.matcher(line.trim()).matches())) {
                        sendIdentification();

                        // Remove any invalid recipients.
                        removeForeignRecipients();

                        setState(ConnectionState.AWAITING_OUTGOING_MESSAGES_PROPOSAL);
                        processLine(line, true);
                        return false;
                    } else if(((session.getSessionMode() == SessionMode.SESSION_MODE_P2P_TELNET_SERVER)||
                            (session.getSessionMode() == SessionMode.SESSION_MODE_P2P_PACKET_SERVER)) &&
                            ((line.trim().startsWith("FF")) || (line.trim().startsWith("FC ")))) {
                        setState(ConnectionState.AWAITING_INCOMING_MESSAGES_PROPOSAL);

                        removeForeignRecipients();

                        processLine(line, true);
                        return false;
                    }
                }
                return false;
            // Any line that is not an error, including the re-dispatched prompt, triggers our
            // batch of proposals.
            case AWAITING_OUTGOING_MESSAGES_PROPOSAL:
                if(handleErrorLine(line)) {
                    return true;
                }
                return sendOutgoingProposals();
            case AWAITING_OUTGOING_MESSAGES:
                if(handleErrorLine(line)) {
                    return true;
                }

                // Only an FS line moves on; if sending the frames throws, the state stays put and
                // the same FS line type is awaited again.
                if((line != null) &&
                        (line.trim().startsWith("FS "))) {
                    // Parse the proposal response.
                    line = fsPattern.matcher(line).replaceAll(
                            Matcher.quoteReplacement("")).trim();
                    try {
                        handleProposalResponses(line);
                        setState(ConnectionState.AWAITING_INCOMING_MESSAGES_PROPOSAL);
                    } catch(IOException ignored) {
                    }
                }
                return false;
            // FF means the remote has nothing, so we propose or answer FQ. FQ finishes, and FC
            // starts a new incoming batch with a fresh checksum and cache list. ";PM: " lines are
            // accepted as pending-message notes, ";WARNING: " lines are shown to the user, and any
            // other line is reported and returns true.
            case AWAITING_INCOMING_MESSAGES_PROPOSAL:
                if(handleErrorLine(line)) {
                    return true;
                }

                if(line != null) {
                    boolean isDisconnected = false;
                    boolean transmissionComplete = false;
                    if(line.trim().startsWith("FF")) {
                        finishRequested = true;
                        isDisconnected = sendOutgoingProposals();
                        transmissionComplete = true;
                    } else if(line.trim().startsWith("FQ")) {
                        setState(ConnectionState.AWAITING_FINISHED);
                        transmissionComplete = true;
                        isDisconnected = true;
                    } else if(line.trim().startsWith("FC ")) {
                        proposalChecksum = 0;
                        partialMessages.clear();
                        parseProposal(line);
                        setState(ConnectionState.AWAITING_NEXT_INCOMING_MESSAGE_PROPOSAL);
                        transmissionComplete = true;
                    } else {
                        if(line.trim().startsWith(";PM: ")) {
                            setState(ConnectionState.AWAITING_NEXT_INCOMING_MESSAGE_PROPOSAL);
                            transmissionComplete = true;
                        } else if(line.trim().startsWith(";WARNING: ")) {
                            // Drops the 10-character ";WARNING: " prefix; in
                            // SESSION_MODE_WINLINK_CLIENT, a password warning also yields an
                            // action for the callsign that follows the matched text.
                            line = line.substring(10);
                            PendingIntent pendingIntent = null;
                            if(session.getSessionMode() == SessionMode.SESSION_MODE_WINLINK_CLIENT) {
                                final String passwordMatch = "Password could not be validated for";
                                int index = line.indexOf(passwordMatch);
                                if(index != -1) {
                                    index += passwordMatch.length();
                                    final String callsign = line.substring(index).trim();
                                    pendingIntent = WoADService.createPendingIntent( session.getService(),
                                            "com.prisavia.woad.WoADActionSetWinlinkPasswordAuxiliary",
                                            callsign, true);
                                }
                            }
                            final String message = session.getService().getString(R.string.error_station_has_warning, line.trim());
                            WoADService.notifyUser( session.getService(),
                                    SEVERITY_LEVEL_WARNING, message,
                                    session.getSessionName(), null, false, "",
                                    R.string.error_station_has_warning, pendingIntent);
                        } else {
                            // Unexpected message, bail.
                            final String message = session.getService().getString(R.string.error_unknown_remote_has_warning, line);
                            WoADService.postSessionNotification( session.getService(),
                                    SEVERITY_LEVEL_WARNING, message,
                                    session.getSessionName(), R.string.error_unknown_remote_has_warning);
                            isDisconnected = true;
                        }
                    }
                    // The remote has moved past our data only on FF, FQ, FC or ";PM: ", so only
                    // then are the accepted messages reported as delivered and forwarded; warning
                    // lines leave them pending.
                    if(transmissionComplete) {
                        for(Object accepted: acceptedMessages) {
                            // Mark the outgoing message as transmitted.
                            reportReceived((MessageWithAttachments) accepted, true);
                        }
                        acceptedMessages.clear();
                    }
                    return isDisconnected;
                }
                return false;

            case AWAITING_NEXT_INCOMING_MESSAGE_PROPOSAL:
                if(line != null) {
                    // The two hex digits plus proposalChecksum must end in zero: 0x2C3 needs "3D",
                    // since 0x3D + 0x2C3 = 0x300. On a match we send FS, receive the accepted
                    // messages, then run our own proposal step. A mismatch or any length other
                    // than two finishes the session, and the letters are cleared in every case.
                    if(line.trim().startsWith("F> ")) {
                        // Received the end of message proposals
                        boolean isDisconnected = false;
                        String remoteChecksum = checksumPattern.matcher(line).replaceAll(
                                Matcher.quoteReplacement("")).trim();
                        if(remoteChecksum.length() == 2) {
                            if(((((long) Integer.parseInt(remoteChecksum, 16)) +
                                    proposalChecksum) &
                                    0xff) == 0) {
                                session.sendLine(String.format( "FS %1$s\r",
                                        proposalResponses),
                                        false);
                                calculateOffsets();
                                isDisconnected = sendOutgoingProposals();
                            } else {
                                // Invalid checksum.
                                final String message = session.getService().getString(R.string.error_invalid_proposal_checksum);
                                WoADService.postSessionNotification( session.getService(),
                                        SEVERITY_LEVEL_WARNING, message,
                                        session.getSessionName(), R.string.error_invalid_proposal_checksum);
                                setState(ConnectionState.AWAITING_FINISHED);
                                isDisconnected = true;
                            }
                        } else {
                            // Format error, so invalid checksum.
                            final String message = session.getService().getString(R.string.error_invalid_proposal_checksum);
                            WoADService.postSessionNotification( session.getService(),
                                    SEVERITY_LEVEL_WARNING, message,
                                    session.getSessionName(), R.string.error_invalid_proposal_checksum);
                            setState(ConnectionState.AWAITING_FINISHED);
                            isDisconnected = true;
                        }
                        proposalResponses = "";
                        return isDisconnected;
                    }

                    // Remote is telling us some things.
                    if(line.trim().startsWith("FC ")) {
                        parseProposal(line);
                    }
                }
                return false;
            case AWAITING_FINISHED:
                // Once finished, every further line just reports that the session is over.
                return true;
        }
        return false;
    }

    /**
     * Only a real change is stored and reported, so repeated calls with the same state cause no
     * extra status updates.
     */
    public void setState(ConnectionState state) {
        if(state != this.state) {
            this.state = state;
            session.updateStatus(state, session.getService());
        }
    }
}
