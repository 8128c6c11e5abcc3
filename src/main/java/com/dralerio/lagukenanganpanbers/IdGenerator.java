/*
 * A process-wide counter, seeded from the clock, that hands out increasing ints to any thread.
 */
package com.dralerio.lagukenanganpanbers;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. It starts from the clock, so that the codes of a new run of the app differ
 * from those of PendingIntents that the system still holds from an earlier one.
 */
final class IdGenerator {

    /**
     * The cast keeps only the low 32 bits of the milliseconds, so the seed can be negative;
     * counting past Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    /** A new int each call. */
    static int next() {
        return lastId.incrementAndGet();
    }
}
