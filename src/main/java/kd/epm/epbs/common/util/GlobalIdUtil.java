package kd.epm.epbs.common.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids for new rows, unique within the running process.
 */
public class GlobalIdUtil {

    // Seeded from the clock so ids of a later run do not repeat those of an earlier one.
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genGlobalLongId() {
        // Atomic, so concurrent callers never get the same id.
        return NEXT_ID.incrementAndGet();
    }
}
