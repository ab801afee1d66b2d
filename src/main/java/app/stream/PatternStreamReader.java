package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads text from an InputStream until it matches a pattern
 */
public class PatternStreamReader implements Callable<String> {
    private final Pattern pattern;

    private final InputStream input;
    private final StringBuilder buffer;

    private final boolean matchPartial;

    public PatternStreamReader(Pattern pattern, InputStream input, boolean matchPartial, StringBuilder buffer) {
        this.pattern = pattern;
        this.input = input;
        // The buffer is owned by the caller and only appended to, so any text already in it counts
        // toward the match.
        this.buffer = buffer;
        this.matchPartial = matchPartial;
    }

    /**
     * Reads one byte at a time until the pattern matches, the stream ends or reading fails.
     * Returns everything collected in the buffer.
     */
    @Override
    public String call() {
        boolean isPacketComplete = false;
        // Reads one byte at a time so the pattern is tested after every byte and nothing past the
        // match is consumed.
        byte[] readBuffer = new byte[1];

        while (!isPacketComplete) {
            try {
                int len = input.read(readBuffer);

                if (len > 0) {
                    String stringValue = new String(readBuffer, 0, len);
                    buffer.append(stringValue);

                    // With a null pattern no match can end the loop, so bytes are collected until
                    // the stream ends or reading throws.
                    if (pattern != null) {
                        Matcher m = pattern.matcher(buffer.toString());

                        // In partial mode any substring match ends reading; otherwise the whole
                        // buffer must match. For "OK", the buffer "xxOK" ends partial mode only.
                        if ((matchPartial && m.find()) || (m.matches())) {
                            isPacketComplete = true;
                        }
                    }
                } else if (len < 0) {
                    break;
                }
            } catch (IOException ex) {
                break;
            }
        }

        return buffer.toString();
    }
}
