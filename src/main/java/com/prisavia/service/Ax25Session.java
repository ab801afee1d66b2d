/*
 * Adapts an AX.25 data link to the session interface of SessionBase. Outgoing bytes and text go to
 * the sink access point. Incoming frames, and a connect banner, are written into a piped stream
 * that readByte, readBytes and readLine consume. Link callbacks move the protocol controller,
 * close the transport or turn error codes into user notices. createPreflightCheck finds or starts
 * the TNC before use, and closeTransport tears down the pipe, the mdl access point and the TNC.
 * loadSettings and saveSettings move the packet_* keys through a PreferenceMap and pass
 * TNC-specific keys to the named modem.
 */
package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import ax25.Ax25Address2;
import ax25.Ax25Config;
import ax25.Ax25Frame;
import ax25.DataLinkError;
import ax25.Ax25DataLinkAccessPoint;
import ax25.ParamNegotiator;
import app.modem.ModemRegistry;
import app.modem.PhysicalLayer;
import datalink.ConfirmListener;
import datalink.ErrorListener;
import datalink.IndicationListener;
import datalink.NegotiateListener;
import app.protocol.ConnectionState;

import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.OperationResult;
import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Date;
import com.prisavia.woad.R;

public abstract class Ax25Session extends SessionBase implements
        NegotiateListener,
        IndicationListener,
        ErrorListener,
        ConfirmListener {

    /**
     * Built from the session settings in the full constructor; it stays null after the no-argument
     * constructor, and then createPreflightCheck never looks up a TNC.
     */
    private final Ax25Config link;
    /**
     * Set only through setMdl; closeTransport terminates it and then clears it.
     */
    private Ax25DataLinkAccessPoint mdl;
    /**
     * Target of every outgoing data and disconnect request; while it is null, sendBytes, writeText
     * and processPending skip the request.
     */
    private Ax25DataLinkAccessPoint sink;
    private PhysicalLayer tnc;
    /**
     * pipeOut feeds pipeIn: dataIndication and connectConfirm write into pipeOut, while readByte,
     * readBytes and (through reader) readLine and pollIncoming read from pipeIn.
     */
    private PipedInputStream pipeIn;
    private PipedOutputStream pipeOut;
    /**
     * Wraps pipeIn with the platform default charset and buffers it, so characters it has already
     * pulled in are no longer visible to readByte or readBytes.
     */
    private BufferedReader reader;

    /**
     * Leaves every field null, so no pipe exists and the reading methods have no stream.
     */
    Ax25Session() {
        super();
        this.link = null;
        this.mdl = null;
        this.sink = null;
        this.tnc = null;
        this.pipeIn = null;
        this.pipeOut = null;
        this.reader = null;
    }

    @Override
    protected void closeTransport() {

        // Closing the writing end lets readers of pipeIn reach end of stream once buffered data is
        // drained; readByte and readBytes then throw EOFException.
        try {
            this.pipeOut.close();
        } catch (IOException exception) {
            // ignore
        }
        if (this.mdl != null) {
            // mdl is cleared after terminate, so a repeated closeTransport from the disconnect,
            // terminate or failure callbacks skips it; tnc is closed but kept.
            this.mdl.terminate();
            this.setMdl(null);
        }
        if (this.tnc != null) {
            this.tnc.close();
        }
    }

    @Override
    public void dataForwardedIndication(int retries) {
        // Passes the retry count reported by the link straight to progress reporting.
        updateProgress(retries);
    }

    @Override
    public void negotiateConfirm() {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "Client mdlNegotiateConfirm", getSessionName());
    }

    @Override
    public void disconnectIndication() {
        this.closeTransport();
    }

    @Override
    public void sendBytes(byte[] bytes) {
        // The bytes are counted even when sink is null and nothing is sent; writeText adds nothing
        // to this total.
        setTotalBytes(getTotalBytes() + bytes.length);
        // Copying the field to a local keeps the null check and the call on the same object even
        // if setSink runs in between.
        Ax25DataLinkAccessPoint theSink = this.sink;
        if (theSink != null) {
            theSink.dataRequest(bytes);
        }
    }

    @Override
    public void writeText(String string) {
        Ax25DataLinkAccessPoint theSink = this.sink;
        if (theSink != null) {
            // String.getBytes encodes with the platform default charset.
            theSink.dataRequest(string.getBytes());
        }
    }

    Ax25Config getLink() {
        return this.link;
    }

    Ax25DataLinkAccessPoint getMdl() {
        return this.mdl;
    }

    Ax25DataLinkAccessPoint getSink() {
        return this.sink;
    }

    @Override
    public void pollIncoming() {

        if (this.reader == null) {
            return;
        }

        try {
            // Discards every character already readable. ready() keeps the loop from waiting for new
            // data.
            while (this.reader.ready()) {
                this.reader.read();
            }
        } catch (IOException exception) {
            // ignore
        }
    }

    PhysicalLayer getTnc() {
        return this.tnc;
    }

    @Override
    public boolean startSession(Context context) {

        // Looper.prepare gives the calling thread a message loop; Android throws if that thread
        // already has one, so this can succeed only once per thread.
        Looper.prepare();
        return true;
    }

    void setMdl(Ax25DataLinkAccessPoint mdl) {
        this.mdl = mdl;
    }

    void setSink(Ax25DataLinkAccessPoint sink) {
        this.sink = sink;
    }

    final void setTnc(PhysicalLayer tnc) {
        this.tnc = tnc;
    }

    @Override
    public boolean processPending() {
        // Returns true only when the controller already reports UNCONNECTED, after closing the
        // transport. Otherwise it asks the link to disconnect, marks the channel STOPPING with 0L
        // and returns false; in that branch the transport stays open.
        if (this.getProtocolController().getState() == ConnectionState.UNCONNECTED) {
            this.closeTransport();
            return true;
        } else {
            Ax25DataLinkAccessPoint theSink = this.sink;
            if (theSink != null) {
                theSink.disconnectRequest();
            }
            WoADService.setSessionState(this.getChannelState(), SessionConfig.SessionState.STOPPING, 0L);
            return false;
        }
    }

    @Override
    public void unitDataIndication(Ax25Frame frame) {
    }

    void loadSettings(SharedPreferences preferences, PreferenceMap protocol, Context context) {

        // AX25_VERSION is always set to "1", overwriting any earlier value; each packet_* key is
        // then copied from preferences.
        protocol.put("AX25_VERSION", "1");
        protocol.loadString(preferences, "packet_tnc_type", "");
        protocol.loadString(preferences, "packet_tx_delay", "");
        protocol.loadString(preferences, "packet_tx_tail", "");
        protocol.loadString(preferences, "packet_max_packet_length", "");
        protocol.loadString(preferences, "packet_max_frames", "");
        protocol.loadString(preferences, "packet_frack", "");
        protocol.loadString(preferences, "packet_persistence", "");
        protocol.loadString(preferences, "packet_slot_time", "");
        protocol.loadString(preferences, "packet_max_retries", "");

        // TNC-specific defaults load only when packet_tnc_type names a modem ModemRegistry knows.
        String tncName = preferences.getString("packet_tnc_type", "");
        PhysicalLayer tnc = ModemRegistry.findModem(tncName);
        if (tnc != null) {
            tnc.setDefaults(preferences, protocol, context);
        }
    }

    @Override
    public void dataIndication(Ax25Frame frame) {
        try {
            // Each received frame is written into the pipe for the reading methods; if the write
            // fails, the frame is dropped silently.
            frame.writeTo(this.pipeOut);
        } catch (IOException exception) {
            // ignore
        }
    }

    public String getDisplayName(Context context) {
        return context.getString(R.string.ax25_session_display_name);
    }

    @Override
    public void disconnectConfirm() {
        closeTransport();
    }

    @Override
    public void connectCreateIndication(Ax25Frame ax25Frame) {
        // ignore
    }

    public String getProtocolName() {
        return "PACKET";
    }

    @Override
    public OperationResult createPreflightCheck() {

        boolean ok = true;
        // Runs only when no TNC is attached yet and link exists; otherwise ok stays true. An
        // active modem found for the TNC type gives true. If none is found and creation returns
        // null, the result is false. A created modem that fails to start, or that starts but is
        // already closed, is released, removed from the active set and dropped, giving false. Only
        // a new modem that starts and stays open gives true.
        if (this.tnc == null && this.link != null) {
            String tncName = this.link.getTncType();

            setTnc(ModemRegistry.findActiveModem(tncName, getChannelState().settings));
            if (this.tnc == null) {
                setTnc(ModemRegistry.createModem(tncName, this.link, getService(), getChannelState().settings));
                ok = false;
                if (this.tnc != null) {
                    ok = this.tnc.start(getService(), getChannelState());
                    if (ok && this.tnc != null && this.tnc.isClosed())
                    {
                        this.tnc.release(this.getService());
                        ModemRegistry.removeActive(this.tnc);
                        setTnc(null);
                        ok = false;
                    } else if (!ok) {
                        this.tnc.release(this.getService());
                        ModemRegistry.removeActive(this.tnc);
                        setTnc(null);
                    }
                }
            }
        }

        return new OperationResult(ok, null);
    }

    @Override
    public byte readByte() throws IOException {
        // Blocks until a byte arrives. At end of stream read() returns -1, and an EOFException is
        // thrown.
        int value = this.pipeIn.read();
        if (value < 0) {
            throw new EOFException();
        }
        // The mask keeps the value in 0..255 and the cast maps it to a signed byte; for example,
        // 200 becomes -56.
        return (byte) (value & 255);
    }

    @Override
    public int readBytes(byte[] buffer, int offset, int count) throws IOException {
        int bytesRead = 0;
        // Loops until exactly count bytes are stored, because one pipe read may return fewer. For
        // example, count 10 with a first read of 4 then asks for 6 at offset + 4. A count of 0
        // returns 0 at once; end of stream partway through throws EOFException and leaves the
        // partial data in buffer.
        while (bytesRead != count) {
            int read = this.pipeIn.read(buffer, offset + bytesRead, count - bytesRead);
            if (read < 0) {
                throw new EOFException();
            }
            bytesRead += read;
        }
        return bytesRead;
    }

    @Override
    public void mdlErrorIndication(ParamNegotiator.ErrorCode errorCode) {

        // Starts at the generic message, so any code without a case below still yields text.
        int string = R.string.ax25_mdl_error_other;
        switch (errorCode) {
            case MDL_ERROR_A:
                string = R.string.ax25_mdl_error_a;
                break;
            case MDL_ERROR_B:
                string = R.string.ax25_mdl_error_b;
                break;
            case MDL_ERROR_C:
                string = R.string.ax25_mdl_error_c;
                break;
            case MDL_ERROR_D:
                string = R.string.ax25_mdl_error_d;
                break;
        }

        Context context = this.getService();
        String message = context.getString(string);
        this.notifyUser(SeverityLevel.SEVERITY_LEVEL_AX25_0, message);
    }

    @Override
    public void connectIndication() {
        // The state is set to CONNECTED before the controller is handed a null line through
        // processLine.
        this.getProtocolController().setState(ConnectionState.CONNECTED);
        this.getProtocolController().processLine(null, false);
    }

    void saveSettings(SharedPreferences.Editor editor, SharedPreferences preferences, PreferenceMap protocol, Context context) {

        // Each key gets a fixed value whatever preferences holds; preferences is only passed on to
        // the modem below.
        protocol.putString(editor, "packet_tnc_type", "AFSK");
        protocol.putString(editor, "packet_tx_delay", Integer.toString(300));
        protocol.putString(editor, "packet_tx_tail", Integer.toString(20));
        protocol.putString(editor, "packet_max_packet_length", Integer.toString(128));
        protocol.putString(editor, "packet_max_frames", Integer.toString(4));
        protocol.putString(editor, "packet_frack", Integer.toString(4));
        protocol.putString(editor, "packet_persistence", Integer.toString(64));
        protocol.putString(editor, "packet_slot_time", Integer.toString(300));
        protocol.putString(editor, "packet_max_retries", Integer.toString(10));

        // The modem is looked up by the packet_tnc_type held in protocol, not in preferences.
        PhysicalLayer tnc = ModemRegistry.findModem(protocol.get("packet_tnc_type"));
        if (tnc != null) {
            tnc.saveSettings(editor, preferences, protocol, context);
        }
    }

    @Override
    public void connectConfirm(String tags) {

        String formattedTime = DateFormatUtils.formatDate(new Date(), DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE_TIME);

        try {
            // The banner goes into the same pipe as received data and ends in a carriage return,
            // so readLine returns it as its own line ahead of later data. For example, tags "A"
            // gives "*** Connected to A at " followed by the local date-time.
            String message = String.format("*** Connected to %1$s at %2$s\r", tags, formattedTime);
            this.pipeOut.write(message.getBytes());
        } catch (IOException exception) {
            // ignore
        }

        // markConnected runs even if the banner write failed.
        this.markConnected();
    }

    @Override
    public String readLine() throws IOException {

        BufferedReader theReader = this.reader;
        if (theReader != null) {
            // Returns null when no reader exists, and also, per BufferedReader, at end of stream
            // after closeTransport closes the pipe.
            return theReader.readLine();
        }

        return null;
    }

    @Override
    public void terminateIndication() {
        this.closeTransport();
    }

    @Override
    public void errorIndication(DataLinkError dataLinkError) {

        // Starts at the generic message, so any error without a case below still yields text.
        int string = R.string.ax25_dl_error_other;
        switch (dataLinkError) {
            case DL_ERROR_A:
                string = R.string.ax25_dl_error_a;
                break;
            case DL_ERROR_B:
                string = R.string.ax25_dl_error_b;
                break;
            case DL_ERROR_C:
                string = R.string.ax25_dl_error_c;
                break;
            case DL_ERROR_D:
                string = R.string.ax25_dl_error_d;
                break;
            case DL_ERROR_E:
                string = R.string.ax25_dl_error_e;
                break;
            case DL_ERROR_F:
                string = R.string.ax25_dl_error_f;
                break;
            case DL_ERROR_G:
                string = R.string.ax25_dl_error_g;
                break;
            case DL_ERROR_H:
                string = R.string.ax25_dl_error_h;
                break;
            case DL_ERROR_I:
                string = R.string.ax25_dl_error_i;
                break;
            case DL_ERROR_J:
                string = R.string.ax25_dl_error_j;
                break;
            case DL_ERROR_K:
                string = R.string.ax25_dl_error_k;
                break;
            case DL_ERROR_L:
                string = R.string.ax25_dl_error_l;
                break;
            case DL_ERROR_M:
                string = R.string.ax25_dl_error_m;
                break;
            case DL_ERROR_N:
                string = R.string.ax25_dl_error_n;
                break;
            case DL_ERROR_O:
                string = R.string.ax25_dl_error_o;
                break;
            case DL_ERROR_P:
                string = R.string.ax25_dl_error_p;
                break;
            case DL_ERROR_Q:
                string = R.string.ax25_dl_error_q;
                break;
            case DL_ERROR_R:
                string = R.string.ax25_dl_error_r;
                break;
            case DL_ERROR_S:
                string = R.string.ax25_dl_error_s;
                break;
            case DL_ERROR_T:
                string = R.string.ax25_dl_error_t;
                break;
            case DL_ERROR_U:
                string = R.string.ax25_dl_error_u;
                break;
            case DL_ERROR_V:
                string = R.string.ax25_dl_error_v;
                break;
            case DL_ERROR_Y:
                string = R.string.ax25_dl_error_y;
                break;
        }

        Context context = this.getService();
        String message = context.getString(string);
        // The same text is reported at the AX.25 level and again as a warning.
        this.notifyUser(SeverityLevel.SEVERITY_LEVEL_AX25_0, message);
        this.notifyUser(SeverityLevel.SEVERITY_LEVEL_WARNING, message);
    }

    @Override
    public boolean connectQueryIndication(Ax25Address2 remoteStationAddress) {
        // Returns false for every remote address.
        return false;
    }

    @Override
    public void failureIndication(Exception exception) {
        // The transport is closed even when exception is null; only a non-null exception produces
        // an error notice carrying its message.
        this.closeTransport();
        if (exception != null) {
            String errorMessage = this.getService().getString(
                    R.string.ax25_link_failure,
                    exception.getMessage());
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, errorMessage, this.getSessionName());
        }
    }

    Ax25Session(WoADService service, MessageRepository repository, SessionConfig settings) {
        super(service, repository, settings);

        // link is built from settings.settings and the service.
        this.link = new Ax25Config(settings.settings, service);
        this.mdl = null;
        this.sink = null;
        this.tnc = null;

        // --- Initialize pipes ---
        this.pipeIn = null;
        this.pipeOut = null;
        this.reader = null;
        try {
            this.pipeIn = new PipedInputStream();
            // Connecting pipeOut to pipeIn here makes anything written to pipeOut readable from
            // pipeIn and reader.
            this.pipeOut = new PipedOutputStream(this.pipeIn);
            this.reader = new BufferedReader(new InputStreamReader(this.pipeIn));
        } catch (IOException e) {
            // If connecting fails, all three stay null, so readLine returns null and pollIncoming
            // returns at once.
            this.pipeIn = null;
            this.pipeOut = null;
            this.reader = null;
        }
    }
}
