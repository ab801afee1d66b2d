/*
 * Base for SOLNOVEX packet sessions. saveConfig writes default packet parameters as decimal
 * strings, and configure loads the same keys back into the defaults map, so adding a parameter
 * means changing both methods. attachListener uses the device manufacturer and model in the
 * channel settings to find a device protocol. createPreflightCheck makes sure a TNC listener
 * exists before the session runs: it reuses one from TncRegistry, or creates one and connects it,
 * and reports whether that worked.
 */
package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;

import app.solnovex.DeviceProtocol;
import app.solnovex.TncProfiles;
import com.prisavia.common.OperationResult;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;
import tnc.TncConnection;
import tnc.TncRegistry;

/**
 * Base class for SOLNOVEX sessions.
 */
public abstract class SolnovexSession extends AbstractSession {

    SolnovexSession() { }

    /**
     * Passes everything to AbstractSession; SOLNOVEX behaviour comes only from the overrides
     * below.
     */
    SolnovexSession(WoADService service, MessageRepository messageRepository,
                  SessionConfig config) {
        super(service, messageRepository, config);
    }

    @Override
    void saveConfig(SharedPreferences.Editor editor, SharedPreferences preferences,
                    PreferenceMap defaults, Context context) {
        super.saveConfig(editor, preferences, defaults, context);
        // Each default goes through Integer.toString, so it is stored as a string, matching the
        // loadString calls in configure.
        defaults.putString(editor, "packet_tx_delay", Integer.toString(300));
        defaults.putString(editor, "packet_tx_tail", Integer.toString(20));
        defaults.putString(editor, "packet_max_packet_length",
                Integer.toString(128));
        defaults.putString(editor, "packet_max_frames", Integer.toString(4));
        defaults.putString(editor, "packet_frack", Integer.toString(4));
        defaults.putString(editor, "packet_persistence", Integer.toString(64));
        defaults.putString(editor, "packet_slot_time", Integer.toString(300));
        defaults.putString(editor, "packet_max_retries", Integer.toString(10));
        // The mode default comes from a string resource through the Context; configure uses the
        // same resource as its fallback, so both methods agree on it.
        defaults.putString(editor, "packet_solnovex_mode", context.getString(R.string.solnovex_mode_set));
        // TNC-specific preferences are handed to TncRegistry only after the packet keys are
        // written; configure calls the same registry last.
        TncRegistry.putPreferences(editor, preferences, defaults, context);
    }

    @Override
    void configure(SharedPreferences preferences, PreferenceMap defaults, Context context) {
        super.configure(preferences, defaults, context);
        // The version marker is put directly rather than loaded from preferences, so it always
        // comes from this code and not from stored data.
        defaults.put("SOLNOVEX_VERSION", "1");
        // The numeric keys fall back to an empty string, not to the numbers written by saveConfig,
        // so an unset preference loads as "".
        defaults.loadString(preferences, "packet_tx_delay", "");
        defaults.loadString(preferences, "packet_tx_tail", "");
        defaults.loadString(preferences, "packet_max_packet_length", "");
        defaults.loadString(preferences, "packet_max_frames", "");
        defaults.loadString(preferences, "packet_frack", "");
        defaults.loadString(preferences, "packet_persistence", "");
        defaults.loadString(preferences, "packet_slot_time", "");
        defaults.loadString(preferences, "packet_max_retries", "");
        defaults.loadString(preferences, "packet_solnovex_mode", context.getString(R.string.solnovex_mode_set));
        TncRegistry.clearPreferences(preferences, defaults, context);
    }

    public String getDescription(Context context) {
        return context.getString(R.string.session_packet_description);
    }

    @Override
    public void attachListener(TncConnection listener) {
        // Both lookup keys come from the channel settings; a manufacturer/model pair that
        // TncProfiles does not know yields null.
        DeviceProtocol protocol = TncProfiles.findDevice(
                getChannelState().settings.get("packet_solnovex_device_manufacturer"),
                getChannelState().settings.get("packet_solnovex_device_model"));
        // With no matching device protocol, the listener is not passed on and the method does
        // nothing.
        if (protocol != null) protocol.isReady(listener);
    }

    public String getProtocolName() {
        return "SOLNOVEX";
    }

    @Override
    public OperationResult createPreflightCheck() {
        // Starts as true, so the check passes without doing anything when a listener is already
        // set or resources is null.
        boolean status = true;
        if (getListener() == null && resources != null) {
            // Default to a USB connection
            String connectionType = getChannelState().settings.getString(
                    "solnovex_tnc_connection_type", "USB");

            // See if we already have one...
            setListener(TncRegistry.findSession(connectionType, getChannelState().settings));
            // A listener found in the registry is reused as is, with no connect attempt; only a
            // newly created one is connected.
            if (getListener() == null) {
                // Create an appropriate listener
                setListener(TncRegistry.create(connectionType, resources, getService(),
                        getChannelState().settings));

                // Attempt to connect if we were able to construct a listener
                if (getListener() != null) {
                    // Attempting to connect to the TNC
                    status = getListener().connect(getService(), getChannelState(), getCallsignWithSsid());
                    // On a failed connect the listener is unregistered and cleared, so
                    // getListener() is null again and the next preflight goes through lookup and
                    // creation again.
                    if (!status) {
                        // Discard the listener if we were unable to connect
                        TncRegistry.unregister(getListener());
                        setListener(null);
                    }
                } else {
                    // The factory returned no listener for this connection type, so the check
                    // fails.
                    status = false;
                }
            }
        }
        // The result carries only the status; the second argument is always null here.
        return new OperationResult(status,null);
    }
}
