/*
 * Tag value contract: copy, raw string value and filter matching.
 */
package app.tags;

public interface Tags {
    Tags copy();
    String getValue();
    boolean contains(String filter);
    String toString();
}
