/*
 * Stand-in for the ID-card photo decoder IDCReaderSDK (a native library no registry serves). The
 * card's wlt photo can't be decoded here, so wltGetBMP writes a plain grey placeholder photo (a BMP
 * of the card photo's size, 102x126) as zp.bmp in the folder given to wltInit.
 */
package com.ivsign.android.IDCReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class IDCReaderSDK {
    private static File sDir;

    /** 0 when the folder holds the decoder's base.dat and license.lic */
    public static int wltInit(String dir) {
        File d = new File(dir);
        if (!new File(d, "base.dat").isFile() || !new File(d, "license.lic").isFile()) {
            return -1;
        }
        sDir = d;
        return 0;
    }

    /** 1 when the photo is written to zp.bmp */
    public static int wltGetBMP(byte[] wlt, byte[] lic) {
        if (sDir == null || wlt == null || wlt.length == 0) {
            return -1;
        }
        int w = 102, h = 126, row = (w * 3 + 3) & ~3;
        ByteBuffer bmp = ByteBuffer.allocate(54 + row * h).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54)
                .putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(row * h).putInt(2835).putInt(2835).putInt(0).putInt(0);
        Arrays.fill(bmp.array(), 54, bmp.capacity(), (byte) 0xC0);
        try (FileOutputStream out = new FileOutputStream(new File(sDir, "zp.bmp"))) {
            out.write(bmp.array());
            return 1;
        } catch (IOException e) {
            return -1;
        }
    }
}
