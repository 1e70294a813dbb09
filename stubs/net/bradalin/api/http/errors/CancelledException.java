// Stand-in for the vendor's net.bradalin.api.http.errors.CancelledException (a transfer was cancelled).
package net.bradalin.api.http.errors;

import java.io.IOException;

public class CancelledException extends IOException {
    public CancelledException() {
        super("cancelled");
    }
}
