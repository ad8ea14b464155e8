package com.ivsign.android.IDCReader;

import com.bit.rfid.Ulitily;
import com.zentatro.idcardlibrary.parse.DecodeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor's ID-card decoder (com.ivsign IDCReaderSDK, not served by any
 * registry). The SAM answer (hex) holds the text length and the photo length (2 bytes each,
 * big-endian), the text, then the photo. The text is the ID card's standard UCS-2
 * (little-endian) 256-byte record: name 30 bytes, sex 2, nation 4, birth 16, address 70, ID
 * number 36, office 30, valid from 16, valid to 16, reserved 36; sex and nation codes are given
 * as words (男, 汉). The photo is not decoded: a plain placeholder image is written as zp.bmp in
 * the folder given to initialize, and its path is appended to the StringBuilder.
 */
public class IDCReaderSDK {
    private static final int[] FIELDS = {30, 2, 4, 16, 70, 36, 30, 16, 16, 36};
    private static String dir;

    public static int initialize(String path) {
        dir = path;
        return 0;
    }

    public static int decodeSamAck(String samAck, String[] fields, StringBuilder photoPath) {
        byte[] ack = Ulitily.hexStringToByteArray(samAck);
        if (ack.length < 4) {
            return -1;
        }
        int textLen = (ack[0] & 0xff) << 8 | ack[1] & 0xff;
        int photoLen = (ack[2] & 0xff) << 8 | ack[3] & 0xff;
        if (textLen < 256 || ack.length < 4 + textLen + photoLen) {
            return -1;
        }
        int at = 4;
        for (int i = 0; i < FIELDS.length; i++) {
            fields[i] = new String(ack, at, FIELDS[i], StandardCharsets.UTF_16LE).trim();
            at += FIELDS[i];
        }
        fields[1] = DecodeInfo.decodeSex(Integer.parseInt(fields[1]));
        fields[2] = DecodeInfo.decodeNation(Integer.parseInt(fields[2]));
        if (photoLen > 0) {
            File photo = new File(dir, "zp.bmp");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                out.write(placeholder(102, 126));
            } catch (IOException e) {
                return -2;
            }
            photoPath.append(photo.getAbsolutePath());
        }
        return 0;
    }

    /** 一张浅灰色的 24 位 BMP（身份证照片的尺寸） */
    private static byte[] placeholder(int w, int h) {
        int row = (w * 3 + 3) & ~3;
        ByteBuffer bmp = ByteBuffer.allocate(54 + row * h).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54)
                .putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(row * h).putInt(2835).putInt(2835).putInt(0).putInt(0);
        while (bmp.hasRemaining()) {
            bmp.put((byte) 0xE0);
        }
        return bmp.array();
    }
}
