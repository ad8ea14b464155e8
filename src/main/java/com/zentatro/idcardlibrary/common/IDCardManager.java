/*
 * Runs a framed request/response protocol over a pair of byte streams. command builds a 10-byte
 * frame, writes it, reads the 7-byte reply header and then the body, keeps the body's data in
 * mData and returns the third status byte. init and parseIDCardData are sequences of command
 * calls. parseIDCardData reads mData right after its last command, because every command
 * overwrites it.
 */
package com.zentatro.idcardlibrary.common;

import com.zentatro.idcardlibrary.entity.IDCardInfo;
import com.zentatro.idcardlibrary.parse.DecodeInfo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 二代证模块协议 (串口, USB 也用它): 帧头 AA AA AA 96 69, 长度 2 字节, 命令+参数 (应答为 SW1 SW2 SW3),
 * 数据, 校验 (长度起各字节异或)
 */
public class IDCardManager {

    private static final byte[] HEAD = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    private final OutputStream mOut;
    private final InputStream mIn;
    /** 上一条应答的数据 */
    private byte[] mData;

    public IDCardManager(OutputStream out, InputStream in) {
        mOut = out;
        mIn = in;
    }

    /** 查 SAM 状态, 模块正常为 true */
    public boolean init() {
        // command gives -1 on an I/O failure, which also yields false here.
        return command(0x11, 0xFF) == 0x90;
    }

    /** 找卡 (9F)、选卡、读文字和照片; 无卡或读失败为 null */
    public IDCardInfo parseIDCardData() {
        // Short-circuit order: each later command is sent only if the one before it returned its
        // expected status.
        if (command(0x20, 0x01) != 0x9F || command(0x20, 0x02) != 0x90 || command(0x30, 0x01) != 0x90) {
            return null;
        }
        // 数据: 文字长度(2) 照片长度(2) 文字(UCS-2LE) 照片(wlt)
        int textLen = (mData[0] & 0xFF) << 8 | mData[1] & 0xFF;
        // Both lengths are big-endian byte counts: the bytes 0x01 0x00 give 256.
        int photoLen = (mData[2] & 0xFF) << 8 | mData[3] & 0xFF;
        // Offsets below are char indexes of two bytes each; the fields need 128 chars, so textLen
        // must be at least 256.
        String text = new String(mData, 4, textLen, Charset.forName("UTF-16LE"));
        IDCardInfo info = new IDCardInfo();
        info.setName(field(text, 0, 15));
        // Sex and nation must be decimal digits, or parseInt throws.
        info.setSex(DecodeInfo.decodeSex(Integer.parseInt(field(text, 15, 16))));
        info.setNation(DecodeInfo.decodeNation(Integer.parseInt(field(text, 16, 18))));
        info.setBirthday(field(text, 18, 26));
        info.setAddress(field(text, 26, 61));
        info.setIdNumber(field(text, 61, 79));
        info.setSign(field(text, 79, 94));
        info.setStartDate(field(text, 94, 102));
        info.setEndDate(field(text, 102, 110));
        info.setNewAddress(field(text, 110, 128));
        // The photo bytes follow the text directly, starting at offset 4 + textLen.
        info.setImageByte(Arrays.copyOfRange(mData, 4 + textLen, 4 + textLen + photoLen));
        return info;
    }

    /** 发一条命令并读应答, 返回 SW3, 读写失败为 -1 */
    public int command(int cmd, int para) {
        // The padding copy leaves byte 5 at 0, so the length field is 0x0003: command, parameter
        // and checksum.
        byte[] frame = Arrays.copyOf(HEAD, 10);
        frame[6] = 0x03;
        frame[7] = (byte) cmd;
        frame[8] = (byte) para;
        // The checksum XORs the length bytes, the command and the parameter; for 0x11 and 0xFF it
        // is 0x03 ^ 0x11 ^ 0xFF = 0xED.
        frame[9] = (byte) (0x03 ^ cmd ^ para);
        try {
            mOut.write(frame);
            mOut.flush();
            byte[] head = read(7);
            // The first five reply bytes must match the frame header; otherwise the method returns
            // -1 and reads nothing more.
            if (!Arrays.equals(Arrays.copyOf(head, 5), HEAD)) {
                return -1;
            }
            byte[] body = read((head[5] & 0xFF) << 8 | head[6] & 0xFF);
            // Drops the three leading status bytes and the final checksum byte.
            mData = Arrays.copyOfRange(body, 3, body.length - 1);
            return body[2] & 0xFF;
        } catch (IOException e) {
            return -1;
        }
    }

    private byte[] read(int len) throws IOException {
        byte[] b = new byte[len];
        // A stream may return fewer bytes than asked for, so this loops until len bytes arrive.
        // End of stream throws EOFException, which command turns into -1.
        for (int n = 0; n < len; ) {
            int r = mIn.read(b, n, len - n);
            if (r < 0) {
                throw new EOFException();
            }
            n += r;
        }
        return b;
    }

    private static String field(String text, int from, int to) {
        return text.substring(from, to).trim();
    }
}
