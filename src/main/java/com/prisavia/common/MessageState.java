/*
 * Mutable holder for a named message entry: its text items in insertion order, a count, and an
 * enabled flag that starts true. Nothing here ties count to the number of items.
 */
package com.prisavia.common;

import java.util.ArrayList;
import java.util.List;

public class MessageState {
    private boolean enabled = true;
    private final List<String> items = new ArrayList<>(1);
    private String name = "";
    private Integer count = 0;

    public void addItem(String _item) {
        items.add(_item);
    }

    public String getName() { return name; }

    public List<String> getItems() {
        return items;
    }

    public Integer getCount() { return count; }

    public boolean isEnabled() { return enabled; }

    public void setName(String _name) {
        name = _name;
    }

    public void setCount(Integer _count) {
        count = _count;
    }

    public void setEnabled(boolean _enabled) {
        enabled = _enabled;
    }
}
