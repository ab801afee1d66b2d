package com.prisavia.service;

import android.content.Context;

import app.protocol.ConnectionState;
import app.protocol.FbbSession;
import protocol.SessionProtocol;
import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.OperationResult;
import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.MessageWithAttachments;
import com.prisavia.woad.SessionConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import com.prisavia.woad.R;

/**
 * Base for one session thread. run() performs the preflight check, then startSession, and always
 * onSessionEnd. Subclasses supply the transport and byte I/O.
 */
public abstract class SessionBase implements Runnable {

    /**
     * \p{C} matches control, format, unassigned, private-use and surrogate code points. logTraffic
     * turns each into a space.
     */
    private static final Pattern CONTROL_CHARS = Pattern.compile("\\p{C}");
    private final WoADService service;
    private final MessageRepository serviceContext;
    private final SessionConfig channelState;
    private SessionMode sessionMode;
    private FbbSession protocolController;
    private String targetCallsign;
    private List extraCallsigns;
    // The session must contain two list buffers
    final private ArrayList outgoingLines;
    final private ArrayList incomingLines;
    // Bandwidth steps for progress calculation
    final private List bandwidthSteps;
    /**
     * segmentStart and segmentSize give the current bandwidth-step window. totalBytes and
     * transferredBytes cover the whole transfer.
     */
    private long segmentStart;
    private long segmentSize;
    private long totalBytes;
    private long transferredBytes;

    protected SessionBase() {
        // This instance has no service, repository, channel state or protocol controller. Methods
        // that use channelState or protocolController, such as markConnected, updateProgress and
        // getTitle, must not be called on it.
        serviceContext = null;

        service = null;
        channelState = null;
        sessionMode = SessionMode.SESSION_MODE_P2P_TELNET_CLIENT;
        protocolController = null;
        targetCallsign = null;
        extraCallsigns = null;
        outgoingLines = new ArrayList(2);
        incomingLines = new ArrayList(2);
        this.bandwidthSteps = new ArrayList(2);
        segmentStart = 0;
        segmentSize = 0;
        totalBytes = 0;
        transferredBytes = 0;
    }

    protected SessionBase(WoADService service, MessageRepository serviceContext, SessionConfig channelState) {
        this.serviceContext = serviceContext;
        this.service = service;
        this.channelState = channelState;
        protocolController = null;
        sessionMode = SessionMode.SESSION_MODE_P2P_TELNET_CLIENT;
        targetCallsign = null;
        extraCallsigns = null;
        outgoingLines = new ArrayList(2);
        incomingLines = new ArrayList(2);
        this.bandwidthSteps = new ArrayList(2);
        segmentStart = 0;
        segmentSize = 0;
        totalBytes = 0;
        transferredBytes = 0;
        // Must run after channelState and serviceContext are assigned, since both are read there.
        initProtocolController();
    }

    /**
     * Attempt to retry a message for this protocol.
     *
     * @param messageWithAttachments We need a complete message with its attachments
     */
    public static void retryMessage(MessageWithAttachments messageWithAttachments) {
        WoADService.retryMessage(messageWithAttachments);
    }

    /**
     * Attempt to retransmit a message for this protocol.
     *
     * @param messageWithAttachments A complete message with its attachments
     */
    public static void forwardMessage(MessageWithAttachments messageWithAttachments) {
        WoADService.queueAttachments(messageWithAttachments);
    }

    /**
     * Asks the service whether the address is acceptable.
     *
     * @param address Prospective target callsign or RMS address
     * @return The service's answer
     */
    static public boolean isValidAddress(String address) {
        return WoADService.hasMessage(address);
    }

    /**
     * Removes the given message from the store.
     *
     * @param messageWithAttachments A complete message with its attachments.
     */
    public static void removeMessage(MessageWithAttachments messageWithAttachments) {
        WoADService.removeMessage(messageWithAttachments);
    }

