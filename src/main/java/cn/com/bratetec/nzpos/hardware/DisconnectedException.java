/*
 * Unchecked exception for a device that is not connected; HDRetryConnect catches it from doAction
 * and starts a reconnect.
 */
package cn.com.bratetec.nzpos.hardware;

public class DisconnectedException extends IllegalStateException {
    public DisconnectedException() {
    }

    public DisconnectedException(String s) {
        super(s);
    }

    public DisconnectedException(String message, Throwable cause) {
        super(message, cause);
    }

    public DisconnectedException(Throwable cause) {
        super(cause);
    }
}
