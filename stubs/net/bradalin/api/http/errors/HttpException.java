// Stand-in for the vendor's net.bradalin.api.http.errors.HttpException (an HTTP error answer).
package net.bradalin.api.http.errors;

import java.io.IOException;

import net.bradalin.api.rest.v2.data.Error;

public class HttpException extends IOException {
    private final int code;
    private final Error error;

    public HttpException(int code, String message, Error error) {
        super(code + " " + message + (error != null && error.error != null ? ": " + error.error.code : ""));
        this.code = code;
        this.error = error;
    }

    public int getCode() {
        return code;
    }

    public Error getError() {
        return error;
    }

    public static HttpException of(int code, String message, Error error) {
        switch (code) {
            case 401: return new Unauthorized(message, error);
            case 403: return new Forbidden(message, error);
            case 404: return new NotFound(message, error);
            case 409: return new Conflict(message, error);
            default: return new HttpException(code, message, error);
        }
    }

    public static class Unauthorized extends HttpException {
        public Unauthorized(String message, Error error) {
            super(401, message, error);
        }
    }

    public static class Forbidden extends HttpException {
        public Forbidden(String message, Error error) {
            super(403, message, error);
        }
    }

    public static class NotFound extends HttpException {
        public NotFound(String message, Error error) {
            super(404, message, error);
        }
    }

    public static class Conflict extends HttpException {
        public Conflict(String message, Error error) {
            super(409, message, error);
        }
    }
}
