/*
 * Result delivered to a ResponseListener: the device name plus a body, a Throwable, or both.
 */
package cn.com.bratetec.nzpos.hardware;

public class Response<T> {
    final String mName;
    private T mBody;
    private Throwable mThrowable;

    public T body() {
        return mBody;
    }

    /**
     * Success means only that no Throwable was set, so a response with a null body still counts as
     * successful.
     */
    public boolean isSuccessful() {
        return mThrowable == null;
    }

    public Response(String name,T body) {
        this.mName = name;
        this.mBody = body;
    }

    public Response(String name,Throwable throwable) {
        this.mName = name;
        this.mThrowable = throwable;
    }

    public Response(String name,T body, Throwable throwable) {
        this.mName = name;
        this.mBody = body;
        this.mThrowable = throwable;
    }

    public  String getName(){
        return mName;
    }
}
