package cn.com.bratetec.nzpos.hardware.reader;

import java.io.IOException;

public class DuoXiSerialCardReader extends BaseSerialCardReader {
    @Override
    public boolean connect() {
        // Fixed port and baud rate for this device. initReader() reads them, so they must be set
        // first.
        mPath = "/dev/ttyS3";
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
        return "DuoXiSerial_CardReader";
    }
}
