package net.bradalin.android.foundation.util;

/**
 * Callback that receives a byte count through progress, used to report work measured in bytes.
 */
public interface Progressable {
    void progress(long nbytes);
}
