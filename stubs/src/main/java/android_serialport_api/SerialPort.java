/*
 * Stand-in for android-serialport-api's SerialPort (a device, not served). The device path is
 * mapped to files in the folder named by the system property "serialport.dir": bytes written go
 * to <name>.out, bytes read come from <name>.in. A device whose <name>.in is absent fails to
 * open. Reads block, as on a serial line, until the .in file holds more bytes or the port closes.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
    private final RandomAccessFile mIn;
    private final OutputStream mOut;
    private volatile boolean mClosed;

    /**
     * baudrate and flags are ignored and no device node is opened in this stub.
     * android-serialport-api instead opens the node through its native library at that line speed,
     * and throws SecurityException when the node cannot be read and written.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        File dir = new File(System.getProperty("serialport.dir", "serialport"));
        File in = new File(dir, device.getName() + ".in");
        if (!in.isFile()) {
            throw new IOException("no serial device " + device.getPath());
        }
        mIn = new RandomAccessFile(in, "r");
        mOut = new FileOutputStream(new File(dir, device.getName() + ".out"), true);
    }

    private final InputStream mInputStream = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (!mClosed) {
                int n = mIn.read(b, off, len);
                if (n > 0) {
                    return n;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            return -1;
        }

        @Override
        public int available() throws IOException {
            return mClosed ? 0 : (int) (mIn.length() - mIn.getFilePointer());
        }

        @Override
        public void close() throws IOException {
            SerialPort.this.close();
        }
    };

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOut;
    }

    public void close() {
        mClosed = true;
        try {
            mIn.close();
            mOut.close();
        } catch (IOException ignored) {
        }
    }
}
