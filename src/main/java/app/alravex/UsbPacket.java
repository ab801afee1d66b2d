/*
 * Holds one request queued for the USB writer thread. It carries either a command string or a
 * private copy of data bytes, with a type telling which.
 */
package app.alravex;

import java.util.Arrays;

public class UsbPacket {

    private final String text;
    private final String label;
    private final byte[] data;
    private final PacketType type;

    public enum PacketType {
        CommandText,
        CommandPacket,
        DataPacket
    }

    /**
     * String commands are typed CommandPacket, not CommandText. Label stays null.
     */
    UsbPacket(String cmd) {
        this.text = cmd;
        this.label = null;
        this.data = null;
        this.type = PacketType.CommandPacket;
    }

    public String getText() {
        return this.text;
    }
    public byte[] getData() {
        return this.data;
    }
    public String getLabel() {
        return this.label;
    }
    public PacketType getType() {
        return this.type;
    }

    UsbPacket(byte[] data) {
        this.text = null;
        this.label = null;
        // Copying means later changes to the caller's array don't alter the queued bytes. Null
        // data throws here.
        this.data = Arrays.copyOf(data, data.length);
        this.type = PacketType.DataPacket;
    }
}
