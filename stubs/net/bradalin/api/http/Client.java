// Stand-in for the vendor's net.bradalin.api.http.Client (the REST client's HTTP client).
package net.bradalin.api.http;

public interface Client {
    interface RequestDecorator<T extends Request> {
        T decorate(T request);
    }

    Request request(String method, String url);
}
