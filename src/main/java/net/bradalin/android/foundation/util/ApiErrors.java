/*
 * Maps an exception from an API call to one of the integer codes below, so callers can branch on a
 * number rather than on exception types. A null exception means no error.
 */
package net.bradalin.android.foundation.util;

import java.io.IOException;

import net.bradalin.api.http.errors.CancelledException;
import net.bradalin.api.http.errors.HttpException;

public class ApiErrors {
    public static final int NONE = 0;
    public static final int UNAUTHORIZED = 1;
    public static final int IO = 2;
    public static final int OTHER = 3;
    public static final int NOTFOUND = 4;
    public static final int FORBIDDEN = 5;
    public static final int CANCELLED = 6;
    public static final int CONFLICT = 7;
    public static final int BADREQUEST = 8;
    public static final int NOTSYNCED = 9;

    private ApiErrors() {
    }

    /**
     * Checks run in order, so the four HttpException member types tested first win over the status
     * test; another HttpException with status 400 gives BADREQUEST, e.g. a 400 wrapped as a plain
     * HttpException.
     */
    public static int cause(Exception e) {
        if (e == null) {
            return NONE;
        } else if (e instanceof HttpException.NotFound) {
            return NOTFOUND;
        } else if (e instanceof HttpException.Unauthorized) {
            return UNAUTHORIZED;
        } else if (e instanceof HttpException.Forbidden) {
            return FORBIDDEN;
        }  else if (e instanceof HttpException.Conflict) {
            return CONFLICT;
        } else if (e instanceof HttpException && ((HttpException) e).getCode() == 400) {
            return BADREQUEST;
        } else if (e instanceof HttpException) {
            // Any other HTTP failure is NOTSYNCED only when the server's error body carries the
            // code FilesNotSynced; with no error body it falls through to OTHER.
            net.bradalin.api.rest.v2.data.Error error = ((HttpException) e).getError();
            if (error != null && error.error.code.equals("FilesNotSynced")) {
                return NOTSYNCED;
            }
            return OTHER;
        } else if (e instanceof CancelledException) {
            return CANCELLED;
        } else if (e instanceof IOException) {
            return IO;
        } else {
            // Anything that is not HTTP, cancellation or I/O, for example a runtime exception,
            // lands here.
            return OTHER;
        }
    }
}
