/*
 * Stand-in for a KISS TNC reached over TCP (kiss_tnc_connection_type TCPIP), written from what the
 * app's KISS code sends (app.modem.KissLayer, app.welvito.PacketParser, codec.KissDecoder), not a
 * copy of any TNC. It listens on 127.0.0.1 and joins every client that connects to it, as if all
 * of them shared one radio channel: frames are FEND, a command byte (port in the upper nibble,
 * command in the lower), the data with FEND / FESC escaped as FESC TFEND / FESC TFESC, FEND. A
 * data frame (command 0) from one client goes to every other client as a data frame on port 0;
 * the parameter commands (1 TX delay, 2 persistence, 3 slot time, 4 TX tail, 5 full duplex,
 * 6 hardware) and 0xFF (leave KISS) are taken and not passed on.
 *
 * Run:  java -cp target/test-classes kiss.KissTncStandIn <port>
 */
package kiss;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KissTncStandIn implements AutoCloseable {
    private static final int FEND = 0xC0;
    private static final int FESC = 0xDB;
    private static final int TFEND = 0xDC;
    private static final int TFESC = 0xDD;

    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    /** Number of data frames passed on so far, for a test to look at. */
    public volatile int dataFrames;

    public KissTncStandIn(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "kiss-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        KissTncStandIn tnc = new KissTncStandIn(Integer.parseInt(args[0]));
        System.out.println("KISS TNC stand-in on 127.0.0.1:" + tnc.getPort());
        Thread.currentThread().join();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                clients.add(socket);
                Thread reader = new Thread(() -> read(socket), "kiss-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Splits the client's bytes into frames and passes the data frames on. */
    private void read(Socket socket) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean escaped = false;
        try (InputStream in = socket.getInputStream()) {
            int b;
            while ((b = in.read()) != -1) {
                if (b == FEND) {
                    if (frame.size() > 0) {
                        handle(socket, frame.toByteArray());
                    }
                    frame.reset();
                    escaped = false;
                } else if (escaped) {
                    frame.write(b == TFEND ? FEND : b == TFESC ? FESC : b);
                    escaped = false;
                } else if (b == FESC) {
                    escaped = true;
                } else {
                    frame.write(b);
                }
            }
        } catch (IOException ignored) {
            // the client has gone
        }
        clients.remove(socket);
    }

    private void handle(Socket from, byte[] frame) {
        if ((frame[0] & 0x0F) != 0 || frame.length < 2) {
            return; // a parameter command: the TNC's own business
        }
        byte[] out = encode(frame);
        dataFrames++;
        for (Socket to : clients) {
            if (to != from) {
                try {
                    synchronized (to) {
                        OutputStream stream = to.getOutputStream();
                        stream.write(out);
                        stream.flush();
                    }
                } catch (IOException ignored) {
                    // that client has gone; its reader removes it
                }
            }
        }
    }

    /** The frame as received on port 0: FEND, 0, the escaped data, FEND. */
    private static byte[] encode(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(frame.length + 4);
        out.write(FEND);
        out.write(0);
        for (int i = 1; i < frame.length; i++) {
            int b = frame[i] & 0xFF;
            if (b == FEND) {
                out.write(FESC);
                out.write(TFEND);
            } else if (b == FESC) {
                out.write(FESC);
                out.write(TFESC);
            } else {
                out.write(b);
            }
        }
        out.write(FEND);
        return out.toByteArray();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : clients) {
            s.close();
        }
    }
}
