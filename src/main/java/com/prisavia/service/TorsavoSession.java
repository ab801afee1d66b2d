/*
 * Runs one session over a hardware transport (the HardwareLayer held in tnc) and a local in-memory
 * pipe. Bytes handed to writePipe enter pipeOut and are read back through the connected pipeIn by
 * readByte, readBytes and readLine, while outgoing data goes straight to tnc.sendData.
 * createPreflightCheck must obtain the transport before sendBytes or writeText are called, since
 * both use tnc directly. It either reuses an active transport from TransportRegistry or creates
 * and connects a new one. closeTransport ends the pipe and detaches the transport, and the static
 * putDefaults and loadSettings fill a PreferenceMap with the torsavo1_ keys before the chosen
 * transport type adds its own.
 */
package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import app.alravex.HardwareLayer;
import app.alravex.TransportRegistry;
import com.prisavia.common.OperationResult;
import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public abstract class TorsavoSession extends SessionBase {
    /**
     * pipeIn and pipeOut are connected to each other in the constructor; all four fields stay null
     * if that fails.
     */
    private PipedInputStream pipeIn = null;
    private PipedOutputStream pipeOut = null;
    private HardwareLayer tnc = null;
    private BufferedReader reader = null;

    TorsavoSession() {
    }

    static void putDefaults(SharedPreferences.Editor editor, SharedPreferences preferences, PreferenceMap defaults, Context context) {
        defaults.get("TORSAVO1_VERSION");

        // This default is read back below to choose which transport type contributes further
        // defaults.
        defaults.putString(editor, "torsavo1_tnc_type", "TCPIP");
        defaults.putString(editor, "torsavo1_arq_bandwidth_mode", "");
        defaults.putString(editor, "torsavo1_arq_bandwidth", "");
        defaults.putString(editor, "torsavo1_arq_connect_request_repeats", "");
        defaults.putString(editor, "torsavo1_arq_timeout_seconds", "");
        defaults.putString(editor, "torsavo1_fec_frame_type", "");
        defaults.putString(editor, "torsavo1_fec_repeats", "");
        defaults.putBoolean(editor, "torsavo1_fec_id", true);
        defaults.putString(editor, "torsavo1_drive_level", "");
        defaults.putString(editor, "torsavo1_squelch", "");
        defaults.putString(editor, "torsavo1_busy_detection", "");
        defaults.putString(editor, "torsavo1_tuning_range", "");
        defaults.putString(editor, "torsavo1_leader_length", "");
        defaults.putString(editor, "torsavo1_trailer_length", "");
        defaults.putBoolean(editor, "torsavo1_cwid_enable", false);
        defaults.putBoolean(editor, "torsavo1_tx_level_enable", false);
        defaults.putString(editor, "torsavo1_tx_level", "");

        // Let the selected TNC type add its own defaults
        HardwareLayer instance = TransportRegistry.find(defaults.get("torsavo1_tnc_type"));
        // An unknown transport type adds nothing beyond the keys above.
        if (instance != null)
            instance.removeSettings(editor, preferences, defaults, context);
    }

    @Override
    public byte readByte() throws IOException {
        // PipedInputStream.read blocks until a byte is buffered and returns -1 only once the
        // writing side is closed and the buffer is drained.
        final int value = pipeIn.read();
        if (value < 0) throw new EOFException();
        // The mask keeps 0..255 before narrowing, e.g. a read of 200 becomes the byte -56.
        return (byte)(value & 0xff);
    }

    @Override
    public int readBytes(byte[] buffer, int offset, int length) throws IOException {
        int remain = length;
        int total = 0;
        while (remain != 0) {
            int actual = pipeIn.read(buffer, offset + total, remain);
            if (actual < 0) throw new EOFException();
            total += actual;
            remain -= actual;
        }
        return total;
    }

    @Override
    public String readLine() throws IOException { return (reader != null) ? readLineFrom(pipeIn) : null; }

    @Override
    public void pollIncoming() {
        if (reader != null) {
            // Calls readLine while the pipe reports buffered bytes; the returned lines are not
            // kept here, and an IOException just ends the draining.
            try {
                while (pipeIn.available() > 0) readLine();
            } catch (IOException e) { /* ignore  exception */ }
        }
    }

    public String getDisplayName(Context context) {
        return context.getString(R.string.label95);
    }

    public String getProtocolName() { return "TORSAVO1"; }

    @Override
    public boolean startSession(Context context) {
        // Looper.prepare gives the calling thread its own message loop and throws if that thread
        // already has one, so this may run only once per thread.
        Looper.prepare();
        return true;
    }

    @Override
    public void openTransport() {
        // The TorsavoSession.createPreflightCheck method opens the transport
    }

    @Override
    public void closeTransport() {
        // Closing the write end lets readers finish the buffered bytes and then hit end of stream,
        // so blocked reads end with EOFException.
        try { pipeOut.close(); } catch (IOException e) { /* Ignore error */ }
        if (tnc != null) {
            // The transport is told the current session mode before this session drops its
            // reference.
            tnc.onSessionModeChanged(getSessionMode());
            tnc = null;
        }
    }

    public void disconnect() {
        closeTransport();
    }

    @Override
    public void sendBytes(byte[] data) {
        // The running byte total is raised before the send is attempted.
        setTotalBytes(getTotalBytes() + data.length);
        tnc.sendData(data);
    }

    public void reportError(String description) {
        notifyUser(SeverityLevel.SEVERITY_LEVEL_ERROR, getService().getString(R.string.error33, description));
    }

    @Override
    public OperationResult createPreflightCheck() {
        boolean status = false;
        // When a transport is already held, nothing is done and the result reports failure.
        if (tnc == null) {
            // Find out which TNC is being used
            String tncName = getChannelState().settings.get("torsavo1_tnc_type");
            if (tncName == null) {
                String message = getService().getString(R.string.error21, getService().getString(R.string.error22));
                WoADService.postSessionNotification(getService(), SeverityLevel.SEVERITY_LEVEL_ERROR, message, getChannelState().getName(), R.string.error21);
            } else {
                // An already active transport of this type is reused; if it refuses to attach this
                // session, tnc is cleared.
                tnc = TransportRegistry.findActive(this, tncName, getChannelState().settings);
                if (tnc != null) {
                    status = tnc.attachSession(this);
                    if (!status) tnc = null;
                } else {
                    // Otherwise create a new TNC connection
                    tnc = TransportRegistry.create(this, tncName, getService(), getChannelState().settings);
                    if (tnc != null) {
                        status = tnc.connect(getService(), getChannelState());
                        if (!status) {
                            TransportRegistry.release(tnc);
                            tnc = null;
                        }
                    }
                }
            }
        }
        return new OperationResult(status, null);
    }

    public void handleText(String text) {
        // We received text, so we know there is a connection
        super.markConnected();
    }

    public void handleStatus(String text) {
        if (text.startsWith("STATUS")) {
            // We received a status update.
            String status = text.substring(6).trim();
            notifyUser(SeverityLevel.SEVERITY_LEVEL_INFO, getService().getString(R.string.info39, status));
        }
    }

    @Override
    public void writeText(String text) { tnc.sendData(text.getBytes()); }
    
    public void writePipe(byte[] buffer) {
        try {
            // A piped write blocks while the pipe buffer is full until a reader consumes it;
            // errors are dropped, so the data is lost.
            pipeOut.write(buffer);
        } catch (IOException e) { /* At this point, ignore exception */ }
    }

    @Override
    public boolean processPending() {
        // The disconnect goes out only if a transport is held, but the session is marked STOPPING
        // with a since value of 0 either way.
        if (tnc != null) tnc.sendDisconnect();
        WoADService.setSessionState(getChannelState(), SessionConfig.SessionState.STOPPING, 0);
        return true;
    }

    void loadSettings(SharedPreferences preferences, PreferenceMap defaults, Context context) {
        // Records version "2" in the map, then loads each key with its fallback.
        defaults.put("TORSAVO1_VERSION", "2");
        defaults.loadString(preferences, "torsavo1_tnc_type", "");
        defaults.loadString(preferences, "torsavo1_arq_bandwidth_mode", "");
        defaults.loadString(preferences, "torsavo1_arq_bandwidth", "");
        defaults.loadString(preferences, "torsavo1_arq_connect_request_repeats", "");
        defaults.loadString(preferences, "torsavo1_arq_timeout_seconds", "");
        defaults.loadString(preferences, "torsavo1_fec_frame_type", "");
        defaults.loadString(preferences, "torsavo1_fec_repeats", "");
        defaults.loadBoolean(preferences, "torsavo1_fec_id", true);
        defaults.loadString(preferences, "torsavo1_drive_level", "");
        defaults.loadString(preferences, "torsavo1_squelch", "");
        defaults.loadString(preferences, "torsavo1_busy_detection", "");
        defaults.loadString(preferences, "torsavo1_tuning_range", "");
        defaults.loadString(preferences, "torsavo1_leader_length", "");
        defaults.loadString(preferences, "torsavo1_trailer_length", "");
        defaults.loadBoolean(preferences, "torsavo1_cwid_enable", true);
        defaults.loadBoolean(preferences, "torsavo1_tx_level_enable", true);
        defaults.loadString(preferences, "torsavo1_tx_level", "");

        // Retrieve the TNC configuration

        HardwareLayer instance = TransportRegistry.find(preferences.getString("torsavo1_tnc_type", ""));
        if (instance != null)
            instance.migrateSettings(preferences, defaults, context);
    }

    TorsavoSession(WoADService service, MessageRepository messageRepository, SessionConfig sessionConfig) {
        super(service, messageRepository, sessionConfig);
        // On IOException every field is nulled, so readLine returns null and pollIncoming does
        // nothing.
        try {
            pipeIn = new PipedInputStream();
            pipeOut = new PipedOutputStream(pipeIn);
            reader = new BufferedReader(new InputStreamReader(pipeIn));
        } catch (IOException e) {
            pipeIn = null;
            pipeOut = null;
            tnc = null;
            reader = null;
        }
    }

    HardwareLayer getTnc() { return tnc; }
    void setTnc(HardwareLayer tnc) { this.tnc = tnc; }
}
