package com.cydaria.songs.lasthits;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ for each PendingIntent the app makes. */
final class UniqueIds {
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFF));

    private UniqueIds() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
