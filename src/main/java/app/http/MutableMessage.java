package app.http;

/**
 * A message whose headers can be set after construction; the body stays read-only here.
 */
public interface MutableMessage extends Message {
  /**
   * Sets header of {@link Message}.
   * @param name header name to set, it cannot be {@code null}
   * @param value header value to set
   */
  void setHeader(String name, String value);
}
