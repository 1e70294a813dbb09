/*
 * Polled by long loops such as IO.copy to learn whether to stop.
 */
package net.bradalin.android.foundation.util;

public interface Cancellable {
    boolean isCancelled();
}
