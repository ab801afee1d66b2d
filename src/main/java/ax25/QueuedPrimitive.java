package ax25;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One pending request for the worker. The frame is null for seize and release requests.
 */
class QueuedPrimitive {

    private final PhysicalLayer2.PhaseRequest primitive;
    private final Ax25Frame frame;

    QueuedPrimitive(@NonNull final PhysicalLayer2.PhaseRequest primitive, @Nullable final Ax25Frame frame) {
        this.primitive = primitive;
        this.frame = frame;
    }

    Ax25Frame getFrame() {
        return frame;
    }

    PhysicalLayer2.PhaseRequest getPrimitive() {
        return primitive;
    }
}
