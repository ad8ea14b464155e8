/*
 * Contract for handling a request: it receives the request data and a callback for replying with a
 * response.
 */
package cn.com.bratetec.nzpos.business.temp;

public interface WVJBHandler {
    public void request(Object data, WVJBResponseCallback callback);
}
