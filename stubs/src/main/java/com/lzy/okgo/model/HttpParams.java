/*
 * Stand-in for OkGo's HttpParams (com.lzy.okgo, not served): request parameters in order; a
 * parameter without a value is left out.
 */
package com.lzy.okgo.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class HttpParams {
    public final LinkedHashMap<String, List<String>> urlParamsMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        if (value == null) {
            return;
        }
        // A repeated key adds another value here; OkGo's put replaces the earlier value by
        // default.
        List<String> values = urlParamsMap.get(key);
        if (values == null) {
            values = new ArrayList<>();
            urlParamsMap.put(key, values);
        }
        values.add(value);
    }

    public void put(HttpParams params) {
        for (String key : params.urlParamsMap.keySet()) {
            for (String value : params.urlParamsMap.get(key)) {
                put(key, value);
            }
        }
    }
}
