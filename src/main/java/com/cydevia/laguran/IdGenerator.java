package com.cydevia.laguran;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids (for example PendingIntent request codes) that are unique while the app runs.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private IdGenerator() {
    }

    /**
     * Returns a fresh int on each call: 1, 2, 3, ...
     */
    public static int nextId() {
        // Atomic, so concurrent callers never get the same id; after Integer.MAX_VALUE calls it
        // wraps to negative numbers.
        return NEXT_ID.getAndIncrement();
    }
}
