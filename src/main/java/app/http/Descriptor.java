package app.http;

/**
 * Read-only view of a message that also carries a resource descriptor.
 */
public interface Descriptor extends Message {
  /**
   * Returns resource descriptor of the HTTP message, "*" if none was set.
   * @return resource descriptor
   */
  String getDescriptor();
}
