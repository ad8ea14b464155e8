/*
 * Carries a payload of type T for HD.doAction and a name that defaults to the empty string; the
 * body can be replaced through setBody.
 */
package cn.com.bratetec.nzpos.hardware;

public class Request<T> {
    private  T mBody;
    final String mName;

    public Request() {
        mName = "";
    }

    public Request(String name) {
        this.mName = name;
    }

    public Request(T body) {
        mName = "";
        this.mBody = body;
    }

    public void setBody(T t) {
        mBody = t;
    }

    public T getBody() {
        return mBody;
    }
}
