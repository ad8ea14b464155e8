/*
 * Stand-in for OkGo's CallAdapter (com.lzy.okgo, not served): turns a request into R.
 */
package com.lzy.okgo.adapter;

import com.lzy.okgo.request.Request;

public interface CallAdapter<T, R> {
    R adapt(Request<T, ?> request);
}
