package app.stream2;

import input.SliceableStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * ByteInputStream with a fragment being sliced
 */
public class SlicedByteStream extends ByteArrayInputStream implements SliceableStream {
    /**
     * Creates an ByteInputStream object with the given buffer to use as the
     * input.
     *
     * @param buffer
     *            the buffer containing the input data which this
     *            ByteInputStream will use as input.
     */

    public SlicedByteStream(final byte[] buffer) {
        super(buffer);
        offset = 0;
    }

    /**
     * Creates an ByteInputStream object that uses the given buffer as its
     * buffer. The initial reading of the buffer starts at offset, and will read
     * up to length bytes.
     *
     * @param buffer   the buffer to use.
     * @param offset   the start location in the buffer to use.
     * @param length   the number of bytes in the buffer to use.
     */
    public SlicedByteStream(final byte[] buffer, int offset, int length) {
        super(buffer, offset, length);
        this.offset = offset;
    }

    /**
     * Start of this stream within buf; getPosition and slice are relative to it, not to the start
     * of the array.
     */
    protected int offset;

    /**
     * {@inheritDoc}
     * */
    @Override
    public InputStream slice(long start, long end) {
        if (start < 0) {
            throw new IllegalArgumentException("start < 0");
        }
        // An end of -1 means up to the end of this stream; count is the absolute end index in buf.
        if (end == -1) {
            end = count - offset;
        }

        // Bounds are relative to this stream: with offset 10, slice(2, 5) reads buf[12] through
        // buf[14].
        return new SlicedByteStream(this.buf, offset + (int)start, (int)(end-start));
    }

    @Override
    public long getPosition() {
        return (long)this.pos - offset;
    }
}
