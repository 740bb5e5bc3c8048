package com.valvaLin;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no other PendingIntent of this process uses. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
