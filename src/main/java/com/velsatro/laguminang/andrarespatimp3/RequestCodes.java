/*
 * Hands out increasing request codes from one counter shared across the process; the first call
 * gives 1001, and the atomic increment never gives two threads the same code.
 */
package com.velsatro.laguminang.andrarespatimp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent its own request code, so intents that differ only in extras are not
 * matched as one.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() { }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
