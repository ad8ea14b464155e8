/*
 * Stand-in for OkGo's PostRequest (com.lzy.okgo, not served): parameters go into a form body.
 */
package com.lzy.okgo.request;

import okhttp3.FormBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {

    public PostRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request generateRequest() {
        FormBody.Builder body = new FormBody.Builder();
        eachParam(body::add);
        return headers(new okhttp3.Request.Builder()).url(url).post(body.build()).build();
    }
}