    /**
     * Passes the given message to the service.
     *
     * @param messageWithAttachments A complete message with its attachments.
     */
    public static void submitMessage(MessageWithAttachments messageWithAttachments) {
        WoADService.queueMessage(messageWithAttachments);
    }

    /**
     * Instantiates the protocol controller, with the message store unless the session only receives.
     */
    private void initProtocolController() {
        if (hasProtocolController()) {
            // no need to allocate a message store if we only listen
            if (channelState.messageMode == SessionConfig.MessageMode.MESSAGE_RX_ONLY) {
                protocolController = new FbbSession(this, null);
            } else {
                protocolController = new FbbSession(this, serviceContext.getOutboxMessages());
            }
        } else {
            protocolController = null;
        }
    }

    /**
     * Set the session to either waiting or stop/remove, depending on whether we can reconnect or not.
     */
    void onSessionEnd() {
        // connectAt stays 0 unless a reconnect is scheduled.
        long connectAt = 0L;
        SessionConfig.SessionState state = SessionConfig.SessionState.STOPPED;
        // only sessions that support retries can reconnect automatically
        if (this instanceof SessionProtocol) {
            if (((SessionProtocol) this).supportsRetry()
                    && channelState.autoConnect && channelState.autoConnectPeriod >= 0) {
                // schedule the reconnect after the configured period
                service.scheduleTimeout(channelState.rowId, channelState.autoConnectPeriod);
                // remove the running session but keep the client
                state = SessionConfig.SessionState.WAITING;
                // The period is in minutes: a period of 5 gives now + 300000 ms.
                connectAt = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(channelState.autoConnectPeriod);
            }
        }
        // The state is set first; the label is cleared and progress reset before the session is
        // removed.
        WoADService.setSessionState(channelState, state, connectAt);
        // clear any saved session status text (empty string is meaningful)
        WoADService.setSessionLabel(channelState, "");
        // clear any earlier progress information
        resetProgress();
        WoADService.getInstance().removeSession(channelState);

        // tell the user
        String message = WoADService.getInstance().getString(R.string.session_ended, getSessionName());
        notifyUser(SeverityLevel.SEVERITY_LEVEL_INFO, message);
    }

    public final void setSessionMode(SessionMode value) {
        sessionMode = value;
    }

    /**
     * Can be overridden by subclasses.
     *
     * @return true by default
     */
    public boolean supportsRetry() {
        return true;
    }

    /**
     * Can be overridden by subclasses.
     *
     * @return false by default: the session is not started automatically
     */
    public boolean isAutoStart() {
        return false;
    }

    /**
     * Can be overridden by subclasses.
     *
     * @return true by default: the session calls the other station
     */
    public boolean isOutgoing() {
        return true;
    }

    /**
     * Sets the total number of bytes used for the progress report.
     */
    void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * Adds text to the write buffer and, masked if asked, to the log buffer.
     *
     * @param line   Text to be sent
     * @param masked true if the logged copy must be masked
     */
    public void appendLine(String line, boolean masked) {
        // The term "line" should more correctly be described as a string.
        // We include the line termination and a line can have embedded line termination.
        incomingLines.add(line);
        // Nothing is written yet. incomingLines holds the text flushOutgoingBuffer writes, and
        // outgoingLines holds the copy it logs, masked if asked.
        if (!masked) {
            outgoingLines.add(line);
        } else {
            outgoingLines.add(CoordinateUtils.maskedPlaceholder(line));
        }
    }

    /**
     * Informs the user that the session is aborted, then stops it and closes the transport.
     *
     * @param context Cannot be null
     */
    void abortAndNotify(Context context) {
        // Order: notice, then STOPPING, then closing the transport, which ends the main loop.
        String message = context.getString(R.string.session_aborting, getSessionName());
        // show that we are aborting
        notifyUser(SeverityLevel.SEVERITY_LEVEL_INFO, message);
        WoADService.setSessionState(channelState, SessionConfig.SessionState.STOPPING, 0);
        // close the transport, the main loop will also exit
        closeTransport();
    }

