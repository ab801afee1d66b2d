package app.stream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * Reads a single line from a Socket
 */
public class SocketLineReader implements Callable<String> {
    private final Socket socket;

    private String line;

    private BufferedReader reader;

    /**
     * getLine returns null until call has run.
     */
    public SocketLineReader(Socket socket) {
        this.socket = socket;
        this.line = null;
    }

    /**
     * Reads one line from the socket.
     * Returns null upon EOF, on a read error or when there is no socket.
     */
    @Override
    public String call() {
        String line;

        if (socket != null) {
            try {
                // The stream is wrapped once in a BufferedReader kept across calls, so bytes it
                // buffers past the line are seen by later reads.
                if (reader == null) {
                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                }
                line = reader.readLine();
            } catch (IOException ex) {
                line = null;
            }
        } else {
            line = null;
        }

        // Kept so getLine returns the last result, including null.
        this.line = line;

        return line;
    }

    public String getLine() {
        return this.line;
    }
}
