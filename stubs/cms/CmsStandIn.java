/*
 * Stand-in for the mail server the telnet session talks to in relay mode (plain TCP). It is a small
 * test program written from the app's own client code (TelnetWinlinkSession, app.protocol.FbbSession,
 * app.lzh), not a copy of any server: it prompts for the callsign and password, sends its SID, a
 * ";PQ:" challenge and a prompt, checks the ";PR:" answer against the password it was given, takes
 * the proposals and message blocks the app sends and keeps those messages (decompressed) in
 * <folder>/received (declining a proposal whose message id it already holds there), and proposes
 * and sends the messages queued for the callsign in <folder>/queue/<CALLSIGN> (one raw message per
 * file, deleted once sent).
 *
 * Run:  java -cp target/classes:target/test-classes cms.CmsStandIn <port> <folder> <password>
 */
package cms;

import app.lzh.Decompressor;
import app.lzh.LzhEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class CmsStandIn implements Runnable, AutoCloseable {
    private final ServerSocket server;
    private final File folder;
    private final String password;
    private final Thread thread;
    private final Random random = new Random();

    public CmsStandIn(int port, File folder, String password) throws IOException {
        this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        this.folder = folder;
        this.password = password;
        new File(folder, "received").mkdirs();
        this.thread = new Thread(this, "cms-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        CmsStandIn cms = new CmsStandIn(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println("listening on 127.0.0.1:" + cms.getPort());
        cms.thread.join();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(30000);
                serve(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("cms stand-in: " + e);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** One connection: login, then turns of proposals until one side sends FQ. */
    private void serve(InputStream in, OutputStream out) throws IOException {
        send(out, "Callsign :\r");
        String callsign = readLine(in).trim().toUpperCase(Locale.ENGLISH);
        // The relay marks -L / -T and the SSID are not part of the mailbox name.
        String mailbox = callsign.split("-")[0];
        send(out, "Password :\r");
        readLine(in);
        String challenge = String.format(Locale.US, "%08d", random.nextInt(100000000));
        send(out, "[StandIn-1.0-B2FHM$]\r;PQ: " + challenge + "\rCMS>\r");

        boolean authenticated = false;
        while (true) {
            // The client's turn: identification lines, then FC... F>, FF or FQ.
            String line = readLine(in).trim();
            if (line.startsWith(";PR: ")) {
                authenticated = line.substring(5).trim().equals(passwordHash(challenge, password));
                continue;
            }
            if (line.startsWith(";") || line.startsWith("[") || line.isEmpty()) {
                continue;
            }
            if (!authenticated) {
                send(out, "*** Secure login failed - account password does not match. - Disconnecting\r");
                return;
            }
            if (line.startsWith("FQ")) {
                return;
            }
            boolean clientDone = line.startsWith("FF");
            if (line.startsWith("FC ")) {
                receiveProposals(in, out, line);
            } else if (!clientDone) {
                send(out, "*** Protocol error: " + line + "\r");
                return;
            }
            // Our turn.
            File[] queued = queued(mailbox);
            if (queued.length == 0) {
                if (clientDone) {
                    send(out, "FQ\r");
                    return;
                }
                send(out, "FF\r");
            } else {
                sendProposals(in, out, queued);
            }
        }
    }

    private void receiveProposals(InputStream in, OutputStream out, String first) throws IOException {
        List<String[]> proposals = new ArrayList<>();
        long sum = 0;
        String line = first;
        while (!line.startsWith("F> ")) {
            if (line.startsWith("FC ")) {
                proposals.add(line.split(" "));
                sum = lineSum(line, sum);
            }
            line = readLine(in).trim();
        }
        int check = Integer.parseInt(line.substring(3).trim(), 16);
        if (((sum + check) & 0xFF) != 0) {
            send(out, "*** Proposal checksum error\r");
            throw new IOException("proposal checksum");
        }
        // A message it already holds is declined (N) and not sent.
        File received = new File(folder, "received");
        List<String[]> accepted = new ArrayList<>();
        StringBuilder answers = new StringBuilder("FS ");
        for (String[] proposal : proposals) {
            boolean held = new File(received, proposal[2]).exists();
            answers.append(held ? 'N' : 'Y');
            if (!held) {
                accepted.add(proposal);
            }
        }
        send(out, answers.append('\r').toString());
        for (String[] proposal : accepted) {
            byte[] data = readBlocks(in);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (!new Decompressor().k(new ByteArrayInputStream(data), text)) {
                throw new IOException("message " + proposal[2] + " does not decompress");
            }
            Files.write(new File(received, proposal[2]).toPath(), text.toByteArray());
        }
    }

    /** SOH, length, subject NUL offset NUL, STX blocks, EOT and the byte that zeroes the sum. */
    private static byte[] readBlocks(InputStream in) throws IOException {
        if (readByte(in) != 1) {
            throw new IOException("no SOH");
        }
        int headerLength = readByte(in);
        readFully(in, headerLength == 0 ? 256 : headerLength);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int sum = 0;
        while (true) {
            int marker = readByte(in);
            if (marker == 2) {
                int length = readByte(in);
                byte[] block = readFully(in, length == 0 ? 256 : length);
                for (byte b : block) {
                    sum += b;
                }
                data.write(block);
            } else if (marker == 4) {
                if (((sum + readByte(in)) & 0xFF) != 0) {
                    throw new IOException("block checksum");
                }
                return data.toByteArray();
            } else {
                throw new IOException("unexpected byte " + marker);
            }
        }
    }

    private void sendProposals(InputStream in, OutputStream out, File[] queued) throws IOException {
        List<byte[]> packed = new ArrayList<>();
        List<String> subjects = new ArrayList<>();
        StringBuilder lines = new StringBuilder();
        long sum = 0;
        for (File file : queued) {
            byte[] text = Files.readAllBytes(file.toPath());
            byte[] data = new LzhEncoder().compress(new ByteArrayInputStream(text), text.length);
            packed.add(data);
            subjects.add(header(text, "Subject"));
            String proposal = String.format(Locale.US, "FC EM %s %d %d 0\r", header(text, "Mid"), text.length, data.length);
            sum = lineSum(proposal, sum);
            lines.append(proposal);
        }
        lines.append(String.format("F> %02X\r", (~sum + 1) & 0xFF));
        send(out, lines.toString());
        String answer = readLine(in).trim();
        if (!answer.startsWith("FS ")) {
            throw new IOException("expected FS, got " + answer);
        }
        String answers = answer.substring(3).trim();
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        for (int i = 0, k = 0; i < queued.length && k < answers.length(); i++, k++) {
            char c = Character.toUpperCase(answers.charAt(k));
            int offset = 0;
            if (c == 'A' || c == '!') {
                int end = k + 1;
                while (end < answers.length() && Character.isDigit(answers.charAt(end))) {
                    end++;
                }
                offset = Integer.parseInt(answers.substring(k + 1, end));
                k = end - 1;
            } else if (c != 'Y' && c != '+') {
                continue;
            }
            writeBlocks(blocks, subjects.get(i), packed.get(i), offset);
            queued[i].delete();
        }
        out.write(blocks.toByteArray());
        out.flush();
    }

    private static void writeBlocks(ByteArrayOutputStream out, String subject, byte[] data, int offset) {
        byte[] header = (subject + "\0" + offset + "\0").getBytes(StandardCharsets.ISO_8859_1);
        out.write(1);
        out.write(header.length);
        out.write(header, 0, header.length);
        int sum = 0;
        if (offset > 0) {
            out.write(2);
            out.write(6);
            out.write(data, 0, 6);
            for (int i = 0; i < 6; i++) {
                sum += data[i];
            }
        }
        for (int at = offset; at < data.length; at += 250) {
            int length = Math.min(250, data.length - at);
            out.write(2);
            out.write(length);
            out.write(data, at, length);
            for (int i = at; i < at + length; i++) {
                sum += data[i];
            }
        }
        out.write(4);
        out.write((-sum) & 0xFF);
    }

    private File[] queued(String mailbox) {
        File[] files = new File(new File(folder, "queue"), mailbox).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return Arrays.copyOf(files, Math.min(5, files.length));
    }

    private static String header(byte[] text, String name) {
        for (String line : new String(text, StandardCharsets.ISO_8859_1).split("\r?\n")) {
            if (line.isEmpty()) {
                break;
            }
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                String value = line.substring(name.length() + 1).trim();
                return value.length() > 80 ? value.substring(0, 80) : value;
            }
        }
        return "";
    }

    /** The proposal sum: every character of the trimmed line and a CR. */
    private static long lineSum(String line, long sum) {
        for (char c : (line.trim() + "\r").toCharArray()) {
            sum += c;
        }
        return sum;
    }

    /** The answer the client builds for ";PQ:": MD5 of challenge, password and 64 zero bytes, 8 digits. */
    static String passwordHash(String challenge, String password) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(challenge.getBytes());
            md5.update(password.getBytes());
            md5.update(new byte[64]);
            int value = Integer.reverseBytes(ByteBuffer.wrap(md5.digest()).getInt()) & 0x3FFFFFFF;
            return String.format(Locale.US, "%010d", value).substring(2);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        while (true) {
            int c = readByte(in);
            if (c == '\r') {
                return line.toString();
            }
            if (c != '\n') {
                line.append((char) c);
            }
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int c = in.read();
        if (c < 0) {
            throw new IOException("connection closed");
        }
        return c;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int at = 0;
        while (at < length) {
            int n = in.read(data, at, length - at);
            if (n < 0) {
                throw new IOException("connection closed");
            }
            at += n;
        }
        return data;
    }
}