    /**
     * Reads text, splits it at carriage returns and forwards each line to the protocol,
     * until the input ends or pending work reports completion.
     */
    void readIncomingLines() {
        // Returns as soon as readLine gives null.
        boolean done = false;
        while (!done) {
            try {
                final String line = readLine();
                if (line == null) {
                    return;
                }
                // create line segments by reading the buffer up to the first carriage return
                String[] substrings = line.split("\r");
                for (String substring : substrings) {
                    boolean send;
                    // Whether to send or not is dependent on the local channel
                    if (channelState != null && channelState.terminal) {
                        WoADService.logTerminal(channelState, substring, 1L);
                        logTraffic(line, TrafficDirection.TRAFFIC_DIRECTION_INCOMING);
                        send = false;
                    } else {
                        substring += "\r";
                        send = protocolController.processLine(substring, false);
                    }
                    if (send) {
                        // Each sent piece overwrites done, so the last sent piece decides. Later
                        // pieces of the same line are still processed after done becomes true.
                        done = processPending();
                    }
                }
            } catch (SocketTimeoutException exception) {
                // in terminal mode a timeout only means that no text arrived yet
                done = channelState == null || !channelState.terminal;
            } catch (IOException exception) {
                // Any other I/O error ends the loop.
                done = true;
            }
        }
    }

    public void setBandwidthSteps(List bandwidthSteps) {
        // Replaces the steps and restarts the window. transferredBytes is kept; resetProgress
        // clears it.
        this.bandwidthSteps.clear();
        this.bandwidthSteps.addAll(bandwidthSteps);
        this.segmentStart = 0L;
        this.segmentSize = 0L;
    }

    /**
     * Update max and min rates (percent complete) for progress report.
     *
     * @param bytesTransferred Bytes transferred since the last call
     */
    void updateProgress(long bytesTransferred) {
        transferredBytes += bytesTransferred;
        // use the provided steps in turn
        if ((transferredBytes - segmentStart) > segmentSize) {
            if (!bandwidthSteps.isEmpty()) {
                segmentStart += segmentSize;
                segmentSize = (long) bandwidthSteps.get(0);
                bandwidthSteps.remove(0);
            }
        }
        // Compute percent complete
        float minNewRate = 100.0f * (transferredBytes - segmentStart) / segmentSize;
        float maxNewRate = 100.0f * transferredBytes / totalBytes;
        // Gates to prevent waste of CPU and display screen
        if (Math.abs(minNewRate - channelState.minRate) > 0.5
                ||
                Math.abs(maxNewRate - channelState.maxRate) > 0.5) {
            // Update the Service
            channelState.busy = true;
            channelState.minRate = 100.0f * (transferredBytes - segmentStart) / (float) segmentSize;
            channelState.maxRate = 100.0f * transferredBytes / (float) totalBytes;
            WoADService.getSessionManager().updateLevels(channelState);
        }
    }

    /**
     * Writes the buffered text in one piece, then logs each buffered line.
     */
    public void flushOutgoingBuffer() {
        // All buffered text goes out in one writeText call. Logging follows, then both buffers are
        // cleared.
        StringBuilder text = new StringBuilder(16);
        for (Object line : incomingLines) {
            text.append((String) line);
        }
        writeText(text.toString());
        for (Object line : outgoingLines) {
            logTraffic((String) line, TrafficDirection.TRAFFIC_DIRECTION_OUTGOING);
        }
        // clear all buffers now after use
        incomingLines.clear();
        outgoingLines.clear();
    }

