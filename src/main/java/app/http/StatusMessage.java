/*
 * Status message that adds a code and a label to the shared headers and body; the label stays null
 * until setLabel is called.
 */
package app.http;

/**
 * Object representation of HTTP status message
 */
public class StatusMessage extends AbstractMessage implements MutableStatusMessage {

    private short statusCode;
    private String label;

    @Override
    public void setStatusCode(short code) {
        statusCode = code;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

}
