/*
 * Abstract socket session that fixes the protocol name "TELNET_P2P" and its display title, passing
 * every constructor straight through to SocketSession.
 */
package com.prisavia.service;

import android.content.Context;

import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;

import java.net.Socket;

public abstract class TelnetP2pSession extends SocketSession {

    TelnetP2pSession() {
    }

    TelnetP2pSession(Socket socket, WoADService service, MessageRepository messageRepo, SessionConfig config) {
        super(socket, service, messageRepo, config);
    }

    TelnetP2pSession(WoADService service, MessageRepository messageRepo, SessionConfig config) {
        super(service, messageRepo, config);
    }

    public String getProtocolTitle(Context context) {
        return context.getString(R.string.msg_fragment_title_telnet_p2p);
    }

    public String getProtocolName() {
        return "TELNET_P2P";
    }

}