    /**
     * Update the status from the protocol, and forward for display.
     *
     * @param status  How we interpret the current transaction
     * @param context User context
     */
    public void updateStatus(final ConnectionState status, final Context context) {
        String identifier = null;
        // Returns without change when context or channelState is null.
        if (context == null || channelState == null) {
            return;
        }
        switch (status) {
            case CONNECTED:
                identifier = context.getString(R.string.session_status_connected);
                break;
            case AWAITING_PASSCODE_RESPONSE:
            case AWAITING_CALLSIGN_RESPONSE:
            case AWAITING_INITIAL_INFORMATION:
                identifier = context.getString(R.string.session_status_login);
                break;
            case AWAITING_NEXT_INCOMING_MESSAGE_PROPOSAL:
                identifier = context.getString(R.string.session_status_receiving);
                break;
            case AWAITING_OUTGOING_MESSAGES_PROPOSAL:
            case AWAITING_INCOMING_MESSAGES_PROPOSAL:
            case AWAITING_OUTGOING_MESSAGES:
                identifier = context.getString(R.string.session_status_exchanging);
                break;
            case UNCONNECTED:
            case AWAITING_FINISHED:
                identifier = context.getString(R.string.session_status_idle);
                break;
            default:
                // do not update the session text here
                break;
        }
        // States handled by the default branch leave the current label as it is.
        if (identifier != null) {
            WoADService.setSessionLabel(channelState, identifier);
        }
    }

    FbbSession getProtocolController() {
        return protocolController;
    }

    /**
     * Closes the protocol-specific transport.
     */
    protected abstract void closeTransport();

    // Set when the last line that readLineFrom read ended in CR, so that an LF right after it does
    // not end an empty line.
    private boolean skipLineFeed = false;

