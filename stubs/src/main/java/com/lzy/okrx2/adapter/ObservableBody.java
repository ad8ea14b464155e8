/*
 * Stand-in for okrx2's ObservableBody (com.lzy.okrx2, not served): a request as an RxJava 2
 * Observable of its converted body.
 */
package com.lzy.okrx2.adapter;

import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.request.Request;

import io.reactivex.Observable;

public class ObservableBody<T> implements CallAdapter<T, Observable<T>> {
    @Override
    public Observable<T> adapt(Request<T, ?> request) {
        return Observable.fromCallable(() -> {
            try {
                return request.execute();
            } catch (Exception | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new Exception(t);
            }
        });
    }
}
