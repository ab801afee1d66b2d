/*
 * Single tag string matched against comma-separated filters; equality and hashing use only that
 * string.
 */
package app.tags;

import java.util.regex.Pattern;

public class CommaTags implements Tags {
    private static final Pattern SPACE_PATTERN = Pattern.compile(" ");
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    private final String value;

    /**
     * A null value is rejected with IllegalArgumentException, so value is never null.
     */
    public CommaTags(String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }

        this.value = value;
    }

    @Override
    public Tags copy() {
        return new CommaTags(getValue());
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean contains(String filter) {
        // An empty tag matches every filter without the filter being examined.
        if ("".equals(value)) {
            return true;
        }

        // Spaces are removed before splitting, so value "b" matches filter "a, b" through parts a
        // and b; the match is exact and case-sensitive.
        filter = SPACE_PATTERN.matcher(filter).replaceAll("");

        String[] parts = COMMA_PATTERN.split(filter);
        for (String part : parts) {
            if (value.equals(part)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommaTags that = (CommaTags) o;
        return value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() { return getValue(); }
}