    /**
     * Reads one line byte by byte, so the bytes after it stay in the stream for readBytes. A line
     * ends at CR, LF or CR LF, as with BufferedReader; peers end lines with CR alone. Null at end
     * of stream.
     */
    protected String readLineFrom(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = input.read();
        if (skipLineFeed && b == '\n') {
            b = input.read();
        }
        skipLineFeed = false;
        while (b != -1 && b != '\n' && b != '\r') {
            line.write(b);
            b = input.read();
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        skipLineFeed = (b == '\r');
        return line.toString();
    }

    public String getTargetCallsign() {
        return targetCallsign;
    }

    public String getPeerId() {
        // may be null if a protocol does not use it
        return null;
    }

    /**
     * Send text to the remote site immediately and log it, masked if asked.
     *
     * @param line   Text to be sent as given
     * @param masked true if the logged copy must be masked
     */
    public void sendLine(String line, boolean masked) {
        // Written at once, bypassing the buffers that appendLine fills.
        writeText(line);
        if (!masked) {
            logTraffic(line, TrafficDirection.TRAFFIC_DIRECTION_OUTGOING);
        } else {
            logTraffic(CoordinateUtils.maskedPlaceholder(line), TrafficDirection.TRAFFIC_DIRECTION_OUTGOING);
        }
    }

    // passes the progress levels to the service
    public void reportProgress(boolean clear, float minRate, float maxRate) {
        WoADService.setSessionLevels(channelState, clear, minRate, maxRate);
    }

    /**
     * Performs a syntax check on a received line to ensure we can try to process it.
     *
     * @param line Fully formed line
     * @return true if we pass the line to the protocol
     */
    public boolean isLineAccepted(String line) {
        return true;
    }

    /**
     * Tells whether we are likely to be able to handle the next command.
     *
     * @return true if we should try to do work
     */
    public boolean canSend() {
        return true;
    }

    /**
     * Moves the protocol controller to the CONNECTED state.
     */
    void markConnected() {
        // Needs a protocol controller, which is null when hasProtocolController returns false.
        protocolController.setState(ConnectionState.CONNECTED);
    }

    public abstract void pollIncoming();

    /**
     * Opens the transport. An exception will signal the failure to the caller.
     *
     * @throws IOException if we failed to connect to the protocol
     */
    void connect3() throws IOException {
        openTransport();
    }

    /**
     * Tell the user something important.
     *
     * @param severity Severity level of the notice
     * @param message  Text of the notice
     */
    protected void notifyUser(SeverityLevel severity, String message) {
        WoADService.showNotice(severity, message, getSessionName());
    }

    public WoADService getService() {
        return service;
    }

    MessageRepository getServiceContext() {
        return serviceContext;
    }

    public final SessionConfig getChannelState() {
        return channelState;
    }

    public final SessionMode getSessionMode() {
        return sessionMode;
    }

    public String getTitle() {
        return channelState.extraD;
    }

    public String getSessionName() {
        return channelState != null ? channelState.name : null;
    }

    public String getRemoteInfo() {
        return channelState.extraC;
    }

    long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Can be overridden by sessions without a protocol controller.
     *
     * @return true if a protocol controller is created
     */
    boolean hasProtocolController() {
        return true;
    }

    /**
     * Retrieves the callsign property or null.
     *
     * @return Callsign without SSID
     */
    public String getCallsign() {
        return channelState != null ? channelState.extraA : null;
    }

    public String getCallsignWithSsid() {
        // An SSID of 0 is left out: extraA "AB1CD" with extraB 7 gives "AB1CD-7", and with 0 gives
        // "AB1CD". No callsign gives "".
        if (channelState.extraA != null) {
            if (channelState.extraB != 0) {
                return channelState.extraA + "-" + channelState.extraB;
            } else {
                return channelState.extraA;
            }
        } else {
            return "";
        }
    }

    public String getFullCallsign() {
        return getCallsignWithSsid();
    }

    /**
     * Performs some checks before a session is started by the Java thread
     *
     * @return the result of the checks
     */
    OperationResult createPreflightCheck() {
        return new OperationResult(true, null);
    }

    public abstract byte readByte() throws IOException;

    public abstract int readBytes(byte channelBuffer[], int startIndex, int segmentSize) throws IOException;

    public abstract void sendBytes(byte[] byteArray) throws IOException;

    protected abstract void writeText(String text);

    public abstract String readLine() throws IOException;

    /**
     * Tells whether the callsign is one of the extra callsigns.
     *
     * @param callsign Callsign to look up
     * @return true if it is the case
     */
    public boolean isExtraCallsign(String callsign) {
        // False when no extra callsign was parsed. The match is exact and case-sensitive.
        return extraCallsigns != null && extraCallsigns.contains(callsign);
    }

    public boolean isConnectable() {
        return true;
    }

    /**
     * Processes pending protocol work.
     *
     * @return true when the session is done
     * @throws IOException if the link fails
     */
    public abstract boolean processPending() throws IOException;

    /**
     * Zero out the internal counters for a new message.
     */
    public void resetProgress() {
        setTotalBytes(0L);
        transferredBytes = 0L;
        reportProgress(true, 0.0f, 0.0f);
    }

    /**
     * Warns the user and tries to continue.
     */
    public void warnAndRetry(Context context) {
        String message = context.getString(R.string.session_stream_error,
                getSessionName());
        notifyUser(SeverityLevel.SEVERITY_LEVEL_WARNING, message);
        recoverStreamError();
    }

    /**
     * Warns the user and tries to continue.
     *
     * @param context User context
     */
    public void warnAndRetryOnLoss(Context context) {
        String message = context.getString(R.string.session_stream_error,
                getSessionName());
        notifyUser(SeverityLevel.SEVERITY_LEVEL_WARNING, message);
        recoverStreamError();
    }

    private void recoverStreamError() {
        // try again while the session is running
        if (channelState.state == SessionConfig.SessionState.RUNNING) {
            try {
                processPending();
            } catch (IOException exception) {
                // make sure we stop then
                WoADService.setSessionState(channelState, SessionConfig.SessionState.STOPPING, 0);
                closeTransport();
            }
        }
    }

    /**
     * Starts the session work.
     *
     * @param context User context
     * @return false if an error occurred
     * @throws IOException if sockets or serial communication errors occur
     */
    abstract public boolean startSession(Context context) throws IOException;

    /**
     * Runs the preflight check, starts the session and always ends it.
     */
    @Override
    public void run() {
        // onSessionEnd runs in finally after every outcome. Failures reported here still end the
        // session, and an Error still ends it without a notice.
        try {
            OperationResult operationResult = createPreflightCheck();
            if (operationResult.isSuccess()) {
                // start the actual work but catch comms exceptions
                try {
                    startSession(service);
                } catch (IOException e2) {
                    String message = service.getString(R.string.session_io_error,
                            e2.getMessage());
                    WoADService.postSessionNotification(service,
                            SeverityLevel.SEVERITY_LEVEL_ERROR,
                            message,
                            getSessionName(),
                            R.string.session_io_error
                    );
                }
            } else {
                // preflight check failed
                String message = service.getString(R.string.session_preflight_failed,
                        operationResult.getMessage());
                WoADService.postSessionNotification(service,
                        SeverityLevel.SEVERITY_LEVEL_ERROR,
                        message,
                        getSessionName(),
                        R.string.session_preflight_failed
                );
            }
        } catch (RuntimeException exception) {
            String message = service.getString(R.string.session_preflight_failed,
                    exception.getMessage());
            WoADService.postSessionNotification(service,
                    SeverityLevel.SEVERITY_LEVEL_ERROR,
                    message,
                    getSessionName(),
                    R.string.session_preflight_failed
            );
        } finally {
            onSessionEnd();
        }
    }

    /**
     * Can be overridden by subclasses.
     *
     * @return true by default
     */
    public boolean isReady() {
        return true;
    }

    /**
     * Opens the protocol-specific transport.
     *
     * @throws IOException if calls fail
     */
    abstract protected void openTransport() throws IOException;

    /**
     * Log one line of communication to the activity or terminal.
     *
     * @param line      Raw text read or to be written
     * @param direction Direction of the traffic
     */
    public void logTraffic(final String line, TrafficDirection direction) {
        // substitute any non-printable character with spaces
        String logEntry = CONTROL_CHARS.matcher(line.trim()).replaceAll(" ");
        if (!logEntry.isEmpty()) {
            // Incoming lines are prefixed "← " and outgoing lines "→     ".
            WoADService.logTraffic((direction == TrafficDirection.TRAFFIC_DIRECTION_INCOMING ?
                            "\u2190 " :
                            "\u2192     ")
                            + logEntry,
                    channelState.name);
        }
    }

    /**
     * Parses the string for callsigns and apply it to the target callsign, and if it exists,
     * a special extra callsigns set.
     *
     * @param callsigns Full list of callsigns delimited by a space
     */
    public final void parseCallsigns(String callsigns) {
        // A null or empty string leaves the target and extras unchanged.
        if (callsigns == null || callsigns.isEmpty()) {
            return;
        }
        String[] substrings = callsigns.split(" ");
        int count = substrings.length;
        // Text of only spaces splits to no words, leaving the target unchanged. A leading space
        // makes the first word empty, so the target becomes "".
        if (count > 0) {
            targetCallsign = substrings[0].trim();
        }
        if (count > 1) {
            // We have one or more extra callsigns
            for (int i = 1; i < count; i++) {
                // Repeated spaces yield empty words, which are skipped. Extras are kept only if
                // they pass one of the three checks, and duplicates are kept. The target itself is
                // never checked.
                String callsign = substrings[i].trim();
                if (!callsign.isEmpty()) {
                    if (CoordinateUtils.isValidCallsign(callsign, false)
                            || CoordinateUtils.isValidTacticalName(callsign)
                            || CoordinateUtils.isValidAlphanumeric(callsign)) {
                        if (extraCallsigns == null) {
                            extraCallsigns = new ArrayList<>(1);
                        }
                        extraCallsigns.add(callsign);
                    }
                }
            }
        }
    }

    public enum SessionMode {
        SESSION_MODE_WINLINK_CLIENT,
        SESSION_MODE_P2P_TELNET_CLIENT,
        SESSION_MODE_P2P_TELNET_SERVER,
        SESSION_MODE_P2P_PACKET_CLIENT,
        SESSION_MODE_P2P_PACKET_SERVER,
        SESSION_MODE_LISTENER
    }

    // outgoing is from the session's point of view
    public enum TrafficDirection {TRAFFIC_DIRECTION_INCOMING, TRAFFIC_DIRECTION_OUTGOING}

}
