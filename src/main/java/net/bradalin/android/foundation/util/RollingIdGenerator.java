/*
 * Hands out ints from min up to max - 1, then wraps back to min. For example, min 1 and max 3 give
 * 1, 2, 1, 2. next is synchronized, so concurrent callers each take a distinct value within one
 * cycle.
 */
package net.bradalin.android.foundation.util;

public class RollingIdGenerator {
    int n;
    int base;
    int max;

    public RollingIdGenerator(int min, int max) {
        n = min;
        base = min;
        this.max = max;
    }

    synchronized public int next() {
        int next = n;
        n = n + 1;
        if (n >= max) {
            n = base;
        }
        return next;
    }
}
