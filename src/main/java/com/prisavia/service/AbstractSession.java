package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import ax25.Ax25Config;
import app.solnovex.SOLNOVEXChannelMultiplexer;
import app.protocol.ConnectionState;
import tnc.TncConnection;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.SessionConfig;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/*
A session that sends through a channel multiplexer and receives its incoming data through a pipe.
 */
public abstract class AbstractSession extends SessionBase {

    protected final Ax25Config resources;

    private SOLNOVEXChannelMultiplexer sender;
    private TncConnection listener;
    /**
     * writeRaw feeds outputPipe, which is connected to inputPipe. readLine goes through
     * bufferedReader, so bytes it has read ahead are not seen by readByte or readBytes.
     */
    private PipedInputStream inputPipe;
    private PipedOutputStream outputPipe;
    private BufferedReader bufferedReader;

    /**
     * Leaves every field null, including resources. Only the other constructor builds the pipes.
     */
    AbstractSession() {
        resources = null;
        sender = null;
        listener = null;
        inputPipe = null;
        outputPipe = null;
        bufferedReader = null;
    }

    public abstract void attachListener(TncConnection listener);

    public void setState(int state) {
        updateProgress(state);
    }

    @Override
    public void sendBytes(byte[] bytes) {
        setTotalBytes(getTotalBytes() + bytes.length);
        sender.receiveData(this, bytes);
    }

    /**
     * Send text through the multiplexer
     *
     * @param text A Text string
     */
    @Override
    public void writeText(String text) {
        // Unlike sendBytes, this does not add to the total byte count.
        sender.receiveData(this, text.getBytes());
    }

    /**
     * Handle an incoming packet. Does nothing by default.
     *
     * @param monitorText          The text as passed in for monitoring purposes.
     * @param incomingTranslatorId If an incoming packet, it's original source.
     */
    public void handlePacket(String monitorText, Byte incomingTranslatorId) {
        // We do nothing with the data here.
    }

    /**
     * Post incoming data to the pipe that the session reads from
     */
    public void writeRaw(byte[] buffer) {
        try {
            outputPipe.write(buffer);
            // Flushing wakes a reader blocked on inputPipe.
            outputPipe.flush();
        } catch (IOException exception) {
            // Something went wrong!
        }
    }

    public void close() {
        closeTransport();
    }

    @Override
    protected void closeTransport() {
        // Close the stream
        try {
            // Closing the writing end lets readers of inputPipe reach end of stream once buffered
            // data is consumed. Sender and listener are nulled after use, so a second call skips
            // them.
            outputPipe.close();
        } catch (IOException exception) {
            // Don't really care...
        }
        // Unregister ourselves
        if (sender != null) {
            sender.unregister(this);
            setSender(null);
        }
        if (listener != null) {
            listener.abort();
            setListener(null);
        }
    }

    public void onConnectionClosed() {
        closeTransport();
    }

    public void onConnected() {
        getProtocolController().setState(ConnectionState.CONNECTED);
    }

    @Override
    public void pollIncoming() {
        // Discard any lines that are waiting
        if (bufferedReader != null) {
            try {
                // Drains only characters already available. When ready() turns false the loop stops
                // without blocking, and the discarded lines are lost.
                while (bufferedReader.ready()) {
                    bufferedReader.read();
                }
            } catch (IOException ohDear) {
                // Ignored
            }
        }
    }

    @Override
    public boolean processPending() {
        // A true result means the transport is closed now. A false result means a disconnect was
        // requested and the session was marked STOPPING.
        if (getProtocolController().getState() == ConnectionState.UNCONNECTED) {
            if (sender != null) {
                sender.disconnect(this);
            }
            closeTransport();
            return true;
        } else {
            if (sender != null) {
                sender.disconnect(this);
            }
            WoADService.setSessionState(getChannelState(), SessionConfig.SessionState.STOPPING, 0L);
            return false;
        }
    }

    @Override
    public byte readByte() throws IOException {
        int value = inputPipe.read();
        if (value < 0) {
            throw new EOFException();
        }
        return (byte) (value & 0xff);
    }

    @Override
    public int readBytes(byte[] bytes, int offset, int length) throws IOException {
        // Blocking read until the requested length has arrived
        int retVal = 0;
        // Blocks until exactly length bytes have arrived. A length of 0 returns 0 at once, and end
        // of stream before completion throws EOFException.
        while (retVal != length) {
            int count = inputPipe.read(bytes, offset + retVal, length-retVal);
            if (count < 0) {
                throw new EOFException();
            }
            retVal += count;
        }
        return retVal;
    }

    @Override
    public String readLine() throws IOException {
        String dataLine = null;
        if (bufferedReader != null) {
            dataLine = bufferedReader.readLine();
        }
        return dataLine;
    }

    AbstractSession(WoADService owner, MessageRepository store, SessionConfig state) {
        super(owner, store, state);
        resources = new Ax25Config(state.settings, owner);
        sender = null;
        listener = null;
        inputPipe = null;
        outputPipe = null;
        bufferedReader = null;
        // If connecting the pipes fails, all three stay null and readLine returns null.
        try {
            inputPipe = new PipedInputStream();
            outputPipe = new PipedOutputStream(inputPipe);
            bufferedReader = new BufferedReader(new InputStreamReader(inputPipe));
        } catch (java.io.IOException ohDear) {
            inputPipe = null;
            outputPipe = null;
            bufferedReader = null;
        }
    }

    /*
    Methods for SharedPreferences
     */
    void configure(SharedPreferences resources, PreferenceMap defaults, Context context) {
        // May be over-ridden in the children classes
    }

    void saveConfig(SharedPreferences.Editor editor, SharedPreferences resources, PreferenceMap defaults, Context context) {
        // May be over-ridden in the children classes
    }

    Ax25Config getResources() {
        return resources;
    }

    /**
     * Looper.prepare throws if the calling thread already has a Looper, so this must run once per
     * session thread.
     */
    @Override
    public boolean startSession(Context unused) {
        // The session runs on its own thread, which needs a Looper
        Looper.prepare();
        return true;
    }

    protected SOLNOVEXChannelMultiplexer getSender() {
        return sender;
    }

    protected void setSender(SOLNOVEXChannelMultiplexer sender) {
        this.sender = sender;
    }

    TncConnection getListener() {
        return listener;
    }

    protected final void setListener(TncConnection listener) {
        this.listener = listener;
    }

}
