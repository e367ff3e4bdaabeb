package com.dalvitix.dev3.englishaudiobible;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one new.
 */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    /** Returns a request code greater than any returned before. */
    public static int next() {
        return last.incrementAndGet();
    }
}
