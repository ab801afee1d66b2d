/*
 * Stand-in for the torsavo modem program's TCP interface, written from the app's own client code
 * (app.alravex.ArqHardwareLayer, TcpipHardwareLayer, HardwareLayer.handleStatusLine/handleFrame/
 * sendData), not a copy of any modem program. It listens on a command port and a data port
 * (127.0.0.1); each client opens the command port first, then the data port, and the two sockets
 * are paired in that order.
 *
 * Commands end with \r. MYCALL sets the station's callsign; the other set-up commands
 * (INITIALIZE, GRIDSQUARE, DRIVELEVEL, ..., CODEC) are taken silently. "ARQCALL target repeats"
 * links the caller with the client whose MYCALL is target (SSID ignored): "CONNECTED <remote> 500"
 * goes to both sides. With no such client the caller gets "STATUS CONNECT TO target FAILED!" and
 * "NEWSTATE DISC". DISCONNECT sends "NEWSTATE DISC" to both sides of a link.
 *
 * Data frames: the app writes [16-bit length][payload]; the stand-in hands each payload to the
 * linked client as [16-bit length of type + payload]["ARQ"][payload], one frame per write, with
 * payloads cut to at most MAX_PAYLOAD bytes and a short pause between frames (the app's reader
 * takes one whole frame per read).
 *
 * The two-port server itself is modemstandin.TwoPortModemStandIn.
 *
 * Run:  java -cp target/test-classes torsavo.TorsavoModemStandIn <command port> <data port>
 */
package torsavo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import modemstandin.TwoPortModemStandIn;

public class TorsavoModemStandIn extends TwoPortModemStandIn<TwoPortModemStandIn.Station> {
    static final int MAX_PAYLOAD = 512;

    public TorsavoModemStandIn(int commandPort, int dataPort) throws IOException {
        super(commandPort, dataPort, "torsavo", "NEWSTATE DISC");
    }

    public static void main(String[] args) throws Exception {
        TorsavoModemStandIn modem = new TorsavoModemStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("torsavo stand-in on 127.0.0.1:" + modem.getCommandPort() + "," + modem.getDataPort());
        Thread.currentThread().join();
    }

    private static void frame(Station to, String type, byte[] payload, int offset, int length) throws IOException {
        byte[] frame = new byte[5 + length];
        int count = 3 + length;
        frame[0] = (byte) (count >> 8);
        frame[1] = (byte) count;
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, frame, 2, 3);
        System.arraycopy(payload, offset, frame, 5, length);
        synchronized (to.data) {
            OutputStream out = to.data.getOutputStream();
            out.write(frame);
            out.flush();
            try {
                // one frame per read on the app's side
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    protected Station newStation(Socket command) {
        return new Station(command);
    }

    @Override
    protected void handle(Station station, String command) {
        String[] words = command.split(" +");
        String word = words[0].toUpperCase(Locale.US);
        if (word.equals("MYCALL") && words.length > 1) {
            station.myCall = words[1];
        } else if (word.equals("ARQCALL") && words.length > 1) {
            call(station, words[1]);
        } else if (word.equals("DISCONNECT")) {
            if (!hangUp(station)) {
                station.reply("NEWSTATE DISC");
            }
        }
    }

    private void call(Station caller, String target) {
        Station callee = link(caller, target);
        if (callee == null) {
            caller.reply("STATUS CONNECT TO " + target + " FAILED!");
            caller.reply("NEWSTATE DISC");
            return;
        }
        caller.reply("CONNECTED " + callee.myCall + " 500");
        callee.reply("CONNECTED " + caller.myCall + " 500");
    }

    /** Each [length][payload] the app writes goes to the linked client as ARQ frames. */
    @Override
    protected void carryData(Station station) {
        try (DataInputStream in = new DataInputStream(station.data.getInputStream())) {
            while (true) {
                int length = in.readUnsignedShort();
                byte[] payload = new byte[length];
                in.readFully(payload);
                Station peer = station.peer;
                if (peer != null && peer.data != null) {
                    for (int offset = 0; offset < length; offset += MAX_PAYLOAD) {
                        frame(peer, "ARQ", payload, offset, Math.min(MAX_PAYLOAD, length - offset));
                    }
                }
            }
        } catch (IOException ignored) {
            // the client closed the socket
        }
    }
}
