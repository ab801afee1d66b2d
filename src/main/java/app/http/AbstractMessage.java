/*
 * Holds a body and headers for messages. Headers live in a case-insensitive sorted map, so "Host"
 * and "host" name one entry, and a missing header reads as an empty string.
 */
package app.http;

import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

public abstract class AbstractMessage implements MutableMessage {

  private byte[] body;
  private TreeMap headers = new TreeMap(String.CASE_INSENSITIVE_ORDER);

  @Override
  public byte[] getBody() {
    return body;
  }

  @Override
  public boolean hasHeader(String name) {
    return headers.containsKey(name);
  }

  @Override
  @SuppressWarnings({"unchecked"})
  public Iterator headerNames() {
    return Collections.unmodifiableSet(headers.keySet()).iterator();
  }

  @Override
  public void setHeader(String name, String value) {
    headers.put(name, value);
  }

  @Override
  public String getHeader(String name) {
    String s = (String) headers.get(name);
    return s == null ? "" : s;
  }

}
