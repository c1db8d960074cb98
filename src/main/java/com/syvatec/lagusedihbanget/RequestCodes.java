package com.syvatec.lagusedihbanget;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a code no earlier call gave, so two
 * PendingIntents never replace each other's extras.
 */
public final class RequestCodes {

    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int nextCode() {
        return next.getAndIncrement();
    }
}
