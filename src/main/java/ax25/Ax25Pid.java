package ax25;

/**
 * This enum determines what the PID should be set to.
 */
public enum Ax25Pid {
    /**
     * Segment frames use the fragment PID; unsegmented frames carry no layer-3 protocol.
     */
    PID_SEGMENTATION_FRAGMENT((byte) 0x08),
    PID_NO_LAYER_3_PROTOCOL((byte) 0xF0);

    private final byte value;

    Ax25Pid(byte pid) {
        this.value = pid;
    }

    byte getValue() {
        return (this.value);
    }
}
