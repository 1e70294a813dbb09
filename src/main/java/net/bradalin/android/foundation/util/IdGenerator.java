/*
 * Hands out process-wide unique ints from one shared counter starting at 1001, so the first call
 * returns 1001 and the next 1002.
 */
package net.bradalin.android.foundation.util;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {

    private static final int INITIAL = 1001;

    private static IdGenerator instance;
    private AtomicInteger nextId;

    private IdGenerator() {
        nextId = new AtomicInteger(INITIAL);
    }

    static {
        // Created during class initialization, so getInstance needs no locking.
        instance = new IdGenerator();
    }

    /**
     * Get new id
     */
    public int generate() {
        // getAndIncrement gives concurrent callers distinct values.
        return nextId.getAndIncrement();
    }

    public static IdGenerator getInstance() {
        return instance;
    }
}
