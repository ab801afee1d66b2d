/*
 * Holds two fixed lists of session handlers, built once in the static block, and answers lookups
 * against them by protocol value. Each method taking a SessionConfig picks altHandlers when
 * settings.terminal is true and handlers otherwise, then uses the first handler whose getValue
 * equals settings.protocol; when nothing matches, each method returns its own fallback.
 * collectModes turns a list into parallel display-name and id lists.
 */
package com.prisavia.service;

import android.content.Context;

import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageRepository;

import protocol.SessionProtocol;

import java.util.ArrayList;

/**
 * All handled protocols
 */
public abstract class ModemRegistry {

    /**
     * names and ids are parallel: index i of each describes the same handler. The 7 is only an
     * initial capacity.
     */
    public static class ModeNames {
        public final ArrayList names;
        public final ArrayList ids;

        ModeNames() {
            names = new ArrayList(7);
            ids = new ArrayList(7);
        }
    }

    /**
     * All protocol handlers
     */
    private static final ArrayList handlers;
    /**
     * List used for terminal sessions; the shared session types appear in both lists as separate
     * instances.
     */
    private static final ArrayList altHandlers;

    static {
        // handlers ends with 13 entries and altHandlers with 6; the 11 and 5 given to the
        // constructors are only initial capacities.
        handlers = new ArrayList(11);
        // Order matters: lookups return the first match, and collectModes keeps the first display
        // name for each protocol name.
        handlers.add(new TelnetWinlinkSession());
        handlers.add(new TelnetP2pClient());
        handlers.add(new TelnetP2pServer());
        handlers.add(new PacketClientSession());
        handlers.add(new PacketListenerSession());

        altHandlers = new ArrayList(5);
        altHandlers.add(new TelnetTerminalClient());
        altHandlers.add(new PacketClientSession());

        handlers.add(new TorsavoOutgoingSession());
        handlers.add(new TorsavoListenerSession());
        handlers.add(new VaraHfOutgoingSession());
        handlers.add(new VaraHfIncomingSession());
        handlers.add(new VaraFmClientSession());
        handlers.add(new VaraFmIncomingSession());
        handlers.add(new SolnovexOutgoingSession());
        handlers.add(new SolnovexListenerSession());

        altHandlers.add(new TorsavoOutgoingSession());
        altHandlers.add(new VaraHfOutgoingSession());
        altHandlers.add(new VaraFmClientSession());
        altHandlers.add(new SolnovexOutgoingSession());
    }

    public static MainActivity.PermissionResult dispatch(MainActivity activity, SessionConfig settings, int requestCode) {
        ArrayList chosen = settings.terminal ? altHandlers : handlers;
        for (Object o : chosen) {
            SessionProtocol handler = (SessionProtocol) o;
            // A null settings.protocol matches no handler, so the method falls back to
            // CHECK_PERMISSION_COMPLETE.
            if (handler.getValue().equals(settings.protocol)) {
                return handler.getPermissionState(activity, settings, requestCode);
            }
        }
        return MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE;
    }

    public static boolean canConnect(MainActivity activity, SessionConfig settings) {
        ArrayList chosen = settings.terminal ? altHandlers : handlers;
        for (Object o : chosen) {
            SessionProtocol handler = (SessionProtocol) o;
            if (handler.getValue().equals(settings.protocol)) {
                // When no handler matches, the result counts as ready.
                return handler.checkTncReady(activity, settings);
            }
        }
        return true;
    }

    public static boolean canDisconnect(MainActivity activity, SessionConfig settings) {
        ArrayList chosen = settings.terminal ? altHandlers : handlers;
        for (Object o : chosen) {
            SessionProtocol handler = (SessionProtocol) o;
            if (handler.getValue().equals(settings.protocol)) {
                // Delegates to canStart; when no handler matches, the method returns true.
                return handler.canStart(activity, settings);
            }
        }
        return true;
    }

    public static SessionProtocol findHandler(String name) {
        // Searches handlers only, even for terminal settings; findAltHandler covers altHandlers.
        return findHandlerIn(name, handlers);
    }

    /**
     * Returns null when name matches nothing.
     */
    public static SessionProtocol findHandlerIn(String name, ArrayList list) {
        for (Object o : list) {
            SessionProtocol dc = (SessionProtocol) o;
            if (dc.getValue().equals(name)) {
                return dc;
            }
        }
        return null;
    }

    public static SessionProtocol findAltHandler(String name) {
        return findHandlerIn(name, altHandlers);
    }

    static SessionBase createConnection(SessionConfig settings, WoADService service, MessageRepository repository) {
        ArrayList chosen = settings.terminal ? altHandlers : handlers;
        for (Object o : chosen) {
            SessionProtocol dc = (SessionProtocol) o;
            String protocolName = dc.getValue();
            if (protocolName.equals(settings.protocol)) {
                // Returns whatever the matched handler's createSession gives; the method returns
                // null when no handler's value matches.
                return dc.createSession(service, repository, settings);
            }
        }
        return null;
    }

    /**
     * One entry per kind: where two handlers (the two directions of a kind) share a
     * getProtocolName, only the first one's display name is kept.
     */
    public static ModeNames collectModes(Context context, boolean terminal) {
        ArrayList chosen = terminal ? altHandlers : handlers;
        ModeNames modeNames = new ModeNames();
        for (Object o : chosen) {
            SessionProtocol dc = (SessionProtocol) o;
            String displayName = dc.getDisplayName(context);
            // ids.contains compares with equals. For example, two handlers that both report
            // protocol name X add a single entry, named by the first one.
            if (!modeNames.ids.contains(dc.getProtocolName())) {
                modeNames.names.add(displayName);
                modeNames.ids.add(dc.getProtocolName());
            }
        }
        return modeNames;
    }
}
