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
 * takes one whole frame per read). sendError(call, text) sends an "ERR" frame.
 *
 * Run:  java -cp target/test-classes torsavo.TorsavoModemStandIn <command port> <data port>
 */
package torsavo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class TorsavoModemStandIn implements AutoCloseable {
    static final int MAX_PAYLOAD = 512;
    private final ServerSocket commandServer;
    private final ServerSocket dataServer;
    private final List<Station> stations = new ArrayList<>();
    private final LinkedBlockingQueue<Station> awaitingData = new LinkedBlockingQueue<>();
    /** Every command line received, in order, for a test to look at. */
    public final List<String> commands = new CopyOnWriteArrayList<>();

    private static final class Station {
        final Socket command;
        volatile Socket data;
        volatile String myCall = "";
        volatile Station peer;

        Station(Socket command) {
            this.command = command;
        }

        void reply(String line) {
            try {
                synchronized (command) {
                    OutputStream out = command.getOutputStream();
                    out.write((line + "\r").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            } catch (IOException ignored) {
                // the client has gone
            }
        }

        void frame(String type, byte[] payload, int offset, int length) throws IOException {
            byte[] frame = new byte[5 + length];
            int count = 3 + length;
            frame[0] = (byte) (count >> 8);
            frame[1] = (byte) count;
            System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, frame, 2, 3);
            System.arraycopy(payload, offset, frame, 5, length);
            synchronized (data) {
                OutputStream out = data.getOutputStream();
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
    }

    public TorsavoModemStandIn(int commandPort, int dataPort) throws IOException {
        commandServer = new ServerSocket(commandPort, 5, InetAddress.getLoopbackAddress());
        dataServer = new ServerSocket(dataPort, 5, InetAddress.getLoopbackAddress());
        start("torsavo-command-accept", this::acceptCommands);
        start("torsavo-data-accept", this::acceptData);
    }

    public int getCommandPort() {
        return commandServer.getLocalPort();
    }

    public int getDataPort() {
        return dataServer.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        TorsavoModemStandIn modem = new TorsavoModemStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("torsavo stand-in on 127.0.0.1:" + modem.getCommandPort() + "," + modem.getDataPort());
        Thread.currentThread().join();
    }

    /** Sends an ERR frame with the text to the client whose MYCALL is call. */
    public void sendError(String call, String text) throws IOException {
        for (Station s : snapshot()) {
            if (s.myCall.equalsIgnoreCase(call) && s.data != null) {
                byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
                s.frame("ERR", bytes, 0, bytes.length);
            }
        }
    }

    private static void start(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private synchronized List<Station> snapshot() {
        return new ArrayList<>(stations);
    }

    private void acceptCommands() {
        while (!commandServer.isClosed()) {
            try {
                Socket socket = commandServer.accept();
                socket.setTcpNoDelay(true);
                Station station = new Station(socket);
                synchronized (this) {
                    stations.add(station);
                }
                awaitingData.add(station);
                start("torsavo-command", () -> readCommands(station));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void acceptData() {
        while (!dataServer.isClosed()) {
            try {
                Socket socket = dataServer.accept();
                socket.setTcpNoDelay(true);
                Station station = awaitingData.poll(5, TimeUnit.SECONDS);
                if (station == null) {
                    socket.close();
                    continue;
                }
                station.data = socket;
                start("torsavo-data", () -> carryData(station));
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    private void readCommands(Station station) {
        StringBuilder line = new StringBuilder();
        try (InputStream in = station.command.getInputStream()) {
            int b;
            while ((b = in.read()) != -1) {
                if (b == '\r') {
                    String command = line.toString().trim();
                    line.setLength(0);
                    commands.add(command);
                    handle(station, command);
                } else {
                    line.append((char) b);
                }
            }
        } catch (IOException ignored) {
            // the client closed the socket
        }
        hangUp(station);
        synchronized (this) {
            stations.remove(station);
        }
    }

    private void handle(Station station, String command) {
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
        String wanted = baseCall(target);
        Station callee = null;
        synchronized (this) {
            for (Station s : stations) {
                if (s != caller && s.peer == null && baseCall(s.myCall).equalsIgnoreCase(wanted)) {
                    callee = s;
                    break;
                }
            }
            if (callee != null) {
                caller.peer = callee;
                callee.peer = caller;
            }
        }
        if (callee == null) {
            caller.reply("STATUS CONNECT TO " + target + " FAILED!");
            caller.reply("NEWSTATE DISC");
            return;
        }
        caller.reply("CONNECTED " + callee.myCall + " 500");
        callee.reply("CONNECTED " + caller.myCall + " 500");
    }

    private boolean hangUp(Station station) {
        Station peer;
        synchronized (this) {
            peer = station.peer;
            if (peer == null) {
                return false;
            }
            station.peer = null;
            peer.peer = null;
        }
        station.reply("NEWSTATE DISC");
        peer.reply("NEWSTATE DISC");
        return true;
    }

    private static String baseCall(String call) {
        int dash = call.indexOf('-');
        return dash < 0 ? call : call.substring(0, dash);
    }

    private void carryData(Station station) {
        try (DataInputStream in = new DataInputStream(station.data.getInputStream())) {
            while (true) {
                int length = in.readUnsignedShort();
                byte[] payload = new byte[length];
                in.readFully(payload);
                Station peer = station.peer;
                if (peer != null && peer.data != null) {
                    for (int offset = 0; offset < length; offset += MAX_PAYLOAD) {
                        peer.frame("ARQ", payload, offset, Math.min(MAX_PAYLOAD, length - offset));
                    }
                }
            }
        } catch (IOException ignored) {
            // the client closed the socket
        }
    }

    @Override
    public void close() throws IOException {
        commandServer.close();
        dataServer.close();
        for (Station s : snapshot()) {
            s.command.close();
            if (s.data != null) {
                s.data.close();
            }
        }
    }
}
