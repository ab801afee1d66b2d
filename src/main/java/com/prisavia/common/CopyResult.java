/*
 * Holds a copy's outcome: a completion flag and a byte count, starting at false and zero until the
 * copier sets them.
 */
package com.prisavia.common;

public class CopyResult {
    private boolean complete;
    private long bytesCopied;

    public CopyResult() {
        complete = false;
        bytesCopied = 0;
    }

    public boolean isComplete() {
        return complete;
    }
    public long getBytesCopied() {
        return bytesCopied;
    }
    public void setComplete(boolean flag) {
        complete = flag;
    }
    public void setBytesCopied(long value) {
        bytesCopied = value;
    }
}
