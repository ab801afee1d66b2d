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
                // Each call wraps the stream in a new BufferedReader, which may buffer bytes past
                // the line; those bytes are not seen by later reads.
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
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
