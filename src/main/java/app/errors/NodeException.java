/*
 * AppException fixed to code 1002, always built with a message.
 */
package app.errors;

public class NodeException extends AppException {

    public NodeException(String message) {
        super(1002, message);
    }

}
