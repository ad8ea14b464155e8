/*
 * Wraps a status code, message and optional payload into a response object, built through static
 * factories and turned into an org.json JSONObject by toJSON. Success messages carry status 1 and
 * failure messages carry 0, both taken from the private Status enum, unless error(int, String)
 * supplies its own pair. Instances cannot be changed once built.
 */
package cn.com.bratetec.nzpos.business.temp.plugin;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br/> Description: 命令消息对象，用于封装数据响应给调用端
 */
public class ApiMessage<E> {
    private int status; // 状态码
    private String message; // 消息
    private E data; // 数据
    /**
     * Leaves data null, so toJSON takes the Gson branch; Gson skips null fields by default, so the
     * resulting JSON then has no data key.
     */
    private ApiMessage(int status, String message) {
        this(status, message, null);
    }

    private ApiMessage(int status, String message, E data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public E getData() {
        return data;
    }

    /**
     * 创建操作成功消息对象
     * @param <E> 数据类型
     * @return {@link ApiMessage} 命令消息对象
     */
    public static <E> ApiMessage<E> ok() {
        return new ApiMessage<>(Status.OK.value, Status.OK.message);
    }

    /**
     * 创建操作成功消息对象
     * @param data 对外传输的数据
     * @param <E> 数据类型
     * @return {@link ApiMessage} 命令消息对象
     */
    public static <E> ApiMessage<E> ok(E data) {
        return new ApiMessage<>(Status.OK.value, Status.OK.message, data);
    }

    /**
     * 创建操作失败消息对象
     * @param <E> 数据类型
     * @return {@link ApiMessage} 命令消息对象
     */
    public static <E> ApiMessage<E> error() {
        return new ApiMessage<>(Status.ERROR.value, Status.ERROR.message);
    }

    /**
     * 创建指定状态码和消息的消息对象
     * @param status 状态码
     * @param message 消息
     * @param <E> 数据类型
     * @return {@link ApiMessage} 命令消息对象
     */
    public static <E> ApiMessage<E> error(int status, String message) {
        return new ApiMessage<>(status, message);
    }

    /**
     * 将ApiMessage转成JSONObject
     * 1.如果data是JSONArray,JSONObject，直接构造使用
     * 2.如果data是普通对象，使用Gson转为json串，进行构造，data值是普通的字符串对象
     *
     * @return JSONObject
     */
    public JSONObject toJSON() {
        // Stays null, and is returned as null, if the JSONObject constructor or put throws
        // JSONException.
        JSONObject jsonObject = null;
        try {
            // org.json values are put as they are, so they nest as JSON rather than being
            // reflected by Gson into their internal fields; any other payload, including null, is
            // serialised together with the whole message by Gson and then parsed back.
            if (data instanceof JSONObject || data instanceof JSONArray) {
                jsonObject = new JSONObject();
                jsonObject.put("status", status);
                jsonObject.put("message", message);
                jsonObject.put("data", data);
            } else {
                String jsonStr = new Gson().toJson(this);
                jsonObject = new JSONObject(jsonStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * 操作类型枚举类
     */
    private enum Status {
        /**
         * Status 1 means success and 0 means failure; error(int, String) can use any other code.
         */
        OK(1, "操作成功"), ERROR(0, "操作失败");

        public int value;
        public String message;

        Status(int value, String message) {
            this.value = value;
            this.message = message;
        }

    }
}
