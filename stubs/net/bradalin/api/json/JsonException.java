// Stand-in for the vendor's net.bradalin.api.json.JsonException (a JSON answer that cannot be read).
package net.bradalin.api.json;

import java.io.IOException;

public class JsonException extends IOException {
    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
