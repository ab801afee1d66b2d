package app.http;

/**
 * A message that carries an optional text label alongside its headers and body.
 */
public interface LabeledMessage extends Message {

  /**
   * Returns label of the message.
   * @return label of the message, {@code null} if no label is set
   */
  String getLabel();

}
