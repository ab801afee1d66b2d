/*
 * Percent-decodes a string into text in a given charset. Consecutive %XX escapes are gathered as
 * raw bytes and decoded together when a literal character or the end arrives, so a multi-byte
 * character spread over several escapes comes out whole. nextChar, hexValue and
 * unexpectedCharException support the parsing, and strict mode turns each decoding problem into an
 * IllegalArgumentException.
 */
package com.prisavia.common;

import java.net.URISyntaxException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public abstract class UrlDecoder {
    /**
     * Decodes a percent-encoded string.
     * <p>
     * When {@code partialEncoding} is set, {@code +} is decoded as a space. Invalid escape
     * sequences and undecodable bytes become U+FFFD, unless {@code strict} is set, in which
     * case an {@link IllegalArgumentException} is thrown.
     */
    public static String decode(String query, boolean partialEncoding, Charset charset, boolean strict) {
        StringBuilder output = new StringBuilder(query.length());
        decodeInto(output, query, partialEncoding, charset, strict);
        return output.toString();
    }

    private static void decodeInto(
            StringBuilder output,
            String s,
            boolean partialEncoding,
            Charset charset,
            boolean strict) {
        // Malformed byte sequences become U+FFFD in place, while unmappable ones are reported so
        // that flushBuffer can either throw or append one U+FFFD for the batch.
        CharsetDecoder decoder =
                charset
                        .newDecoder()
                        .onMalformedInput(CodingErrorAction.REPLACE)
                        .replaceWith("\uFFFD")
                        .onUnmappableCharacter(CodingErrorAction.REPORT);
        // Every byte needs three input characters, so a buffer the size of the input cannot
        // overflow.
        ByteBuffer pendingBytes = ByteBuffer.allocate(s.length());
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i++);
            switch (c) {
                case '%':
                    byte b = 0;
                    int byteCount = 0;
                    // Reads exactly two hex digits into b. Example: %C3 gives 12 * 16 + 3 = 195,
                    // stored as byte -61, and %C3%A9 then decodes as é in UTF-8.
                    do {
                        char hexChar;
                        try {
                            hexChar = nextChar(s, i, s.length(), null);
                        } catch (URISyntaxException e) {
                            if (strict) {
                                throw new IllegalArgumentException(e);
                            }
                            // A % without two following digits ends decoding with U+FFFD after the
                            // bytes gathered so far.
                            flushBuffer(output, decoder, pendingBytes, strict);
                            output.append('\uFFFD');
                            return;
                        }
                        i++;
                        int digit = hexValue(hexChar);
                        if (digit < 0) {
                            if (strict) {
                                throw new IllegalArgumentException(unexpectedCharException(s, null, hexChar, i - 1));
                            }
                            // A non-hex digit drops the partial byte and adds U+FFFD; the bad
                            // character is already consumed, so %G1 yields U+FFFD followed by 1.
                            flushBuffer(output, decoder, pendingBytes, strict);
                            output.append('\uFFFD');
                            // This break leaves only the do loop; byteCount below 2 then keeps the
                            // partial byte out of the buffer.
                            break;
                        } else {
                            b = (byte) (b * 16 + digit);
                            byteCount++;
                        }
                    } while (byteCount < 2);
                    if (byteCount == 2) {
                        pendingBytes.put(b);
                    }
                    break;
                case '+':
                    flushBuffer(output, decoder, pendingBytes, strict);
                    // Form encoding writes a space as +, so partialEncoding maps it back to a
                    // space.
                    output.append(partialEncoding ? ' ' : '+');
                    break;
                default:
                    flushBuffer(output, decoder, pendingBytes, strict);
                    output.append(c);
                    break;
            }
        }
        // Decodes any bytes still pending at the end of the input.
        flushBuffer(output, decoder, pendingBytes, strict);
    }

    /**
     * Decodes the pending bytes as one batch. Whether decoding succeeds or fails, it then leaves
     * the buffer empty at position 0 with its full capacity, so the next escape starts a fresh
     * batch.
     */
    private static void flushBuffer(
            StringBuilder output, CharsetDecoder decoder, ByteBuffer input, boolean strict) {
        if (input.position() == 0) {
            return;
        }
        ((Buffer) input).flip();
        try {
            output.append(decoder.decode(input));
        } catch (CharacterCodingException e) {
            if (strict) {
                throw new IllegalArgumentException(e);
            } else {
                output.append('\uFFFD');
            }
        } finally {
            ((Buffer) input).flip();
            ((Buffer) input).limit(input.capacity());
        }
    }

    private static char nextChar(String s, int i, int end, String component)
            throws URISyntaxException {
        if (i >= end) {
            String inParens = component == null ? "" : " in [" + component + "]";
            throw new URISyntaxException(s, "Unexpected end of string" + inParens, i);
        }
        return s.charAt(i);
    }

    /**
     * Example: 'c' gives 99 - 87 = 12; -1 marks any non-hex character.
     */
    private static int hexValue(char c) {
        if ('0' <= c && c <= '9') {
            return c - '0';
        }
        if ('a' <= c && c <= 'f') {
            return c - ('a' - 10);
        }
        if ('A' <= c && c <= 'F') {
            return c - ('A' - 10);
        }
        return -1;
    }

    private static URISyntaxException unexpectedCharException(
            String uri, String component, char unexpected, int index) {
        String inParens = component == null ? "" : " in [" + component + "]";
        return new URISyntaxException(
                uri, "Unexpected character" + inParens + ": " + unexpected, index);
    }
}
