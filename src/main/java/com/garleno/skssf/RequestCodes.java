/*
 * Gives each PendingIntent its own request code from one process-wide counter.
 */
package com.garleno.skssf;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call, so no two match each other.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The first call returns 1001. AtomicInteger keeps concurrent callers from getting the
        // same code, and the count wraps to negative values past Integer.MAX_VALUE.
        return last.incrementAndGet();
    }
}
