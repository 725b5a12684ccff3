// Small stand-in for com.snatik:storage (SizeUnit); holds only the members the app calls.
package com.snatik.storage.helpers;

public enum SizeUnit {
    MB(1024L * 1024L);

    private final long bytes;

    SizeUnit(long bytes) {
        this.bytes = bytes;
    }

    /** Size in this unit of the given number of bytes. */
    public long of(long byteCount) {
        return byteCount / bytes;
    }
}
