/*
 * Holds a shared pool of reusable byte buffers, filled with 40 buffers when the class first loads.
 */
package com.bralafen.manydollars.base;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Constant {
    // Unbounded, so putting back a buffer made on interrupt never blocks.
    public static final BlockingQueue<byte[]> BLOCKING_QUEUE = new LinkedBlockingQueue<>();

    static {
        // 40 buffers of 40 × 1024 = 40960 bytes each, so the pool starts with 1638400 bytes.
        for (int i = 0; i < 40; i++) {
            BLOCKING_QUEUE.add(new byte[40 * 1024]);
        }
    }
}
