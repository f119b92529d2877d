/*
 * Hands out int request codes from one process-wide counter, so calls from several threads never
 * get the same code.
 */
package com.torlavel.dennycaknan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Extras are not part of a PendingIntent's identity, so each
 * one gets its own code. The count starts from the clock, so a restarted process does not hand
 * out the codes of PendingIntents that an earlier one left behind.
 */
public class RequestCodeGenerator {

    /**
     * Seconds since the epoch, masked to the low 28 bits, so the start is never negative and lies
     * well below Integer.MAX_VALUE.
     */
    private static final AtomicInteger nextId =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000L) & 0x0FFFFFFF));

    private RequestCodeGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
