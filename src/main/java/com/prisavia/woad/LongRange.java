package com.prisavia.woad;

// holds a "start" and an "end" value
public class LongRange {
    public final long start;
    public final long end;

    public LongRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
