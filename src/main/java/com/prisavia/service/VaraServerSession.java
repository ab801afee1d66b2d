package com.prisavia.service;

import android.content.Context;

import app.vara.HardwareLayer;
import com.prisavia.common.OperationResult;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;

/**
 * An ephemeral session created when a listening session accepts an incoming connection
 * from a remote station. It shares the listener's hardware layer and is removed from the
 * service when it ends.
 */
public final class VaraServerSession extends VaraBaseSession {

    /**
     * Creates a server session for an incoming connection.
     * @param parent the listening session that accepted the connection
     * @param layer the hardware layer of the parent
     * @param config the cloned configuration from the parent
     * @param callsign the callsign parsed from the incoming VARA protocol
     */
    public VaraServerSession(SessionBase parent, HardwareLayer layer, SessionConfig config,
                             String callsign) {
        super(parent.getService(), parent.getServiceContext(), config);

        // Set the callsign and session mode
        parseCallsigns(callsign);
        setSessionMode(SessionBase.SessionMode.SESSION_MODE_P2P_PACKET_SERVER);

        // Use the parent's hardware layer and attach to it
        setHardwareLayer(layer);
        // The layer must be set first so getHardwareLayer returns the parent's layer; listener and
        // server share that one layer.
        getHardwareLayer().attachSession(this);

        // We are ephemeral; do not assign a row ID
        getChannelState().rowId = 0;
        // The state is set to RUNNING directly instead of through a start sequence.
        getChannelState().state = SessionConfig.SessionState.RUNNING;
        // Any parent other than VaraFmIncomingSession gets the HF protocol label.
        if (parent instanceof VaraFmIncomingSession)
            getChannelState().protocol = WoADService.getInstance().getString(R.string.session_vara_fm);
        else
            getChannelState().protocol = WoADService.getInstance().getString(R.string.session_vara_hf);
        // With a parent named "Listener" and callsign "ABC", the name becomes "Listener (ABC)".
        getChannelState().enabled = false;
        // Add the call sign to the name
        getChannelState().name = getChannelState().name + " (" + callsign + ")";
    }

    @Override
    public void onSessionEnd() {
        // Removal is skipped only when rowId is -1; otherwise the config leaves both the service
        // and the session manager.
        if (getChannelState().rowId != -1) {
            WoADService.getInstance().removeSession(getChannelState());
            WoADService.getSessionManager().remove(getChannelState());
        }
    }

    @Override
    public boolean startSession(Context context) {
        // Super's result is ignored and true is always returned. markConnected runs first so the
        // protocol controller is updated before lines are read.
        super.startSession(context);
        markConnected();
        readIncomingLines();
        return true;
    }

    @Override
    public void markConnected() {
        super.markConnected();

        // Notify the protocol controller of the change
        getProtocolController().processLine(null, false);
    }

    @Override
    public OperationResult createPreflightCheck() {
        // Always passes with no message; this session uses the layer handed over at construction.
        return new OperationResult(true,null);
    }
}
