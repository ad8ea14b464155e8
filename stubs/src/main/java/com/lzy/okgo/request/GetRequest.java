/*
 * Stand-in for OkGo's GetRequest (com.lzy.okgo, not served): parameters go into the query.
 */
package com.lzy.okgo.request;

import okhttp3.HttpUrl;

public class GetRequest<T> extends Request<T, GetRequest<T>> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request generateRequest() {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        eachParam(urlBuilder::addQueryParameter);
        return headers(new okhttp3.Request.Builder()).url(urlBuilder.build()).get().build();
    }
}
