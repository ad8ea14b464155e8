/*
 * Serial reader variant: connect() loads the DuoXi device path and baud rate from
 * ReadCardConstants and initialises the shared reader, returning false if that throws IOException.
 */
package cn.com.bratetec.nzpos.hardware.reader;

import cn.com.bratetec.nzpos.hardware.common.ReadCardConstants;

import java.io.IOException;

public class DuoXiSerialCardReader extends BaseSerialCardReader {
    @Override
    public boolean connect() {
        mPath = ReadCardConstants.READ_CARD_DUOXI_FILE_PATH;
        mSpeed = ReadCardConstants.READ_CARD_DUOXI_BAUDRATE;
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
