/*
 * Single error type for server calls. The nested handler turns any failure into one of these with
 * a message for the user. Negative codes mark local failures: -1 connection, -2 timeout, -3
 * parsing, -4 anything else.
 */
package cn.com.bratetec.nzpos.server;

import com.google.gson.JsonParseException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * 服务器请求错误，code 为 http 状态码或本地错误码
 */
public class ServerError extends Throwable {
    private final int code;

    public ServerError(int code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        return "ServerError{code=" + code + ", message=" + getMessage() + "}";
    }

    public static class Handler {

        /**
         * 把任意请求失败转为可提示给用户的 ServerError
         */
        public static ServerError handlerThrowable(Throwable throwable) {
            // Walks the cause chain, and the first match wins. An IOException wrapping a
            // SocketTimeoutException gives -2. A ServerError found anywhere in the chain is
            // returned as it is.
            for (Throwable t = throwable; t != null; t = t.getCause()) {
                if (t instanceof ServerError) {
                    return (ServerError) t;
                }
                if (t instanceof UnknownHostException || t instanceof ConnectException) {
                    return new ServerError(-1, "网络连接失败，请检查网络后重试");
                }
                if (t instanceof SocketTimeoutException) {
                    return new ServerError(-2, "网络连接超时，请稍后重试");
                }
                if (t instanceof JsonParseException) {
                    return new ServerError(-3, "数据解析错误，请稍后重试");
                }
            }
            // Nothing matched, so the original throwable's text is kept for the message.
            return new ServerError(-4, "请求失败：" + throwable);
        }
    }
}
