/*
 * Stand-in for a host-mode packet TNC reached over TCP (solnovex_tnc_connection_type TCPIP), written
 * from what the app's tnc.TncConnection, app.solnovex.DeviceProtocol / ScsBaseDriver and
 * SOLNOVEXChannelMultiplexer send and expect. Each TCP client is one TNC:
 * - Terminal mode: ESC, command, value, CR (CommandEncoder). Each command is echoed as
 * "command value CR LF"; "JHOST1" switches to host mode.
 * - Host mode: frames [channel][0 data / 1 command][length - 1][payload]. Replies are
 * [channel][code] with code 0 (ok), 1 (ok + text + NUL), 2 (error + text + NUL),
 * 3 (link status text + NUL) or 7 (connected data: [length - 1][data]).
 * "L" answers "status data 0 0 0 0", the counts of what "G" then fetches one at a time.
 * "I call" sets the TNC's call; "C call [VIA ..]" connects to the other client whose call matches
 * (first part, without SSID) on its lowest free channel 1..4: both sides get
 * "(n) CONNECTED to CALL"; with no such client, "(n) LINK FAILURE with CALL". Data frames go to the
 * peer's channel as code 7; "D" ends the link with "(n) DISCONNECTED fm CALL" on both sides.
 * "JHOST0" goes back to terminal mode. Other commands answer code 0.
 *
 * Run:  java -cp target/test-classes tnc.HostModeTncStandIn <port>
 */
