/*
 * AppException fixed to code 1002, built with or without a message.
 */
package app.errors;

public class NodeFailureException extends AppException {

    public NodeFailureException() {
        super(1002);
    }

    public NodeFailureException(String message) {
        super(1002, message);
    }
}
