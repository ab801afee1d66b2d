package app.http;

/**
 * A status message whose code, label and headers can all be set.
 */
public interface MutableStatusMessage extends MutableMessage, LabeledMessage {
  /**
   * Sets HTTP status code.
   */
  void setStatusCode(short code);
  /**
   * Sets label of the message.
   * @param label label of the message
   */
  void setLabel(String label);
}
