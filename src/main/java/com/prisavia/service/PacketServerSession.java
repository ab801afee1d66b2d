package com.prisavia.service;

import android.content.Context;

import com.prisavia.common.OperationResult;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;

import tnc.TncConnection;

/*
Represents an inbound connection from another packet client, bound to a channel of the
TNC connection's multiplexer.
 */
public class PacketServerSession extends SolnovexSession {

    private final Byte packetChannel;

    /**
     * Create the session for an inbound packet connection.
     *
     * @param session   A reference to the parent session.
     */
    public PacketServerSession(SessionBase session, TncConnection connection, SessionConfig properties,
                        String friendlyCallsign, Byte packetChannel) {
        // The remote callsign is the friendly callsign as given, and the session name gains it in
        // parentheses.
        super(session.getService(), session.getServiceContext(), properties);
        String remoteCallsign = friendlyCallsign;

        // Set the callsign(s)
        parseCallsigns(remoteCallsign);

        setSessionMode(SessionBase.SessionMode.SESSION_MODE_P2P_PACKET_SERVER);

        // This must be set here, because startSession takes the listener's multiplexer as its
        // sender.
        setListener(connection);

        this.packetChannel = packetChannel;

        // Because rowId is 0 rather than -1, onSessionEnd removes this session from both the
        // service and the session manager.
        getChannelState().rowId = 0;
        getChannelState().state = SessionConfig.SessionState.RUNNING;
        getChannelState().protocol = WoADService.getInstance().getString(R.string.hint_session_packet);
        // We don't auto-start
        getChannelState().enabled = false;

        // Update the name of this session to include the callsign
        getChannelState().name = getChannelState().name + " (" + friendlyCallsign + ")";
    }

    @Override
    public void openTransport() {
        // Don't need a transport.
    }

    @Override
    public boolean startSession(Context sessionContext) {
        super.startSession(sessionContext);
        setSender(getListener().getFrameSink());
        // Order: the sender is set and this session is registered on packetChannel before it is
        // marked connected and starts reading.
        getSender().registerSession(this, packetChannel);
        markConnected();
        readIncomingLines();
        return true;
    }

    @Override
    public void onSessionEnd() {
        if (getChannelState().rowId != -1) {
            WoADService.getInstance().removeSession(getChannelState());
            WoADService.getSessionManager().remove(getChannelState());
        }
    }

    @Override
    public void markConnected() {
        super.markConnected();
        getProtocolController().processLine(null, false);
    }

    @Override
    public OperationResult createPreflightCheck() {
        // Always passes, since there is no transport of its own to check.
        return new OperationResult(true, null);
    }

}
