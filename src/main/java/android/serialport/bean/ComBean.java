/*
 * Captures one serial read as a byte copy, port name and local HH:mm:ss receipt time.
 */
package android.serialport.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ComBean {
    public byte[] bRec = null;
    public String sComPort = "";
    public String sRecTime = "";

    public ComBean(String sPort, byte[] buffer, int size) {
        sComPort = sPort;
        // Keeps only buffer's first size bytes; a size past its length throws.
        bRec = new byte[size];
        for (int i = 0; i < size; i++) {
            bRec[i] = buffer[i];
        }
        SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss");
        sRecTime = sDateFormat.format(new java.util.Date());
    }
}
