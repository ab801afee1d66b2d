package com.prisavia.woad;

// listener for the start and end of a LongRange
public interface RangeListener {
    void onRangeStart(LongRange range);
    void onRangeEnd(LongRange range);
}
