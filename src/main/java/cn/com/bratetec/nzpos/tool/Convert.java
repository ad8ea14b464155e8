/*
 * Parses JSON from a stream reader with one shared Gson instance.
 */
package cn.com.bratetec.nzpos.tool;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.lang.reflect.Type;

/**
 * Json 转换
 */
public class Convert extends NoInstance {
    /**
     * A single Gson instance is shared by all callers.
     */
    private static final Gson GSON = new Gson();

    /**
     * The Type overload is for generic targets such as a List of Product built with a TypeToken.
     */
    public static <T> T fromJson(JsonReader reader, Type type) {
        return GSON.fromJson(reader, type);
    }

    public static <T> T fromJson(JsonReader reader, Class<T> clazz) {
        return GSON.fromJson(reader, clazz);
    }
}
