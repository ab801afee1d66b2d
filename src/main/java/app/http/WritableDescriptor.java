package app.http;

/**
 * Adds descriptor writes to a message whose headers are already settable.
 */
public interface WritableDescriptor extends MutableMessage, Descriptor{
  /**
   * Sets resource descriptor
   * @param descriptor resource descriptor, it cannot be {@code null}
   */
  void setDescriptor(String descriptor);
}
