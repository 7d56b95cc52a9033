/*
 * Gives out unique, increasing request codes to the whole process through one shared atomic
 * counter.
 */
package com.Minevia.music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, each one larger than the last. The first is taken from
 * the clock, so codes given out before a process restart are not handed out again soon after.
 */
public final class RequestCodeGenerator {
    /**
     * Seconds since the epoch, masked to stay below 2^30, so the start is nonnegative and leaves
     * room for many increments before the int wraps.
     */
    private static final AtomicInteger last = new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3fffffff));

    private RequestCodeGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
