package com.Solleren.NehaKakkarJukebox;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, so PendingIntents that differ only
 * in their extras are not merged.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
