/*
 * Checked exception that carries an integer code, readable through the Lombok getter, with an
 * optional message or wrapped cause.
 */
package app.errors;

import lombok.Getter;

public class AppException extends Exception {

    @Getter
    private final int code;

    public AppException(int code) {
        this.code = code;
    }

    public AppException(int code, String string) {
        super(string);
        this.code = code;
    }

    public AppException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }
}
