/*
 * Builds a string one character at a time, with an Integer value recorded for each character
 * appended, so the text length and the value count stay equal.
 */
package com.prisavia.woad;

import java.util.ArrayList;

class CharTrail {

    private final ArrayList<Integer> values;

    private String text;

    CharTrail() {
        values = new ArrayList<>(4);
        text = "";
    }

    void append(Integer value, char nextChar) {
        text += nextChar;
        values.add(value);
    }

    /**
     * Any index outside 0 to size()-1 yields -1; for example, index 3 on a three-entry trail
     * returns -1.
     */
    Integer getValueAt(int index) {
        Integer result = -1;
        if ((index >= 0) && (index < this.size())) result = values.get(index);
        return result;
    }

    String getText() {
        return this.text;
    }

    int size() {
        return values.size();
    }
}
