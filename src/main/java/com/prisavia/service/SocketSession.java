/*
 * Shared base for sessions carried over a TCP socket. The socket is supplied at construction or
 * through setSocket. markConnected wraps its streams in a line reader and a print writer, and only
 * then marks the session connected. Reads and writes go through those wrappers or raw streams.
 * closeTransport closes the socket. Byte reads turn end of stream into EOFException, while line
 * and text calls quietly do nothing before the streams exist.
 */
package com.prisavia.service;

import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.SessionConfig;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public abstract class SocketSession extends SessionBase {

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private PrintWriter writer;
    private BufferedReader reader;

    /**
     * Creates a session with no socket, service or config; all stream fields stay null until
     * markConnected.
     */
    SocketSession() {
        this.socket = null;
        this.inputStream = null;
        this.outputStream = null;
        this.writer = null;
        this.reader = null;
    }

    SocketSession(Socket socket, WoADService service, MessageRepository messageRepo, SessionConfig config) {
        super(service, messageRepo, config);
        this.socket = socket;
        this.inputStream = null;
        this.outputStream = null;
        this.writer = null;
        this.reader = null;
    }

    SocketSession(WoADService service, MessageRepository messageRepo, SessionConfig config) {
        super(service, messageRepo, config);
        this.socket = null;
        this.inputStream = null;
        this.outputStream = null;
        this.writer = null;
        this.reader = null;
    }

    Socket getSocket() {
        return this.socket;
    }

    void setSocket(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void openTransport() throws IOException {
        if (this.writer != null) {
            this.writer.close();
        }
        if (this.outputStream != null) {
            this.outputStream.close();
        }
    }

    @Override
    public void closeTransport() {
        // Errors while closing the socket are swallowed. The streams and wrappers obtained from it
        // are not closed separately.
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                // Nothing to do
            }
        }
    }

    @Override
    public void pollIncoming() {
        if (this.reader != null) {
            try {
                // Reads only while data is already buffered, so this does not block. The
                // characters read are discarded.
                while (this.reader.ready()) {
                    this.reader.read();
                }
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    @Override
    void markConnected() {
        try {
            this.inputStream = this.socket.getInputStream();
            this.outputStream = this.socket.getOutputStream();
            this.writer = new PrintWriter(new OutputStreamWriter(this.outputStream));
            this.reader = new BufferedReader(new InputStreamReader(this.inputStream));
            super.markConnected();
        } catch (IOException e) {
            // Nothing to do
        }
    }

    @Override
    public boolean processPending() throws IOException {
        closeTransport();
        connect3();
        return true;
    }

    @Override
    public byte readByte() throws IOException {
        // read returns -1 at end of stream, which becomes EOFException. Otherwise the 0 to 255
        // value is narrowed to a signed byte.
        final int value = this.inputStream.read();
        if (value < 0) {
            throw new EOFException();
        }
        return (byte) (value & 0xff);
    }

    @Override
    public int readBytes(final byte[] buffer, final int start, final int length) throws IOException {
        // May return fewer bytes than requested, and 0 when length is 0. Only end of stream,
        // signalled by -1, becomes EOFException.
        final int count = this.inputStream.read(buffer, start, length);
        if (count < 0) {
            throw new EOFException();
        }
        return count;
    }

    @Override
    public void sendBytes(final byte[] bytes) throws IOException {
        final int blockSize = 2048;
        final int length = bytes.length;
        int start = 0;
        getChannelState().busy = true;
        while ((start + blockSize) < length) {
            this.outputStream.write(bytes, start, blockSize);
            updateProgress(blockSize);
            start += blockSize;
        }
        if (bytes.length > start) {
            this.outputStream.write(bytes, start, bytes.length - start);
            updateProgress(bytes.length - start);
        }
    }

    @Override
    public String readLine() throws IOException {
        if (this.reader != null) {
            return reader.readLine();
        } else {
            return null;
        }
    }

    @Override
    public void writeText(final String text) {
        // Null text, or a call before the writer exists, is silently ignored. Each write is
        // flushed at once so the peer sees it without waiting for a buffer to fill.
        if ((text != null) && (this.writer != null)) {
            this.writer.print(text);
            this.writer.flush();
        }
    }

}
