/*
 * AppException fixed to code 1009 that also carries an integer limit; the message-only constructor
 * sets the limit to Integer.MAX_VALUE.
 */
package app.errors;

import lombok.Getter;

public class LimitedException extends AppException {

    @Getter
    private final int limit;

    public LimitedException(int limit) {
        super(1009);
        this.limit = limit;
    }

    public LimitedException(String message, int limit) {
        super(1009, message);
        this.limit = limit;
    }

    public LimitedException(String message) {
        this(message, Integer.MAX_VALUE);
    }
}
