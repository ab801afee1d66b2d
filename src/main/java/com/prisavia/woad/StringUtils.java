package com.prisavia.woad;

/**
 * String helpers the log screens use.
 */
final class StringUtils {
    private StringUtils() {
    }

    /**
     * The text repeated count times; "" for a count of 0 or less.
     */
    static String repeat(String text, int count) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; i++) {
            result.append(text);
        }
        return result.toString();
    }
}
