/*
 * Hands out increasing request codes from one shared atomic counter, so callers on different
 * threads never receive the same value.
 */
package com.jalvomex.ostdragonball;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call returns a new one, so a PendingIntent never reuses
 * an earlier one's extras.
 */
public final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
