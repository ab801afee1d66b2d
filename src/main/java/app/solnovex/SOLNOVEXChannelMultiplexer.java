package app.solnovex;

import ax25.Ax25Config;
import util.LimitedMap;
import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.service.AbstractSession;
import com.prisavia.service.SolnovexSession;
import com.prisavia.service.WoADService;
import tnc.TncConnection;
import tnc.TncRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import com.prisavia.woad.R;

/*
 * Connection multiplexer implementing the SOLNOVEX protocol.
 */
public class SOLNOVEXChannelMultiplexer {

    /* Link object used to communicate with the TNC stack */
    private TncConnection link;

    /* Sessions by channel Id */
    private final Map sessions = Collections.synchronizedMap(new LimitedMap(4));

    /* Outbound data waiting to be sent, by channel Id */
    private final Map pendingStreams = Collections.synchronizedMap(new LimitedMap(4));

    /* Status layer poll thread for each TNC instance */
    private Thread statusThread;

    /* For "concatenating" data and header messages */
    private String pendingPrefix;


    /* Sets up state structures; polling thread is started separately */
    private SOLNOVEXChannelMultiplexer(Ax25Config config, TncConnection link) {

        this.link = link;
        this.statusThread = null;
        this.pendingPrefix = null;
    }

    /*
     * Polls a single channel Id with "L" and fetches its waiting messages.
     */
    private void pollSession(Byte sessionId, AbstractSession params) {

        String target = String.valueOf(sessionId);
        String tag = null;
        // The argument is the channel id in decimal, e.g. channel 3 sends "3".
        ResponseDecoder response = exchange(FrameEncoder.encodeText(sessionId, "L", target, false, null), sessionId, false, null);
        int available = 0;

        // A missing reply, or one without text, closes the session on this channel.
        if ((response != null) && (response.getText() != null)) {

            /* Process the new messages, if we have any */
            String[] buffers = response.getText().split(" ");

            // The reply is split on single spaces, so doubled spaces give empty fields, which fail
            // parseInt and skip the fetches.
            if (buffers.length >= 2) {

                try {

                    /* Sum of the first two values */
                    available = (Integer.parseInt(buffers[0]) + Integer.parseInt(buffers[1]));
                    // Null when probing a free channel that has no session.
                    tag = (params != null) ? params.getSessionName() : null;

                    for (int index = 0; index < available; index++) {

                        /* Fetch the next waiting message */
                        response = exchange(FrameEncoder.encodeText(sessionId, "G", "", false, tag), sessionId, true, tag);

                        if (response != null) {

                            // Channel 0 goes to handleDataPacket; every other channel goes to
                            // handleStatusPacket.
                            if (sessionId == 0) {

                                handleDataPacket(params, response);
                            }
                            else {

                                handleStatusPacket(params, response);
                            }
                        }
                        else {

                            /* No reply; close the session */
                            if (params != null) {

                                // The loop is not left here, so the remaining fetches are still
                                // attempted.
                                params.close();
                            }
                        }
                    }
                }
                catch (NumberFormatException ignored) {

                    /* Ignore this */
                }
            }

            /* Send pending data; not done for channel 0 */
            if ((sessionId != 0) && (buffers.length == 6)) {

                try {

                    // Requires exactly six fields; the third is taken as the number of buffers
                    // already in use and seeds the limit in sendChunks.
                    int active = Integer.parseInt(buffers[2]);

                    /* Flush pending data while the third value is below 12 */
                    if (active < 12) {

                        // Does nothing when params is null, as when probing a free channel.
                        flushBuffered(sessionId, params, active);
                    }
                }
                catch (NumberFormatException ignored) {

                    /* Ignore this */
                }
            }
        }
        else {

            /* No reply; close the session */
            if (params != null) {

                params.close();
            }
        }
    }

