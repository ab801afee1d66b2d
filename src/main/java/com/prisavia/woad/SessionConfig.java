package com.prisavia.woad;

import android.content.Context;
import android.content.res.Resources;

import com.prisavia.common.DateFormatUtils;

import java.util.Date;

/**
 * Contains the options for a session with a particular agent.
 *
 */
public class SessionConfig {
    /**
     * The possible states for a session.
     */
    public enum SessionState {
        /**
         * The state is unknown.
         */
        UNKNOWN,
        /**
         * The session has not been started.
         */
        STOPPED,
        /**
         * The session is in the process of stopping.
         */
        STOPPING,
        /**
         * The session has been started.
         */
        RUNNING,
        /**
         * The session exists but is waiting to start.
         */
        WAITING
    }

    /**
     * The options for the sending and receiving message modes.
     */
    public enum MessageMode {
        /**
         * send and receive messages
         */
        MESSAGE_TX_AND_RX,
        /**
         * send messages only
         */
        MESSAGE_TX_ONLY,
        /**
         * receive messages only
         */
        MESSAGE_RX_ONLY,
        /**
         * send messages and then ask for messages
         */
        MESSAGE_TX_AND_ASK_RX,
        /**
         * ask for messages only
         */
        MESSAGE_ASK_RX
    }

    /**
     * The internal ID for this session config.
     */
    public int rowId = 0;
    /**
     * The user-provided name for this session config.
     */
    public String name;
    /**
     * The protocol name for this session config. This is the constant for the agent to use for this session.
     */
    public String protocol = "TELNET_WINLINK";
    /**
     * The mutually exclusive state that this session config is currently in.
     */
    public SessionState state = SessionState.STOPPED;
    /**
     * Additional state information about this session config.
     */
    public String statusText = "";
    /**
     * The number of minutes to wait between automatic connection attempts.
     */
    public int autoConnectPeriod = 60;
    /**
     * Whether this session config should be automatically connected periodically,
     * every {@link #autoConnectPeriod} minutes.
     */
    public boolean autoConnect = false;
    /**
     * Whether this session config should automatically start.
     */
    public boolean autoStart = false;
    /**
     * Whether this session config is enabled for use.
     */
    public boolean enabled = true;
    /**
     * Any user notes that describe this session config.
     */
    public String notes = "";

    /**
     * Both rates start at 0 and a copied config resets them to 0, so rates are never carried over
     * to a copy.
     */
    public float minRate = 0.0f;
    public float maxRate = 0.0f;

    /**
     * The optional modifiers for the session config.
     */
    public String extraA = null;
    /**
     * The optional modifiers for the session config.
     */
    public int extraB = 0;
    /**
     * The optional modifiers for the session config.
     */
    public String extraC = null;
    /**
     * The optional modifiers for the session config.
     */
    public String extraD = null;
    /**
     * The optional modifiers for the session config.
     */
    public String extraE = null;
    /**
     * The optional modifiers for the session config.
     */
    public String extraF = null;
    /**
     * Whether this session is busy.
     */
    public boolean busy = false;
    /**
     * Whether this session is active.
     */
    public boolean active = false;
    /**
     * What send/rec modes are currently supported in this session.
     */
    public MessageMode messageMode = MessageMode.MESSAGE_TX_AND_RX;
    /**
     * Time stamp (in milliseconds) that is shown while this session config is in the WAITING {@link #state}.
     */
    public long stateSince = 0L;
    /**
     * Settings (properties) for the protocol/agent of this session.
     */
    public PreferenceMap settings = new PreferenceMap();
    /**
     * Whether this is a telnet terminal session.
     */
    public boolean terminal = false;

    /**
     * Format the auto-connect text.
     * @param res resources to read localized format from
     * @param autoStart_ whether the session starts automatically
     * @param autoConnect_ whether auto-connect attempts will occur
     * @param period the auto-connect period in minutes
     * @return a formatted string value that describes the auto-connect setting to the user
     */
    public static String formatCountText(Resources res, boolean autoStart_, boolean autoConnect_, int period) {
        // Checks run from most to least specific: auto-start with auto-connect, then auto-connect
        // alone, then auto-start alone. A negative period skips both periodic texts and falls
        // through to the disabled or manual text. The period is both the plural quantity and the
        // format argument; for example, 60 picks the plural form and shows 60.
        if ((autoStart_ && autoConnect_) && period >= 0)
            return res.getQuantityString(R.plurals.session_periodic_connect, period, period);
        else if (autoConnect_ && period >= 0)
            return res.getQuantityString(R.plurals.session_periodic_connect_after_disconnect, period, period);
        else if (autoStart_)
            return res.getString(R.string.session_periodic_connect_disabled);
        else
            return res.getString(R.string.session_periodic_connect_manual);
    }

