/*
 * Checked exception that carries only an integer code, with no message.
 */
package app.errors;

import lombok.Getter;

public class CodedException extends Exception {

    @Getter
    private final int code;

    public CodedException(int code) {
        this.code = code;
    }
}
