package com.prisavia.woad;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream with byte-per-character text reads, where each byte maps to one char from 0 to 255.
 */
class AsciiDataInputStream extends DataInputStream {
    AsciiDataInputStream(InputStream in) {
        super(in);
    }

    // Reads bytes up to and including the next line feed
    String readAsciiLine() throws IOException {
        char currentChar = 0;
        StringBuilder result = new StringBuilder(16);
        // The line feed is kept in the result. If the stream ends before one, readByte throws
        // EOFException and the partial line is lost.
        while (currentChar != '\n') {
            currentChar = (char)(this.readByte() & 0xFF);
            result.append(currentChar);
        }
        return result.toString();
    }

    String readString(int size) throws IOException {
        byte[] buffer = new byte[size];
        // Reads repeat until size bytes arrive. If the stream ends first, only those bytes are decoded,
        // and end of stream gives an empty string.
        int readTotal = 0;
        int count;
        while (readTotal < size && (count = this.read(buffer, readTotal, size - readTotal)) > 0) readTotal += count;
        String result = "";
        if (readTotal > 0) result = new String(buffer, 0, readTotal, StandardCharsets.ISO_8859_1);
        return result;
    }
}
