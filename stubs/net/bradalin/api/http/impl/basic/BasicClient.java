// Stand-in for the vendor's net.bradalin.api.http.impl.basic.BasicClient.
package net.bradalin.api.http.impl.basic;

import net.bradalin.api.http.Client;
import net.bradalin.api.http.Request;

public class BasicClient implements Client {
    private RequestDecorator<BasicRequest> decorator;

    public void setRequestDecorator(RequestDecorator<BasicRequest> decorator) {
        this.decorator = decorator;
    }

    @Override
    public Request request(String method, String url) {
        BasicRequest request = new BasicRequest(method, url);
        return decorator != null ? decorator.decorate(request) : request;
    }
}
