/*
 * The two-port TCP server that the modem stand-ins (vara.VaraModemStandIn,
 * torsavo.TorsavoModemStandIn) share; each of them says at its top what it stands in for. It
 * listens on a command port and a data port (127.0.0.1); each client opens the command port first,
 * then the data port, and the two sockets are paired in that order. Command lines end with \r and
 * go to the subclass's handle(); a link pairs two clients by MYCALL (SSID ignored), and the data
 * port's bytes go unchanged to the linked client unless the subclass frames them.
 */
package modemstandin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class TwoPortModemStandIn<S extends TwoPortModemStandIn.Station> implements AutoCloseable {
    private final ServerSocket commandServer;
    private final ServerSocket dataServer;
    private final String name;
    private final String hungUp;
    private final List<S> stations = new ArrayList<>();
    private final LinkedBlockingQueue<S> awaitingData = new LinkedBlockingQueue<>();
    /** Every command line received, in order, for a test to look at. */
    public final List<String> commands = new CopyOnWriteArrayList<>();

    /** One client of the modem program: its two sockets and what it told the modem. */
    public static class Station {
        public final Socket command;
        public volatile Socket data;
        public volatile String myCall = "";
        public volatile Station peer;

        public Station(Socket command) {
            this.command = command;
        }

        public void reply(String line) {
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
    }

    /** name starts the threads' names; hungUp is the line both sides of an ended link get. */
    protected TwoPortModemStandIn(int commandPort, int dataPort, String name, String hungUp) throws IOException {
        this.name = name;
        this.hungUp = hungUp;
        commandServer = new ServerSocket(commandPort, 5, InetAddress.getLoopbackAddress());
        dataServer = new ServerSocket(dataPort, 5, InetAddress.getLoopbackAddress());
        start(name + "-command-accept", this::acceptCommands);
        start(name + "-data-accept", this::acceptData);
    }

    protected abstract S newStation(Socket command);

    /** One command line of the station's. */
    protected abstract void handle(S station, String command);

    /** Whether the station takes a call now. */
    protected boolean answers(S station) {
        return true;
    }

    public int getCommandPort() {
        return commandServer.getLocalPort();
    }

    public int getDataPort() {
        return dataServer.getLocalPort();
    }

    private static void start(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    protected synchronized List<S> snapshot() {
        return new ArrayList<>(stations);
    }

    private void acceptCommands() {
        while (!commandServer.isClosed()) {
            try {
                Socket socket = commandServer.accept();
                socket.setTcpNoDelay(true);
                S station = newStation(socket);
                synchronized (this) {
                    stations.add(station);
                }
                awaitingData.add(station);
                start(name + "-command", () -> readCommands(station));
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
                S station = awaitingData.poll(5, TimeUnit.SECONDS);
                if (station == null) {
                    socket.close();
                    continue;
                }
                station.data = socket;
                start(name + "-data", () -> carryData(station));
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    private void readCommands(S station) {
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

    /** Links the caller with a free other station whose MYCALL is target (SSID ignored); null when none. */
    protected S link(S caller, String target) {
        String wanted = baseCall(target);
        S callee = null;
        synchronized (this) {
            for (S s : stations) {
                if (s != caller && answers(s) && s.peer == null && baseCall(s.myCall).equalsIgnoreCase(wanted)) {
                    callee = s;
                    break;
                }
            }
            if (callee != null) {
                caller.peer = callee;
                callee.peer = caller;
            }
        }
        return callee;
    }

    /** Ends a link; false when the station had none. */
    protected boolean hangUp(Station station) {
        Station peer;
        synchronized (this) {
            peer = station.peer;
            if (peer == null) {
                return false;
            }
            station.peer = null;
            peer.peer = null;
        }
        station.reply(hungUp);
        peer.reply(hungUp);
        return true;
    }

    private static String baseCall(String call) {
        int dash = call.indexOf('-');
        return dash < 0 ? call : call.substring(0, dash);
    }

    /** Carries the station's data port bytes to its linked station as they come. */
    protected void carryData(Station station) {
        byte[] buffer = new byte[1024];
        try (InputStream in = station.data.getInputStream()) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                Station peer = station.peer;
                if (peer != null && peer.data != null) {
                    synchronized (peer.data) {
                        OutputStream out = peer.data.getOutputStream();
                        out.write(buffer, 0, n);
                        out.flush();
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
