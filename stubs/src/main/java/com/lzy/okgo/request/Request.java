/*
 * Stand-in for OkGo's Request (com.lzy.okgo, not served): URL, parameters and converter of one
 * call, run on OkGo's OkHttp client with its retry count.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.HttpParams;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public abstract class Request<T, R extends Request> {
    protected final String url;
    protected final HttpParams params = new HttpParams();
    private Converter<T> converter;

    Request(String url) {
        this.url = url;
        params.put(OkGo.getInstance().getCommonParams());
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    public R params(String key, int value) {
        return params(key, String.valueOf(value));
    }

    public R params(String key, double value) {
        return params(key, String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    public R converter(Converter<T> converter) {
        this.converter = converter;
        return (R) this;
    }

    public <E> E adapt(CallAdapter<T, E> adapter) {
        return adapter.adapt(this);
    }

    protected abstract okhttp3.Request generateRequest();

    protected okhttp3.Request.Builder headers(okhttp3.Request.Builder builder) {
        for (Map.Entry<String, String> header : OkGo.getInstance().getCommonHeaders().headersMap.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return builder;
    }

    protected void eachParam(ParamConsumer consumer) {
        for (Map.Entry<String, List<String>> entry : params.urlParamsMap.entrySet()) {
            for (String value : entry.getValue()) {
                consumer.accept(entry.getKey(), value);
            }
        }
    }

    protected interface ParamConsumer {
        void accept(String key, String value);
    }

    /**
     * 同步执行，IO 失败时按 OkGo 的重试次数重试，返回转换后的结果
     */
    public T execute() throws Throwable {
        // OkGo's own execute makes one call and returns the raw OkHttp response; this one converts
        // the body with the converter and repeats the call after an IOException, up to the retry
        // count, then rethrows the last failure.
        IOException last = null;
        for (int i = 0; i <= OkGo.getInstance().getRetryCount(); i++) {
            try (Response response = OkGo.getInstance().getOkHttpClient().newCall(generateRequest()).execute()) {
                return converter.convertResponse(response);
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }
}
