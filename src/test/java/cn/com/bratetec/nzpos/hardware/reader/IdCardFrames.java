/*
 * Builds the byte frames that the ID-card tests feed to readers and compare with what readers
 * send. frame wraps a body in a five-byte header, a two-byte length and a trailing XOR check byte;
 * cmd, answer, ok, noCard and card build on it. concat joins frames into the single stream a
 * module would send.
 */
package cn.com.bratetec.nzpos.hardware.reader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** 二代证模块的帧: 应用发出的命令, 模块的应答 */
public final class IdCardFrames {
    /** 文字各字段的字数: 姓名 性别 民族 出生 住址 号码 签发机关 起始 截止 最新住址 */
    private static final int[] WIDTHS = {15, 1, 2, 8, 35, 18, 15, 8, 8, 18};

    /** 帧头, 长度, 内容 (命令+参数, 或 SW1 SW2 SW3+数据), 校验 */
    static byte[] frame(byte... body) {
        // The length counts the body plus the check byte, high byte first: cmd(0x11, 0xFF) gets 00
        // 03, and card's read answer, 3 + 4 + 256 + 1024 + 1 = 1288, gets 05 08.
        byte[] f = concat(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69,
                (byte) ((body.length + 1) >> 8), (byte) (body.length + 1)}, body, new byte[1]);
        // The check byte is the XOR of everything after the header, length bytes included; for
        // cmd(0x11, 0xFF): 00 ^ 03 ^ 11 ^ FF = ED.
        for (int i = 5; i < f.length - 1; i++) {
            f[f.length - 1] ^= f[i];
        }
        return f;
    }

    static byte[] answer(int sw3, byte... data) {
        // The body is SW1 SW2 SW3, with SW1 and SW2 zero, followed by the data.
        return frame(concat(new byte[]{0, 0, (byte) sw3}, data));
    }

    static byte[] cmd(int cmd, int para) {
        return frame((byte) cmd, (byte) para);
    }

    /** 一次读卡 (查 SAM, 找卡, 选卡, 读卡) 的命令 */
    static byte[] readCommands() {
        return concat(cmd(0x11, 0xFF), cmd(0x20, 0x01), cmd(0x20, 0x02), cmd(0x30, 0x01));
    }

    public static byte[] ok() {
        return answer(0x90);
    }

    static byte[] noCard() {
        return answer(0x80);
    }

    /** 找卡, 选卡, 读卡 (文字 256 字节 UCS-2LE, 照片 1024 字节) 的应答 */
    public static byte[] card(String... fields) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < WIDTHS.length; i++) {
            // Fields past those given become empty. Padding only adds spaces and never cuts, so
            // each field must fit its width; the widths sum to 128 characters, 256 bytes of
            // UTF-16LE.
            String f = i < fields.length ? fields[i] : "";
            text.append(f);
            for (int n = f.length(); n < WIDTHS[i]; n++) {
                text.append(' ');
            }
        }
        byte[] photo = new byte[1024];
        Arrays.fill(photo, (byte) 0x57);
        byte[] data = concat(new byte[]{1, 0, 4, 0}, text.toString().getBytes(StandardCharsets.UTF_16LE), photo);
        // The find answer carries status 0x9F and 4 zero bytes, the select answer 8 zero bytes,
        // and the read answer the text and photo.
        return concat(answer(0x9F, new byte[4]), answer(0x90, new byte[8]), answer(0x90, data));
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
