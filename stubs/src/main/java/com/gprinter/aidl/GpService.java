/*
 * Stand-in for the Gprinter SDK's GpService (an AIDL interface of its print service, not served).
 * Here a plain interface; Stub.asInterface hands back the service's local binder.
 */
package com.gprinter.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface GpService extends IInterface {

    int openPort(int printerId, int portType, String deviceName, int portNumber) throws RemoteException;

    void closePort(int printerId) throws RemoteException;

    /** 3: 已连接, 0: 未连接 */
    int getPrinterConnectStatus(int printerId) throws RemoteException;

    /** The answer comes as an "action.device.real.status" broadcast carrying requestCode. */
    int queryPrinterStatus(int printerId, int timeout, int requestCode) throws RemoteException;

    /** Writes the Base64-encoded ESC/POS bytes to the printer. */
    int sendEscCommand(int printerId, String b64) throws RemoteException;

    abstract class Stub extends Binder implements GpService {
        private static final String DESCRIPTOR = "com.gprinter.aidl.GpService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static GpService asInterface(IBinder obj) {
            // A binder from another process gives null here, as there is no Proxy; generated AIDL
            // code would wrap it in a Proxy.
            return obj == null ? null : (GpService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
