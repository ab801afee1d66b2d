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
 * Run:  java -cp target/classes:target/test-classes kiss.KissTncStandIn <port>
 */
package kiss;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.welvito.PacketParser;
import codec.KissDecoder;

public class KissTncStandIn implements AutoCloseable {
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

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

    /** Splits the client's bytes into frames with the app's own KISS decoder; passes data frames on. */
    private void read(Socket socket) {
        KissDecoder decoder = new KissDecoder();
        try (InputStream in = socket.getInputStream()) {
            int b;
            while ((b = in.read()) != -1) {
                if (decoder.addByte((byte) b)) {
                    for (byte[] frame = decoder.nextPacket(); frame != null; frame = decoder.nextPacket()) {
                        handle(socket, frame);
                    }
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
        // as received on port 0, framed by the app's own KISS frame builder
        byte[] out = PacketParser.buildFrame((byte) 0, Arrays.copyOfRange(frame, 1, frame.length));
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

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : clients) {
            s.close();
        }
    }
}
