/*
 * Single-method callback through which a handler hands back its response data.
 */
package cn.com.bratetec.nzpos.business.temp;

public interface WVJBResponseCallback {
    void callback(Object data);
}
