/*
 * Mutable holder that pairs an AX.25 callsign string with a one-byte SSID; the no-argument
 * constructor starts with an empty callsign and SSID 0.
 */
package ax25;

public class Ax25Address {
    private byte ssid;
    private String callsign;

    public Ax25Address() {
        this.callsign = "";
        this.ssid = 0;
    }

    public String getCallsign() {
        return this.callsign;
    }

    public byte getSsid() {
        return this.ssid;
    }

    public void setCallsign(String callsign) {
        this.callsign = callsign;
    }

    public void setSsid(byte ssid) {
        this.ssid = ssid;
    }

    /**
     * Stores both values exactly as given, without checks.
     */
    @SuppressWarnings("unused")
    public Ax25Address(String callsign, byte ssid) {
        this.callsign = callsign;
        this.ssid = ssid;
    }
}
