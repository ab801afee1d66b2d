/*
 * Server side of one incoming AX.25 peer connection, created by the listener from the frame that
 * asked to connect. The constructor names the channel after the caller, marks it running and keeps
 * that frame. startSession rebuilds the caller's address and digipeater path from the frame,
 * creates a data link toward it, replays the frame into the link's state machine, then marks the
 * session connected and starts reading. markConnected also pushes an initial null line to the
 * protocol controller. onSessionEnd removes the session from the service and unregisters it from
 * the session manager.
 */
package com.prisavia.service;

import android.content.Context;

import ax25.Ax25Address;
import ax25.Ax25DataLinkAccessPoint;
import ax25.Ax25Frame;
import ax25.Ax25Address2;
import com.prisavia.common.OperationResult;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;
import app.modem.PhysicalLayer;

public class PacketP2pServerSession extends Ax25Session {

    /**
     * Holds the connect-request frame from construction until startSession replays it, then is set
     * to null; after a successful start it must not be read again.
     */
    private Ax25Frame config;

    /**
     * Instantiate a session in response to an incoming P2P connection request.
     *
     * @param listenerSession Listener session that received the request.
     * @param physicalLayer TNC of the listener.
     * @param config SessionConfig object.
     * @param ackFrame Frame that requested the connection.
     */
    public PacketP2pServerSession(final SessionBase listenerSession, final PhysicalLayer physicalLayer, final SessionConfig config,
                                  final Ax25Frame ackFrame) {
        // The row id is set to 0, which lets onSessionEnd's cleanup run. The state starts as
        // running and disabled. The caller's display name is appended in parentheses so several
        // concurrent peers remain distinguishable.
        super(listenerSession.getService(), listenerSession.getServiceContext(), config);
        parseCallsigns(ackFrame.getSource().getDisplayName());
        setSessionMode(SessionBase.SessionMode.SESSION_MODE_P2P_PACKET_SERVER);
        // TNC
        setTnc(physicalLayer);
        // Config
        this.config = ackFrame;
        // Session info
        getChannelState().rowId = 0;
        getChannelState().state = SessionConfig.SessionState.RUNNING;
        getChannelState().statusText = WoADService.getInstance().getString(R.string.msg_incoming_session_summary_socket_p2p_server);
        getChannelState().enabled = false;
        // Client title (client callsign)
        getChannelState().name += " (" + ackFrame.getSource().getDisplayName() + ")";
    }

    @Override
    public void openTransport() {
        // No underlying stream state to open
    }

    @Override
    public boolean startSession(Context context) {
        // Digipeaters are copied in frame order. A second one is looked up only when a first
        // exists. With no source address, no link is created and true is returned. Otherwise the
        // request frame is fed to the new link's state machine before markConnected, so the link
        // has the connect frame before the session is marked connected.
        super.startSession(context);
        // Start the incoming AX.25 connection
        Ax25Address digipeater1 = null;
        Ax25Address digipeater2 = null;
        Ax25Address2 d1 = config.getDigipeater(0);
        if (d1 != null) {
            digipeater1 = new Ax25Address(d1.getCallsign(), d1.getSsid());
            Ax25Address2 d2 = config.getDigipeater(1);
            if (d2 != null) {
                digipeater2 = new Ax25Address(d2.getCallsign(), d2.getSsid());
            }
        }
        Ax25Address fromAddress = null;
        Ax25Address2 from = config.getSource();
        if (from != null) {
            fromAddress = new Ax25Address(from.getCallsign(), from.getSsid());
            setMdl(Ax25DataLinkAccessPoint.create(getLink(), this,
                    this,
                    this,
                    this,
                    getTnc(),
                    new Ax25Address(getChannelState().extraA, (byte) getChannelState().extraB),
                    fromAddress,
                    digipeater1,
                    digipeater2,
                    getChannelState().name));
            if (getMdl() != null) {
                setSink(getMdl());
                // Add the initial frame to the link queue
                getMdl().getStateMachine().onDataIndication(this.config, false);
                config = null;
                // Mark the session as connected
                markConnected();
                // Start the incoming connection (reader) thread
                readIncomingLines();
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void markConnected() {
        super.markConnected();
        // After the base bookkeeping, a null line is handed to the protocol controller so it can
        // act before any peer data arrives.
        getProtocolController().processLine(null, false);
    }

    @Override
    public OperationResult createPreflightCheck() {
        return new OperationResult(true, null);
    }

    @Override
    public boolean connectQueryIndication(final Ax25Address2 destAddress) {
        return true;
    }

    @Override
    public void onSessionEnd() {
        // Cleanup is skipped only when the row id is -1. The constructor sets 0, so removal from
        // the service and the session manager happens unless the id is changed elsewhere.
        if (getChannelState().rowId != -1) {
            WoADService.getInstance().removeSession(getChannelState());
            WoADService.getSessionManager().unregister(getChannelState());
        }
    }

}
