package app.solnovex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/// <summary>
/// Encodes a command line for the device
/// in a sub type of a ByteArrayOutputStream.
/// </summary>
public class CommandEncoder extends ByteArrayOutputStream {

    /// <summary>
    /// Encodes a command and returns payload as a byte array
    /// </summary>
    /// <param name="command">command to send</param>
    /// <param name="parameters">optional parameters, can be null or empty</param>
    /// <returns>ESC, command, parameters and CR; empty if the command is blank; null on write error</returns>
    public static byte[] encodeCommand(String command, String parameters) {
        CommandEncoder commandEncoder = new CommandEncoder();
        // A blank command returns an empty array, not null; null is returned only on a write
        // error. The command itself is written untrimmed.
        if (!command.trim().isEmpty()) {
            try {
                commandEncoder.write((byte) 0x1b); // ESC
                commandEncoder.write(command.getBytes());
                if (parameters != null && !parameters.isEmpty()) {
                    // Parameters follow the command with no separator: ("T", "30") gives 0x1B,
                    // "T30", 0x0D.
                    commandEncoder.write(parameters.getBytes());
                }
                commandEncoder.write((byte) 0x0D); // '\r'
                commandEncoder.flush();
            } catch (IOException e) {
                commandEncoder = null;
            }
        }

        return (commandEncoder != null) ? commandEncoder.toByteArray() : null;
    }
}
