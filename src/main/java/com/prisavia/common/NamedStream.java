/*
 * Pairs an input stream with a name and a compressed flag, all set once in the constructor and
 * only read through getters afterwards.
 */
package com.prisavia.common;

import java.io.InputStream;

/**
 * This object contains an input stream, with metadata about that stream...
 */
public class NamedStream {
    private InputStream stream;
    private String name;
    private boolean compressed;

    public NamedStream(InputStream _stream, String _name, boolean _compressed) {
        stream = _stream;
        name = _name;
        compressed = _compressed;
    }

    public String getName() {
        return name;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public InputStream getStream() { return stream; }
}
