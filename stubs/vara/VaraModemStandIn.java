/*
 * Stand-in for the VARA modem program's TCP interface, written from the app's own client code
 * (app.vara.VaraHfLayer, VaraTcpipLayer, HardwareLayer.handleResponse), not a copy of any modem
 * program. It listens on a command port and a data port (127.0.0.1); each client opens the command
 * port first, then the data port, and the two sockets are paired in that order.
 *
 * Commands end with \r: MYCALL c, PUBLIC ON|OFF, LISTEN ON|OFF, BW<n> and unknown words are
 * answered OK (WRONG for an empty or unknown command). "CONNECT me target [VIA ...]" answers
 * PENDING, and then, if a client with MYCALL target (SSID ignored) is listening and free, sends
 * "CONNECTED <local> <remote>" to both sides and from then on carries the data port's bytes
 * between them; otherwise CANCELPENDING and DISCONNECTED. While the channel is set busy
 * (setBusy), a CONNECT is answered "BUSY ON" and nothing else. DISCONNECT ends the link:
 * DISCONNECTED to both sides (or to the caller alone when there is no link).
 *
 * Run:  java -cp target/test-classes vara.VaraModemStandIn <command port> <data port>
 */
package vara;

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

public class VaraModemStandIn implements AutoCloseable {
    private final ServerSocket commandServer;
    private final ServerSocket dataServer;
    private final List<Station> stations = new ArrayList<>();
    private final LinkedBlockingQueue<Station> awaitingData = new LinkedBlockingQueue<>();
    /** Every command line received, in order, for a test to look at. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    private volatile boolean busy;

    /** One client of the modem program: its two sockets and what it told the modem. */
    private final class Station {
        final Socket command;
        volatile Socket data;
        volatile String myCall = "";
        volatile boolean listening;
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
    }

    public VaraModemStandIn(int commandPort, int dataPort) throws IOException {
        commandServer = new ServerSocket(commandPort, 5, InetAddress.getLoopbackAddress());
        dataServer = new ServerSocket(dataPort, 5, InetAddress.getLoopbackAddress());
        start("vara-command-accept", this::acceptCommands);
        start("vara-data-accept", this::acceptData);
    }

    public int getCommandPort() {
        return commandServer.getLocalPort();
    }

    public int getDataPort() {
        return dataServer.getLocalPort();
    }

    /** Busy channel: sends BUSY ON/OFF to every client; a CONNECT meanwhile gets BUSY ON. */
    public void setBusy(boolean value) {
        busy = value;
        for (Station s : snapshot()) {
            s.reply(value ? "BUSY ON" : "BUSY OFF");
        }
    }

    public static void main(String[] args) throws Exception {
        VaraModemStandIn modem = new VaraModemStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("VARA stand-in on 127.0.0.1:" + modem.getCommandPort() + "," + modem.getDataPort());
        Thread.currentThread().join();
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
                start("vara-command", () -> readCommands(station));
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
                start("vara-data", () -> carryData(station));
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
            station.reply("OK");
        } else if (word.equals("LISTEN") && words.length > 1) {
            station.listening = words[1].equalsIgnoreCase("ON");
            station.reply("OK");
        } else if (word.equals("PUBLIC") || word.startsWith("BW")) {
            station.reply("OK");
        } else if (word.equals("CONNECT") && words.length > 2) {
            connect(station, words[1], words[2]);
        } else if (word.equals("DISCONNECT")) {
            if (!hangUp(station)) {
                station.reply("DISCONNECTED");
            }
        } else {
            station.reply("WRONG");
        }
    }

    private void connect(Station caller, String me, String target) {
        if (busy) {
            caller.reply("BUSY ON");
            return;
        }
        caller.reply("OK");
        caller.reply("PENDING");
        String wanted = baseCall(target);
        Station callee = null;
        synchronized (this) {
            for (Station s : stations) {
                if (s != caller && s.listening && s.peer == null && baseCall(s.myCall).equalsIgnoreCase(wanted)) {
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
            caller.reply("CANCELPENDING");
            caller.reply("DISCONNECTED");
            return;
        }
        caller.reply("CONNECTED " + me + " " + target);
        callee.reply("CONNECTED " + target + " " + me);
    }

    /** Ends a link; false when the station had none. */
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
        station.reply("DISCONNECTED");
        peer.reply("DISCONNECTED");
        return true;
    }

    private static String baseCall(String call) {
        int dash = call.indexOf('-');
        return dash < 0 ? call : call.substring(0, dash);
    }

    private void carryData(Station station) {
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