package tnc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class HostModeTncStandIn implements AutoCloseable {

    private final ServerSocket server;
    private final List<Tnc> tncs = new ArrayList<>();
    private final Thread acceptor;

    public HostModeTncStandIn() throws IOException {
        this(0);
    }

    public HostModeTncStandIn(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptLoop, "HostModeTncStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        HostModeTncStandIn tnc = new HostModeTncStandIn(Integer.parseInt(args[0]));
        System.out.println("host-mode TNC stand-in on 127.0.0.1:" + tnc.getPort());
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (tncs) {
            for (Tnc tnc : tncs) {
                tnc.socket.close();
            }
        }
    }

    private void acceptLoop() {
        try {
            while (!server.isClosed()) {
                Socket socket = server.accept();
                Tnc tnc = new Tnc(socket);
                synchronized (tncs) {
                    tncs.add(tnc);
                }
                Thread t = new Thread(tnc, "HostModeTncStandIn-client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** One queued item of a channel: status text (code 3) or connected data (code 7). */
    private static final class Item {
        final int code;
        final byte[] payload;

        Item(int code, byte[] payload) {
            this.code = code;
            this.payload = payload;
        }
    }

    /** A channel 1..4 of a TNC and, while linked, the peer's TNC and channel. */
    private static final class Channel {
        final ArrayDeque<Item> queue = new ArrayDeque<>();
        Tnc peer;
        int peerChannel;
        String remoteCall;
    }

    private final class Tnc implements Runnable {
        final Socket socket;
        final Channel[] channels = new Channel[5];
        String myCall = "NOCALL";
        boolean hostMode;
        OutputStream out;

        Tnc(Socket socket) {
            this.socket = socket;
            for (int i = 0; i < channels.length; i++) {
                channels[i] = new Channel();
            }
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                InputStream in = s.getInputStream();
                out = s.getOutputStream();
                while (true) {
                    if (hostMode) {
                        int channel = in.read();
                        int kind = in.read();
                        int length = in.read();
                        if (channel < 0 || kind < 0 || length < 0) {
                            break;
                        }
                        byte[] payload = readFully(in, length + 1);
                        if (payload == null) {
                            break;
                        }
                        hostFrame(channel, kind, payload);
                    } else {
                        String line = readTerminalLine(in);
                        if (line == null) {
                            break;
                        }
                        terminalCommand(line);
                    }
                }
            } catch (IOException e) {
                // client gone
            } finally {
                synchronized (tncs) {
                    for (int c = 1; c < channels.length; c++) {
                        dropLink(c, "LINK FAILURE with");
                    }
                    tncs.remove(this);
                }
            }
        }

        private byte[] readFully(InputStream in, int n) throws IOException {
            byte[] b = new byte[n];
            int off = 0;
            while (off < n) {
                int r = in.read(b, off, n - off);
                if (r < 0) {
                    return null;
                }
                off += r;
            }
            return b;
        }

        /** Reads up to CR; bytes before the ESC of a command (such as a probe frame) are dropped. */
        private String readTerminalLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b == 0x1b) {
                    line.reset();
                } else if (b == '\r') {
                    return line.toString(StandardCharsets.ISO_8859_1);
                } else {
                    line.write(b);
                }
            }
            return null;
        }

        private void terminalCommand(String command) throws IOException {
            send((command + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (command.trim().equalsIgnoreCase("JHOST1")) {
                hostMode = true;
            }
        }

        private void hostFrame(int channel, int kind, byte[] payload) throws IOException {
            synchronized (tncs) {
                if (channel > 4) {
                    reply(channel, 2, "INVALID CHANNEL");
                } else if (kind == 0) {
                    data(channel, payload);
                } else {
                    command(channel, new String(payload, StandardCharsets.ISO_8859_1).trim());
                }
            }
        }

        private void data(int channel, byte[] payload) throws IOException {
            Channel ch = channels[channel];
            if (channel == 0 || ch.peer == null) {
                reply(channel, 2, "CHANNEL NOT CONNECTED");
                return;
            }
            ch.peer.channels[ch.peerChannel].queue.add(new Item(7, payload));
            reply(channel, 0, null);
        }

        private void command(int channel, String text) throws IOException {
            String upper = text.toUpperCase();
            Channel ch = channels[channel];
            if (upper.startsWith("JHOST")) {
                reply(channel, 0, null);
                hostMode = !upper.substring(5).trim().startsWith("0");
            } else if (upper.startsWith("L")) {
                int status = 0;
                int data = 0;
                for (Item item : ch.queue) {
                    if (item.code == 7) {
                        data++;
                    } else {
                        status++;
                    }
                }
                reply(channel, 1, status + " " + data + " 0 0 0 " + (ch.peer != null ? 4 : 0));
            } else if (upper.startsWith("G")) {
                Item item = ch.queue.poll();
                if (item == null) {
                    reply(channel, 0, null);
                } else if (item.code == 7) {
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    frame.write(channel);
                    frame.write(7);
                    frame.write(item.payload.length - 1);
                    frame.write(item.payload, 0, item.payload.length);
                    send(frame.toByteArray());
                } else {
                    reply(channel, item.code, new String(item.payload, StandardCharsets.ISO_8859_1));
                }
            } else if (upper.startsWith("I")) {
                if (!text.substring(1).trim().isEmpty()) {
                    myCall = text.substring(1).trim().toUpperCase();
                }
                reply(channel, 0, null);
            } else if (upper.startsWith("C") && channel > 0) {
                connect(channel, text.substring(1).trim().toUpperCase());
            } else if (upper.startsWith("D") && channel > 0) {
                reply(channel, 0, null);
                dropLink(channel, "DISCONNECTED fm");
            } else {
                reply(channel, 0, null);
            }
        }

        private void connect(int channel, String target) throws IOException {
            Channel ch = channels[channel];
            if (ch.peer != null || target.isEmpty()) {
                reply(channel, 2, "CHANNEL ALREADY CONNECTED");
                return;
            }
            reply(channel, 0, null);
            String call = target.split(" ")[0];
            String base = call.split("-")[0];
            Tnc peer = null;
            for (Tnc other : tncs) {
                if (other != this && other.hostMode && other.myCall.split("-")[0].equals(base)) {
                    peer = other;
                    break;
                }
            }
            int peerChannel = (peer != null) ? peer.freeChannel() : -1;
            if (peerChannel < 0) {
                status(this, channel, "LINK FAILURE with " + call);
                return;
            }
            ch.peer = peer;
            ch.peerChannel = peerChannel;
            ch.remoteCall = call;
            Channel pc = peer.channels[peerChannel];
            pc.peer = this;
            pc.peerChannel = channel;
            pc.remoteCall = myCall;
            status(peer, peerChannel, "CONNECTED to " + myCall);
            status(this, channel, "CONNECTED to " + call);
        }

        int freeChannel() {
            for (int c = 1; c < channels.length; c++) {
                if (channels[c].peer == null && channels[c].queue.isEmpty()) {
                    return c;
                }
            }
            return -1;
        }

        private void dropLink(int channel, String text) {
            Channel ch = channels[channel];
            if (ch.peer == null) {
                return;
            }
            Channel pc = ch.peer.channels[ch.peerChannel];
            status(ch.peer, ch.peerChannel, text + " " + myCall);
            status(this, channel, "DISCONNECTED fm " + ch.remoteCall);
            pc.peer = null;
            pc.remoteCall = null;
            ch.peer = null;
            ch.remoteCall = null;
        }

        private void reply(int channel, int code, String text) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(channel);
            frame.write(code);
            if (code != 0) {
                byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
                frame.write(t, 0, t.length);
                frame.write(0);
            }
            send(frame.toByteArray());
        }

        private void send(byte[] bytes) throws IOException {
            synchronized (this) {
                out.write(bytes);
                out.flush();
            }
        }
    }

    private static void status(Tnc tnc, int channel, String text) {
        tnc.channels[channel].queue.add(new Item(3,
                ("(" + channel + ") " + text).getBytes(StandardCharsets.ISO_8859_1)));
    }
}
