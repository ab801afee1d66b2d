/*
 * Creates a new zero-capacity heap ByteBuffer on every call.
 */
package app.concurrent;

import java.nio.ByteBuffer;

public abstract class ByteBuffers {
    public static ByteBuffer empty() {
        return ByteBuffer.allocate(0);
    }
}