    /**
     * Convenience method for converting from enum SessionState to text for display.
     * @param state current session state enumeration value
     * @param ctx a context
     * @return descriptive text for the current session state
     */
    public static String getStateText(SessionConfig.SessionState state, Context ctx) {
        // Maps each of the five states to its localized label. The default branch returns null and
        // is reached only by a value outside those five. A null state throws NullPointerException
        // at the switch.
        switch (state) {
            case UNKNOWN: return ctx.getString(R.string.session_state_unknown);
            case STOPPED: return ctx.getString(R.string.session_state_stopped);
            case STOPPING: return ctx.getString(R.string.session_state_stopping);
            case RUNNING: return ctx.getString(R.string.session_state_running);
            case WAITING: return ctx.getString(R.string.session_state_waiting);
            default: return null;
        }
    }

    /**
     * @return a formatted string describing the auto-connect setting
     */
    String getAutoConnectLabel() {
        // Reads resources through MainActivity's instance, so that instance must exist.
        return formatCountText(MainActivity.getInstance().getResources(), autoStart, autoConnect, autoConnectPeriod);
    }

    /**
     * @return the session name
     */
    public String getName() { return name; }

    /**
     * Create a string value that shows the {@link #stateSince} time while the session
     * config is waiting.
     *
     * @return the formatted local date and time if waiting, otherwise an empty string
     */
    String getWaitingTime() {
        // A stateSince of 0 or less counts as no recorded time, so an empty string is returned
        // even while WAITING.
        if (state == SessionState.WAITING && stateSince > 0)
            return DateFormatUtils.formatDate(new Date(stateSince), DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE_TIME);
        else
            return "";
    }

    /**
     * Create a string value that describes the session config {@link #state}.
     *
     * @param ctx the context to work in
     * @return a string value that describes the session config state
     */
    String describeState(Context ctx) {
        return getStateText(state, ctx);
    }

    /**
     * Constructor.
     */
    public SessionConfig() {
        // The default name comes from app resources, so construction needs MainActivity's
        // instance. The relay setting is always present in a new config and starts as "false".
        name = MainActivity.getInstance().getApplicationContext().getString(R.string.session_default_name);
        settings.put("winlink_telnet_rms_relay", Boolean.FALSE.toString());
    }

    /**
     * Construct based on the terminal flag.
     * @param terminal set whether this is a terminal session
     */
    public SessionConfig(boolean terminal) {
        // The default constructor runs first, so the name and settings defaults exist before the
        // terminal flag changes them. Only a terminal session gets the other name and the
        // TELNET_TERMINAL protocol; otherwise the defaults stay.
        this();
        this.terminal = terminal;
        if (terminal) {
            this.name = MainActivity.getInstance().getApplicationContext().getString(R.string.menu_events_main_add);
            this.protocol = "TELNET_TERMINAL";
        }
    }

    /**
     * Creates a session config based on an existing one.
     * @param from session config to use to build new session
     */
    public SessionConfig(SessionConfig from) {
        // This does not call this(), so there is no resource lookup and no default relay setting
        // here.
        this.name = from.name;
        this.protocol = from.protocol;
        this.autoConnectPeriod = from.autoConnectPeriod;
        this.autoConnect = from.autoConnect;
        this.autoStart = from.autoStart;
        this.notes = from.notes;
        // The settings map is copied, so a change to either config's settings stays its own.
        this.settings.putAll(from.settings);
        this.extraD = from.extraD;
        this.extraA = from.extraA;
        this.extraB = from.extraB;
        // A copy is always enabled, whatever 'from' had.
        this.enabled = true;
        this.extraF = from.extraF;
        this.terminal = from.terminal;
        this.messageMode = from.messageMode;

        // Runtime state is reset rather than copied: rowId 0, STOPPED, not busy or active, and
        // stateSince 0, as in a new config. extraC and extraE become empty strings, not null.
        this.rowId = 0;
        this.state = SessionState.STOPPED;
        this.statusText = "";
        this.extraE = "";
        this.extraC = "";
        this.active = false;
        this.stateSince = 0L;
        this.busy = false;
        this.minRate = 0.0f;
        this.maxRate = 0.0f;
    }
}
