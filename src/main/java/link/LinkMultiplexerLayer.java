package link;

import java.util.List;

import ax25.Ax25Frame;

/**
 * The hardware side that a physical layer state machine drives: frames to send, and the
 * transmitter keyed (activated) or released (deactivated).
 */
public interface LinkMultiplexerLayer {
    void queueFrames(List<Ax25Frame> frames);

    void onActivated();

    void onDeactivated();
}