    /* Creates a new multiplexer instance, given a link */
    public static SOLNOVEXChannelMultiplexer create(Ax25Config config, TncConnection link) {

        // The constructor finishes before startThread, so the poll thread never sees unset fields.
        SOLNOVEXChannelMultiplexer multiplexer = new SOLNOVEXChannelMultiplexer(config, link);

        /* Start thread and return the object */
        multiplexer.startThread();
        return (multiplexer);
    }

    /* Sends data either immediately or buffered, depending on the link state */
    private void sendChunks(AbstractSession params, Byte sessionId, byte[] payload, int bufferState, String tag) {

        int receiveSlots = 0;
        int total = payload.length;
        // Example: 600 bytes go out as 256, 256 and 88.
        int chunkSize = 256;

        // Sends at most 25 - bufferState accepted chunks; with bufferState 10 that is 15 chunks
        // (3840 bytes), and the rest is buffered.
        for (int offset = 0; offset < total; offset += chunkSize) {

            /* Stop above 24 buffers; keep the rest for later */
            if ((receiveSlots + bufferState) > 24) {

                /* Buffer the bytes we can't write */
                bufferRemainder(sessionId, payload, offset, total);
                break;
            }

            /* End of this chunk */
            int end = Math.min(total, (offset + chunkSize));

            /* Write the data to the session and get the TNC's reply */
            ResponseDecoder response = exchange(FrameEncoder.encodeData(sessionId, Arrays.copyOfRange(payload, offset, end), true, tag), sessionId, true, tag);

            if (response == null) {

                /* No reply from the TNC */
                break;
            }

            // Codes 0 and 1 mean accepted; code 2 keeps the chunk at offset and everything after
            // it for a later flush.
            if (response.getCommand() == 0 ||
                    response.getCommand() == 1) {

                /* Chunk accepted */
                params.setState(end - offset);
                receiveSlots++;
            }
            else if (response.getCommand() == 2) {

                /* Buffer the bytes not yet sent */
                bufferRemainder(sessionId, payload, offset, total);
                break;
            }
        }
    }

    /* Flushes data pending in the queue, after reporting on available buffers */
    private void flushBuffered(Byte sessionId, AbstractSession params, int bufferState) {

        if ((sessionId != null) && (params != null)) {

            // Removed before sending: while absent, receiveData sends directly, and a stall in
            // sendChunks stores a fresh stream.
            ByteArrayOutputStream backlog = (ByteArrayOutputStream) pendingStreams.remove(sessionId);

            if (backlog != null) {

                sendChunks(params, sessionId, backlog.toByteArray(), bufferState, params.getSessionName());
            }
        }
    }

    /* Gets a session Id for the connection channel object */
    private Byte findSessionId(AbstractSession sessionId) {

        // Returns the first channel whose session equals the argument, or null when it has none.
        synchronized (sessions) {

            for (Map.Entry<Byte, AbstractSession> entry : (Set<Map.Entry<Byte, AbstractSession>>) sessions.entrySet()) {

                AbstractSession channel = entry.getValue();

                if (sessionId.equals(channel)) {

                    return (entry.getKey());
                }
            }
        }
        
        return (null);
    }

    /* Creates and starts the status layer polling thread */
    private void startThread() {

        // Set before the thread starts, so frames from the link reach this instance from the first
        // poll.
        link.setFrameSink(this);
        statusThread = new Thread(() -> runQueue());
        statusThread.setName("WoAD_SOLNOVEX_STATUS_LAYER");
        statusThread.start();
    }

