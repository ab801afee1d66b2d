package app.http;

import java.util.Iterator;

/**
 * Object to represent protocol message and provide read-only methods for data access
 */
public interface Message {
  /**
   * Returns body of the message
   * @return body of the message, {@code null} if no body is set
   */
  byte[] getBody();

  /**
   * Checks message for given header
   * @param name header name to check
   * @return true if the header is present, false otherwise
   */
  boolean hasHeader(String name);

  /**
   * Returns {@link Iterator} for reading of header names available inside this message
   * @return header names
   */
  Iterator headerNames();

  /**
   * Returns value of the given header
   * @param name header name to get
   * @return header value, empty {@code String} if the header is missing
   */
  String getHeader(String name);
}
