package cn.com.bratetec.nzpos.hardware.reader;

import java.io.IOException;

public class PaGuHighCardReader extends BaseSerialCardReader {

    @Override
    public boolean connect() {
        // Fixed port and baud rate for this device. initReader() reads them, so they must be set
        // first.
        mPath = "/dev/ttyS4";
        mSpeed = 115200;
        try {
            initReader();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public String name() {
        return "PaGuHigh_CardReader";
    }
}
