/*
 * Reads the AX.25 packet-radio settings from a PreferenceMap once, in the constructor, and exposes
 * them through getters, using built-in defaults for keys that are missing. The igate, RMS gateway
 * and up to two repeater addresses are built as Ax25Address objects from callsign and SSID
 * preference pairs. Most values are fixed after construction. Frame count, packet length, retries,
 * timeout, physical layer, link flag and reject mode can be changed later through package-private
 * setters. The igate server default comes from a string resource resolved through the supplied
 * Context.
 */
package ax25;

import android.content.Context;

import app.modem.PhysicalLayer;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;

public class Ax25Config {
    private final int txDelay;
    private final int txTail;
    private int maxFrames;
    private final int persistence;
    private final int slotTime;
    private final int frack;
    private final boolean digipeatEnabled;
    private final boolean igateForward;
    private final boolean usePrimaryCallsign;
    private final Ax25Address igateAddress;
    private final String igateServer;
    private final String tncType;
    private final Ax25Address rmsAddress;
    private final Ax25Address[] repeaters;
    private int maxPacketLength;
    private int maxRetries;
    private int timeout;
    private String script = null;
    private PhysicalLayer.PhysicalLayerType physicalLayer;
    private boolean linkActive;
    private DataLinkStateMachine.RejectMode dataLinkState;
    private boolean acceptingConnections;

    /**
     * Context is used only to resolve the igate server default string; every other default is a
     * literal.
     */
    public Ax25Config(PreferenceMap sharedPreferences, Context context) {
        // get the digi-peating config variables
        digipeatEnabled = sharedPreferences.getBoolean("packet_digipeat", false);

        // get the igate forwarding variables
        igateForward = sharedPreferences.getBoolean("aprs_igate_forward", false);
        // Unlike the other boolean preferences here, this one defaults to true.
        usePrimaryCallsign = sharedPreferences.getBoolean("aprs_callsign_use_primary", true);
        igateAddress = new Ax25Address();
        igateAddress.setCallsign(sharedPreferences.getString("aprs_igate_callsign", ""));
        igateAddress.setSsid(sharedPreferences.getByte("aprs_igate_ssid", (byte) 0));
        igateServer = sharedPreferences.getString("aprs_igate_server", context.getString(R.string.aprs_igate_server_default));

        // get the TNC type
        tncType = sharedPreferences.getString("packet_tnc_type", "");

        // get the RMS gateway configuration
        rmsAddress = new Ax25Address();
        // Two slots; a slot stays null when its repeater is disabled, so getRepeaterOne and
        // getRepeaterTwo can return null.
        repeaters = new Ax25Address[2];
        rmsAddress.setCallsign(sharedPreferences.getString("packet_rms_address", ""));
        rmsAddress.setSsid(sharedPreferences.getByte("packet_rms_ssid", (byte) 0));

        if (sharedPreferences.getBoolean("packet_repeater_one_enabled", false)) {
            repeaters[0] = new Ax25Address();
            repeaters[0].setCallsign(sharedPreferences.getString("packet_repeater_one_callsign", ""));
            repeaters[0].setSsid(sharedPreferences.getByte("packet_repeater_one_ssid", (byte) 0));

            // Repeater two is read only inside repeater one's branch, so it stays null whenever
            // repeater one is disabled, even if its own preference is enabled.
            if (sharedPreferences.getBoolean("packet_repeater_two_enabled", false)) {
                repeaters[1] = new Ax25Address();
                repeaters[1].setCallsign(sharedPreferences.getString("packet_repeater_two_callsign", ""));
                repeaters[1].setSsid(sharedPreferences.getByte("packet_repeater_two_ssid", (byte) 0));
            }
        }

        // do we need a script?
        if (sharedPreferences.getBoolean("packet_script_enabled", false)) {
            // script stays null unless the script preference is enabled; if it is enabled but no
            // script is stored, it becomes the empty-string default.
            script = sharedPreferences.getString("packet_script", "");
        }

        // get the other packet radio stuff
        txDelay = sharedPreferences.getInt("packet_tx_delay", 300);
        txTail = sharedPreferences.getInt("packet_tx_tail", 20);

        // These three are not final because the setters below can override the preference values
        // after construction.
        maxPacketLength = sharedPreferences.getInt("packet_max_packet_length", 128);
        maxFrames = sharedPreferences.getInt("packet_max_frames", 4);
        frack = sharedPreferences.getInt("packet_frack", 4);
        persistence = sharedPreferences.getInt("packet_persistence", 64);
        slotTime = sharedPreferences.getInt("packet_slot_time", 300);
        maxRetries = sharedPreferences.getInt("packet_max_retries", 10);

        // set up default variables
        physicalLayer = PhysicalLayer.PhysicalLayerType.PHYSICAL_LAYER_SIMPLEX;
        linkActive = false;
        dataLinkState = DataLinkStateMachine.RejectMode.DL_REJECT_REJ;
        // Only ever assigned here; Ax25Segmenter checks it to choose segmented frames over plain
        // splitting of oversized data.
        acceptingConnections = false;
        timeout = 3000;
    }

    Ax25Address getIgateAddress() {
        return igateAddress;
    }

    boolean isIgateForward() {
        return igateForward;
    }

    String getIgateServer() {
        return igateServer;
    }

    boolean isUsePrimaryCallsign() {
        return usePrimaryCallsign;
    }

    public Ax25Address getRmsAddress() {
        return rmsAddress;
    }

    public Ax25Address getRepeaterOne() {
        return repeaters[0];
    }

    public Ax25Address getRepeaterTwo() {
        return repeaters[1];
    }

    int getFrack() {
        return frack;
    }

    int getMaxFrames() {
        return maxFrames;
    }

    int getMaxPacketLength() {
        return maxPacketLength;
    }

    int getMaxRetries() {
        return maxRetries;
    }

    public int getPersistence() {
        return (persistence);
    }

    public String getScript() {
        return script;
    }

    boolean isAcceptingConnections() {
        return acceptingConnections;
    }

    public int getSlotTime() {
        return slotTime;
    }

    public String getTncType() {
        return tncType;
    }

    public int getTxDelay() {
        return (txDelay);
    }

    public int getTxTail() {
        return (txTail);
    }

    boolean isDigipeatEnabled() {
        return digipeatEnabled;
    }

    void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    void setModulo128(boolean isActive) {
        this.linkActive = isActive;
    }

    void setMaxPacketLength(int maxPacketLength) {
        this.maxPacketLength = maxPacketLength;
    }

    void setMaxRetries(int retryNumber) {
        this.maxRetries = retryNumber;
    }

    void setMaxFrames(int maxFrames) {
        this.maxFrames = maxFrames;
    }

    void setPhysicalLayer(PhysicalLayer.PhysicalLayerType layer) {
        // Any value other than DUPLEX, null included, falls to SIMPLEX, so the field only ever
        // holds one of those two values.
        if (layer == PhysicalLayer.PhysicalLayerType.PHYSICAL_LAYER_DUPLEX) {
            this.physicalLayer = PhysicalLayer.PhysicalLayerType.PHYSICAL_LAYER_DUPLEX;
        } else {
            this.physicalLayer = PhysicalLayer.PhysicalLayerType.PHYSICAL_LAYER_SIMPLEX;
        }
    }

    void setDataLinkState(DataLinkStateMachine.RejectMode mode) {
        this.dataLinkState = mode;
    }
}