    /* Entry point for the background queue thread; loops until interrupted */
    private void runQueue() {

        // pollLoop returns only after interruption.
        pollLoop();
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_1, "SOLNOVEXChannelMultiplexer queue thread terminated", null);
    }

    /* Handles a packet received on a connection channel */
    private void handleStatusPacket(AbstractSession params, ResponseDecoder response) {

        // Command codes other than 3 and 7 are ignored.
        switch (response.getCommand()) {

            /* Text from the TNC */
            case 3:

                if (response.getText() != null) {

                    if (params != null) {

                        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "\u2190 " + response.getText(), params.getSessionName());
                    }
                    else {

                        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "\u2190 " + response.getText(), null);
                    }

                    // Matching is case-insensitive because the text is upper-cased before each
                    // check.
                    if (response.getText().toUpperCase().contains("CONNECTED TO ")) {

                        if (params != null) {

                            params.onConnected();
                        }
                        else {

                            // With no session, this is the free channel probed by pollLoop; the
                            // peer's callsign is handed to the session on channel 0.
                            String message = response.getText().toUpperCase();
                            int index = message.indexOf("CONNECTED TO ");

                            if (index != -1) {

                                /* Isolate the part of the message that contains the other party's callsign */
                                int address = index + "CONNECTED TO ".length();
                                // Example: "Connected to abc via xyz" gives "ABC VIA XYZ", then
                                // "ABC".
                                String callsign = message.substring(address).trim();

                                // The leading space keeps a callsign containing "VIA" from being
                                // cut.
                                index = callsign.indexOf(" VIA");

                                if (index != -1) {

                                    callsign = callsign.substring(0, index).trim();
                                }

                                if (sessions.containsKey((byte) 0)) {

                                    AbstractSession target = (AbstractSession) sessions.get((byte) 0);

                                    if (target != null) {

                                        // The channel comes from the reply, not from a session,
                                        // because none is registered on it yet.
                                        target.handlePacket(callsign, response.getChannel());
                                    }
                                }
                            }
                        }
                    }
                    else if (response.getText().toUpperCase().contains("DISCONNECTED FM")) {

                        if (params != null) {

                            params.onConnectionClosed();
                        }
                    }
                    else if (response.getText().toUpperCase().contains("FAILURE WITH")) {

                        if (params != null) {

                            params.close();
                        }
                    }
                    else if (response.getText().toUpperCase().contains("CONNECT REQUEST FM")) {

                        /* Connect requests are not acted on here */
                    }
                }
                break;

            /* Raw data for the session */
            case 7:

                if (params != null) {

                    params.writeRaw(response.getData());
                }
                break;

            default:
                break;
        }
    }

    /* Handles a packet received on channel 0 */
    private void handleDataPacket(AbstractSession params, ResponseDecoder response) {

        switch (response.getCommand()) {

            /* Text from the TNC */
            case 3:

                if (response.getText() != null) {

                    WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "\u2190 " + response.getText(), null);

                    if (response.getText().toUpperCase().contains("CONNECT REQUEST FM")) {

                        /* Connect requests are not acted on here */
                    }
                }
                break;

            /* Text data */
            case 4:

                if ((response.getText() != null) && (!response.getText().isEmpty())) {

                    WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "\u2190 " + response.getText(), null);
                }
                break;

            /* Header kept for the next binary packet */
            case 5:

                if ((response.getText() != null) && (!response.getText().isEmpty())) {

                    // An empty header is ignored, so an earlier header survives; a newer non-empty
                    // one replaces it.
                    pendingPrefix = response.getText();
                }
                break;

            /* Binary data, shown with any pending header */
            case 6:

                if (response.toByteArray().length > 0) {

                    StringBuilder decoded = new StringBuilder(response.toByteArray().length);

                    CoordinateUtils.appendBinaryInfo(decoded, response.toByteArray());

                    // The header is used for one binary packet only, then cleared.
                    if (pendingPrefix != null) {

                        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "\u2190 " + pendingPrefix + " " + decoded, (params != null) ? params.getSessionName() : null);

                        pendingPrefix = null;
                    }
                    else {

                        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "\u2190 " + decoded, (params != null) ? params.getSessionName() : null);
                    }
                }
                break;

            default:
                break;
        }
    }

    /* Polling thread */
    private void pollLoop() {

        // Channel 0 is polled on every pass even if no session is registered on it.
        Byte statusLayerId = (byte) 0;

        /* Queue thread runs constantly until we terminate */
        while (!Thread.currentThread().isInterrupted()) {

            /* First, check the status layer channel */
            AbstractSession channel = (AbstractSession) sessions.get(statusLayerId);
            pollSession(statusLayerId, channel);

            /* If we're still not terminating, check all active connection IDs */
            Map snapshot;

            synchronized (sessions) {

                snapshot = new LinkedHashMap(sessions);
            }

            for (Map.Entry channelId : (Set<Map.Entry<Byte, AbstractSession>>) snapshot.entrySet()) {

                if (Thread.currentThread().isInterrupted()) {

                    /* Early termination */
                    break;
                }

                // Channel 0 was already polled above.
                if ((channelId.getKey() == null) || (((Byte) channelId.getKey()) == 0)) {

                    continue;
                }

                channel = (AbstractSession) channelId.getValue();
                pollSession((Byte) channelId.getKey(), channel);
            }

            /* Also poll the next free channel Id */
            if (!Thread.currentThread().isInterrupted()) {

                // Probing an unused channel lets incoming connects on it be seen and routed to
                // channel 0's session.
                Byte freeId = nextFreeId();

                if (freeId != null) {

                    pollSession(freeId, null);
                }
            }

            // An interrupt during sleep clears the interrupt flag, so the catch must break; the
            // while check alone would keep looping.
            try {

                /* Wait one second between polls */
                Thread.sleep(1000);
            }
            catch (InterruptedException exception) {

                /* Allow the current thread to die */
                break;
            }
        }
    }

    /* Keeps the unsent part of the data for later */
    private void bufferRemainder(Byte sessionId, byte[] chunk, int offset, int size) {

        // Holds bytes from offset to size, e.g. offset 512 of 600 keeps 88.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        stream.write(chunk, offset, size - offset);
        // put replaces any stream already stored for this channel.
        pendingStreams.put(sessionId, stream);
    }

    /* Wrapper function to issue a command and wait for the response */
    private ResponseDecoder exchange(byte[] command, Byte sessionId, boolean expectResponse, String tag) {

        ResponseDecoder response = null;

        if (link != null) {

            // Returns null once unregister has cleared link, so callers treat the call as
            // unanswered.
            response = link.sendFrame(command, sessionId, 5000, expectResponse, tag);
        }

        return (response);
    }

    /* Binds the program state structure for a given session Id */
    public boolean registerSession(AbstractSession params, byte sessionId) {

        boolean failed = false;

        // An id that is already taken keeps its existing session.
        if (!sessions.containsKey(sessionId)) {

            sessions.put(sessionId, params);
            // A null backlog makes receiveData send at once instead of queuing.
            pendingStreams.put(sessionId, null);
        }

        return (failed);
    }

    /* Sends a connect request on the given channel */
    public boolean connect(AbstractSession params, Byte sessionId) {

        /* Fetch the RMS address, SSID and via path from the settings */
        String address = params.getChannelState().settings.getString("packet_rms_address", "").trim();
        // Example: address "ABC", SSID "5", path "XYZ" becomes "ABC-5 XYZ".
        String ssid = params.getChannelState().settings.getString("packet_rms_ssid", "0").trim();
        String path = params.getChannelState().settings.getString("packet_via_addresses", "").trim();

        /* Only a reply with code 2 to the connect request makes the result false */
        boolean failed = false;

        if (!address.isEmpty()) {

            if (!ssid.equals("0") && !ssid.isEmpty()) {

                /* Add SSID when set to any value other than 0 */
                address += "-" + ssid;
            }

            if (!path.isEmpty()) {

                /* Add the via addresses */
                address += " " + path;
            }

            if (link != null) {

                /* Check channel ID */
                if (!sessions.containsKey(sessionId)) {

                    // Registered before the connect command so that polls of this channel find the
                    // session.
                    sessions.put(sessionId, params);
                    // Any earlier backlog for this id is dropped.
                    pendingStreams.remove(sessionId);

                    ResponseDecoder response = exchange(FrameEncoder.encodeText(sessionId, "C", address, true, params.getSessionName()), sessionId, true, params.getSessionName());

                    if ((response != null) && (response.getCommand() == 2)) {

                        failed = true;
                    }
                }
                else {

                    /* Channel already in use */
                    WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, WoADService.getInstance().getString(R.string.solnovex_channel_in_use, sessionId), params.getSessionName());
                }
            }
        }

        return (!failed);
    }

    /* Sends data from a session, or queues it behind data still pending */
    public void receiveData(AbstractSession params, byte[] chunk) {

        if (params != null) {

            Byte sessionId = findSessionId(params);

            if (sessionId != null) {

                ByteArrayOutputStream pendingQueue = (ByteArrayOutputStream) pendingStreams.get(sessionId);

                if (pendingQueue != null) {

                    // write(byte[]) is inherited from OutputStream and declares IOException, so
                    // the catch is needed to compile.
                    try {

                        /* Backlog to maintain proper order */
                        pendingQueue.write(chunk);
                    }
                    catch (IOException exception) {

                        /* Channel is useless without a stream; close it */
                        params.close();
                    }
                }
                else {

                    /* No pending data; send now */
                    sendChunks(params, sessionId, chunk, 0, params.getSessionName());
                }
            }
        }
    }

    /* Sends request to close a given "virtual" channel */
    public void disconnect(AbstractSession params) {

        /* Get the channel Id; return if null */
        Byte sessionId = findSessionId(params);

        // The session stays in the channel map; only unregister removes it.
        if ((link != null) && (sessionId != null)) {

            /* The disconnect command is sent twice */
            exchange(FrameEncoder.encodeText(sessionId, "D", null, true, params.getSessionName()), sessionId, true, params.getSessionName());
            exchange(FrameEncoder.encodeText(sessionId, "D", null, true, params.getSessionName()), sessionId, true, params.getSessionName());

            /* Remove pending stream from map */
            pendingStreams.remove(sessionId);
        }
    }

    /* Gets the link used by the virtual connection */
    public TncConnection getLink() {

        return (link);
    }

    /* Gets the first free channel Id from 1 to 4, or null */
    public Byte nextFreeId() {

        Byte result = null;

        // Returns the lowest unused id; with channels 0, 1 and 3 taken, that is 2.
        for (byte id = 1; id <= 4; id++) {

            if (!sessions.containsKey(id)) {

                result = id;
                break;
            }
        }

        return (result);
    }

    /* Frees resources when no longer needed */
    public void unregister(AbstractSession params) {

        /* Remove the params from the map and get the channel Id */
        Byte sessionId = findSessionId(params);

        if (sessionId != null) {

            sessions.remove(sessionId);
            pendingStreams.remove(sessionId);
        }

        /* Once we have no channels, terminate the thread */
        if (sessions.isEmpty()) {

            // Removed first so getOrCreate no longer returns this instance for the link.
            MultiplexerRegistry.remove(this);

            if (link != null) {

                /* Remove the link from the TNC registry */
                TncRegistry.unregister(link);

                /* Send JHOST 0 on channel 0 */
                exchange(FrameEncoder.encodeText((byte) 0, "JHOST", "0", true, params.getSessionName()), sessionId, true, params.getSessionName());

                /* Hand the link to the session */
                params.attachListener(link);

                /* Shut down the link */
                link.shutdown(WoADService.getInstance());
                // Cleared so every later exchange returns null.
                link = null;
            }

            if (statusThread != null) {

                // Ends pollLoop, either at its interrupt check or through the sleep's
                // InterruptedException.
                statusThread.interrupt();
                statusThread = null;
            }
        }
    }

    /**
     * Registers the session for channel 0; false if that channel is already taken.
     */
    public boolean registerListener(SolnovexSession params) {

        boolean failed = false;
        byte statusChannelId = 0;

        // Channel 0 gets no pending-stream entry.
        if (!sessions.containsKey(statusChannelId)) {

            sessions.put(statusChannelId, params);
        }
        else {

            failed = true;
        }

        return (!failed);
    }
}
