/*
 * Message whose resource descriptor starts as "*" and rejects null, so getDescriptor never returns
 * null.
 */
package app.http;

public class HttpDescriptor extends AbstractMessage implements WritableDescriptor {

  private String descriptor = "*";

  @Override
  public String getDescriptor() {
    return descriptor;
  }

  @Override
  public void setDescriptor(String descriptor) {
    if(descriptor == null) throw new IllegalArgumentException("http resource descriptor must not be null");
    this.descriptor = descriptor;
  }
}
