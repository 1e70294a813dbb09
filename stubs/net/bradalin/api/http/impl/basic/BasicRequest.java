// Stand-in for the vendor's net.bradalin.api.http.impl.basic.BasicRequest: one HttpURLConnection exchange.
package net.bradalin.api.http.impl.basic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import net.bradalin.api.http.Request;
import net.bradalin.api.http.errors.CancelledException;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.json.JsonMapper;
import net.bradalin.api.rest.v2.data.Error;

public class BasicRequest implements Request {
    private final String method;
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int connectTimeout;
    private int readTimeout;

    public BasicRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public void setConnectTimeout(int ms) {
        connectTimeout = ms;
    }

    public void setReadTimeout(int ms) {
        readTimeout = ms;
    }

    @Override
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public HttpURLConnection execute(InputStream body, Long length, TransferCallback callback) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            conn.setRequestProperty(h.getKey(), h.getValue());
        }
        if (body != null) {
            conn.setDoOutput(true);
            if (length != null) {
                conn.setFixedLengthStreamingMode(length);
            } else {
                conn.setChunkedStreamingMode(65536);
            }
            try (InputStream in = body; OutputStream out = conn.getOutputStream()) {
                byte[] buf = new byte[65536];
                long done = 0;
                int n;
                while ((n = in.read(buf)) >= 0) {
                    if (callback != null && callback.isCancelled()) {
                        conn.disconnect();
                        throw new CancelledException();
                    }
                    out.write(buf, 0, n);
                    done += n;
                    if (callback != null) {
                        callback.progress(done, length);
                    }
                }
            }
        }
        int code = conn.getResponseCode();
        if (code >= 400) {
            Error error = null;
            try (InputStream err = conn.getErrorStream()) {
                error = (Error) JsonMapper.read(JsonMapper.parse(err), Error.class);
            } catch (Exception e) {
                // not a JSON error body
            }
            conn.disconnect();
            throw HttpException.of(code, method + " " + url, error);
        }
        return conn;
    }
}
