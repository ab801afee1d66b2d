/*
 * Serves one caller handed over by the listener. The constructor takes the listener's service and
 * repository, a separate channel state and the shared TNC, then attaches itself to the TNC and
 * takes a private identity. startSession marks the controller connected, lets the protocol send
 * first, and reads lines until input ends.
 */
package com.prisavia.service;

import android.content.Context;

import app.alravex.HardwareLayer;
import com.prisavia.common.OperationResult;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.R;

/**
 * A session for one caller connected to the Torsavo listener.
 */
public final class TorsavoServerSession extends TorsavoSession {

    public TorsavoServerSession(SessionBase listener, HardwareLayer tnc, SessionConfig channelState, final String callsign) {
        super(listener.getService(), listener.getServiceContext(), channelState);
        parseCallsigns(callsign);
        setSessionMode(SessionMode.SESSION_MODE_P2P_PACKET_SERVER);
        setTnc(tnc);
        // Tell the TNC we now exist
        getTnc().attachSession(this);
        // Change the session to our own private identity
        getChannelState().rowId = 0;
        getChannelState().state = SessionConfig.SessionState.RUNNING;
        getChannelState().statusText = WoADService.getInstance().getString(R.string.session_torsavo_server);
        getChannelState().enabled = false;
        // A name "Port" becomes "Port (Y)" for caller "Y".
        getChannelState().name += " (" + callsign + ")";
    }

    @Override
    public boolean startSession(Context context) {
        super.startSession(context);
        markConnected();
        readIncomingLines();

        // Reports success whatever the base start or the reading returned.
        return true;
    }

    @Override
    public void onSessionEnd() {
        // Replaces the base end handling entirely: no state change, notice, progress reset or
        // reconnect, only removal from the service and the session manager.
        if (getChannelState().rowId != -1) {
            WoADService.getInstance().removeSession(getChannelState());
            WoADService.getSessionManager().remove(getChannelState());
        }
    }

    @Override
    public void markConnected() {
        super.markConnected();
        // let the protocol send its first line
        getProtocolController().processLine(null, false);
    }

    @Override
    public OperationResult createPreflightCheck() {
        return new OperationResult(true, null);
    }
}
