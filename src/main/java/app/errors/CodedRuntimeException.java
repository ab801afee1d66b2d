/*
 * Unchecked exception that carries an integer code; the no-argument constructor sets the code to
 * 0.
 */
package app.errors;

import lombok.Getter;

public class CodedRuntimeException extends RuntimeException {

    @Getter
    private final int code;

    public CodedRuntimeException(int code) {
        this.code = code;
    }

    public CodedRuntimeException() {
        this.code = 0;
    }
}
