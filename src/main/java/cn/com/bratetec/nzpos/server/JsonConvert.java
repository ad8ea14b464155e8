/*
 * Converts an OkGo HTTP response into a typed object by streaming the body through Gson's
 * JsonReader into Convert.fromJson. A non-success status throws ServerError carrying the HTTP
 * code, and a missing body returns null.
 */
package cn.com.bratetec.nzpos.server;

import cn.com.bratetec.nzpos.tool.Convert;

import com.google.gson.stream.JsonReader;
import com.lzy.okgo.convert.Converter;

import java.lang.reflect.Type;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class JsonConvert<T> implements Converter<T> {

    private Type mType;
    private Class<T> mClass;

    public JsonConvert(Type type) {
        mType = type;
    }

    public JsonConvert(Class<T> clazz) {
        mClass = clazz;
    }

    @Override
    public T convertResponse(Response response) throws Throwable {
        if (!response.isSuccessful()) throw new ServerError(response.code(), "服务器开小差了，请稍后重试");
        ResponseBody responseBody = response.body();
        if (responseBody == null) return null;
        JsonReader jsonReader = new JsonReader(responseBody.charStream());
        T result = null;
        if (mType != null) result = Convert.fromJson(jsonReader, mType);
        // Each constructor sets only one of the two fields, so only one of these parses runs.
        if (mClass != null) result = Convert.fromJson(jsonReader, mClass);
        return result;
    }
}
