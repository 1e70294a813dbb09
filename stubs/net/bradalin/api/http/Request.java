// Stand-in for the vendor's net.bradalin.api.http.Request.
package net.bradalin.api.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public interface Request {
    interface TransferCallback {
        void progress(Long done, Long total);

        boolean isCancelled();
    }

    void setHeader(String name, String value);

    // Sends the request (with the body, if any) and returns the connection of a 1xx-3xx answer;
    // throws HttpException for 4xx/5xx.
    HttpURLConnection execute(InputStream body, Long length, TransferCallback callback) throws IOException;
}
