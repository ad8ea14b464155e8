package com.bit.rfid.shadow;

import com.bit.rfid.Ulitily;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the hardware behind com.bit.rfid's JNI libraries (libreader, libusb1.0): the
 * simulated reader, the card in its field and the PM2.5 sensor that a run or a test describes.
 * Fill a new SimReader and set it as SimReader.device; the Robolectric shadows (ShadowRFIDReader,
 * ShadowCException, ShadowAccessory, ShadowService, ShadowProperty) answer each native call from
 * it, with the library's error codes (CException) when the reader, card or sensor is absent.
 */
public class SimReader {
    public static volatile SimReader device = new SimReader();

    /** 读写器插着；false 时连不上，已连上的也失联 */
    public boolean plugged = true;
    /** 序列号（control 0x0A / 0x2D） */
    public byte[] sn = new byte[0];
    /** 电量（control 0x2A） */
    public int power;
    /** 电源 ADC 采样值（帧 100F；146..178 对应 0..100%） */
    public int adc;
    /** 管理记录（帧 170F00）：状态字 2 + 日期 4 + 身份证 10 + SIM 6 + IMEI 8 + 8 个卡号槽各 11；绑定帧 180F/190F 改写它 */
    public byte[] admin = new byte[118];
    /** 管理口令，16进制（帧 120F 检验，140F 修改） */
    public String password = "";
    /** 帧 050F03 设的关机时间（16进制） */
    public String powerOffTime;
    /** 场内的卡，null: 无卡 */
    public volatile Card card;
    /** PM2.5 传感器的属性值（属性 id → 值，见 AccessoryDefs），null: 未接传感器 */
    public Map<Integer, Float> sensor;

    /** control 0x20 连上，0x21 断开 */
    boolean linked;
    /** picc_open 打开的名字 */
    String opened;
    int authSector = -1;
    /** Mifare 值操作的传送缓冲 */
    int transfer;

    boolean up() {
        return plugged && linked;
    }

    public static class Card {
        /** 卡类型，即 RFIDReader.open 的名字：mifare_s50、cpu_card、id_card（B 型）等；iso14443A_card 寻任何 A 型卡 */
        public String type;
        public byte[] uid;
        /** Mifare 数据块；扇区 4 块，第 4 块为控制块（KeyA 0-5，KeyB 10-15）；mifare_s* 先验证密码 */
        public byte[][] blocks;
        /** CPU 卡（PBOC）：应用 AID（16进制），READ RECORD 的记录（SFI 1），GET DATA 的数据（标签 → 值） */
        public String aid;
        public List<byte[]> records = new ArrayList<>();
        public Map<String, byte[]> data = new HashMap<>();
        /** 身份证：SAM 读出的 256 字节文字记录和照片 */
        public byte[] text;
        public byte[] photo = new byte[0];
        /** 软证载体卡（cid_card）：文件（16进制文件号 → 内容），如 6002 证书、6011-6013、6021 */
        public Map<String, byte[]> files;

        boolean selected;
        byte[] challenge;

        /** 按 ISO 7816-4 回答 SELECT / READ RECORD / GET DATA，末尾带状态字 */
        byte[] apdu(byte[] c) {
            int ins = c[1] & 0xff;
            if (files != null) {
                return cid(ins, c);
            }
            if (ins == 0xA4) {
                // Only SELECT by name is answered: CLA, P1 and P2 are not looked at, so a select
                // by file identifier or path is also compared against aid. An ISO 7816-4 card
                // would treat those by their P1 coding.
                byte[] name = Arrays.copyOfRange(c, 5, 5 + c[4]);
                selected = Ulitily.byteArrayToHexString(name).equals(aid);
                return selected ? sw(tlv(0x6F, tlv(0x84, name)), 0x9000) : sw(new byte[0], 0x6A82);
            }
            if (!selected) {
                return sw(new byte[0], 0x6985);
            }
            if (ins == 0xB2) {
                int n = c[2] & 0xff;
                // P2's low three bits are ignored, so any reference mode reads record P1 of SFI 1.
                // ISO 7816-4 reads record P1 only when those bits are 100.
                boolean found = (c[3] & 0xff) >> 3 == 1 && n >= 1 && n <= records.size();
                return found ? sw(records.get(n - 1), 0x9000) : sw(new byte[0], 0x6A83);
            }
            if (ins == 0xCA) {
                byte[] v = data.get(Ulitily.byteArrayToHexString(Arrays.copyOfRange(c, 2, 4)));
                return v == null ? sw(new byte[0], 0x6A88) : sw(tlv((c[2] & 0xff) << 8 | c[3] & 0xff, v), 0x9000);
            }
            return sw(new byte[0], 0x6D00);
        }

        /** 软证载体卡：GET CHALLENGE / INTERNAL AUTHENTICATE / EXTERNAL AUTHENTICATE，应答前带一个长度字节 */
        private byte[] cid(int ins, byte[] c) {
            byte[] r = sw(new byte[0], 0x6D00);
            if (ins == 0x84) {
                challenge = random(c[4]);
                r = sw(challenge, 0x9000);
            } else if (ins == 0x88) {
                r = sw(mac(uid, Arrays.copyOfRange(c, 5, c.length)), 0x9000);
            } else if (ins == 0x82) {
                // EXTERNAL AUTHENTICATE passes on any data longer than the header once a challenge
                // is out, without checking the cryptogram that an ISO 7816-4 card verifies against
                // that challenge.
                r = sw(new byte[0], challenge != null && c.length > 5 ? 0x9000 : 0x6984);
                challenge = null;
            }
            return concat(new byte[]{(byte) r.length}, r);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** 8 字节认证码：SHA-256(key + data) 的前 8 字节 */
    static byte[] mac(byte[] key, byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(key);
            return Arrays.copyOf(md.digest(data), 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 一个 TLV（标签一或两个字节，长度一个字节或 81 xx） */
    public static byte[] tlv(int tag, byte[] value) {
        byte[] t = tag > 0xff ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag};
        byte[] l = value.length > 127 ? new byte[]{(byte) 0x81, (byte) value.length} : new byte[]{(byte) value.length};
        return concat(t, l, value);
    }

    public static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] all = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, all, n, p.length);
            n += p.length;
        }
        return all;
    }

    static byte[] sw(byte[] data, int sw) {
        return concat(data, new byte[]{(byte) (sw >> 8), (byte) sw});
    }

    /** JNI 层读写的 Java 字段（buffer、error、serviceId、propertyId） */
    static Field field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int getInt(Object o, String name) {
        try {
            return field(o, name).getInt(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
