/*
 * Immutable queue entry pairing a physical-layer request kind with its frame; DuplexPhysicalLayer
 * stores seize and release entries with a null frame.
 */
package ax25;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class QueuedPrimitive {

    private final TimedLinkBase.PhaseRequest primitive;
    private final Ax25Frame frame;

    QueuedPrimitive(@NonNull final TimedLinkBase.PhaseRequest primitive, @Nullable final Ax25Frame frame) {
        this.primitive = primitive;
        this.frame = frame;
    }

    Ax25Frame getFrame() {
        return frame;
    }

    TimedLinkBase.PhaseRequest getPrimitive() {
        return primitive;
    }
}
