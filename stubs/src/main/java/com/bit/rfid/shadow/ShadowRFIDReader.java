package com.bit.rfid.shadow;

import com.bit.rfid.AccessoryDefs;
import com.bit.rfid.CException;
import com.bit.rfid.RFIDReader;
import com.bit.rfid.Ulitily;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for the native methods of RFIDReader (the reader's JNI library): a Robolectric shadow
 * that answers them from the reader and card of SimReader.device and fills the Java fields the
 * JNI layer fills (buffer: the answer of a control call; error: the last status).
 */
@Implements(RFIDReader.class)
public class ShadowRFIDReader {
    /** 管理记录的字段：{状态位, 偏移, 长度}，下标即子命令 01 日期 02 身份证 03 SIM 04 IMEI */
    private static final int[][] FIELDS = {null, {15, 2, 4}, {14, 6, 10}, {13, 16, 6}, {12, 22, 8}};

    @RealObject
    private RFIDReader real;
    private byte[] out = new byte[0];

    private static SimReader dev() {
        return SimReader.device;
    }

    private int done(int code) {
        SimReader.set(real, "error", Math.min(code, 0));
        return code;
    }

    @Implementation
    protected int picc_open(String name, int mode) {
        SimReader d = dev();
        d.opened = null;
        d.authSector = -1;
        if (!d.up()) {
            return done(CException.ECOMCLOSED);
        }
        SimReader.Card k = d.card;
        boolean found = "id_sam".equals(name) || k != null && (name.equals(k.type)
                || "iso14443A_card".equals(name) && !"id_card".equals(k.type));
        if (!found) {
            return done(CException.ESEARCH);
        }
        d.opened = name;
        if (k != null) {
            k.selected = false;
        }
        return done(0);
    }

    @Implementation
    protected int picc_close() {
        dev().opened = null;
        return done(dev().up() ? 0 : CException.ECOMCLOSED);
    }

    @Implementation
    protected String picc_type() {
        return dev().opened;
    }

    /** 0: 卡在场且已打开；否则错误码 */
    private static int card() {
        SimReader d = dev();
        return !d.up() ? CException.ECOMCLOSED : d.card == null || d.opened == null ? CException.ESEARCH : 0;
    }

    @Implementation
    protected int picc_uidlen() {
        return card() < 0 ? 0 : dev().card.uid.length;
    }

    @Implementation
    protected int picc_getuid(byte[] uid) {
        int e = card();
        if (e == 0) {
            System.arraycopy(dev().card.uid, 0, uid, 0, Math.min(uid.length, dev().card.uid.length));
        }
        return done(e);
    }

    /** 0: 可以读写这一块；否则错误码 */
    private static int block(int b) {
        int e = card();
        if (e < 0) {
            return e;
        }
        SimReader.Card k = dev().card;
        if (k.blocks == null) {
            return CException.ECTYPE;
        }
        if (b < 0 || b >= k.blocks.length) {
            return CException.EBADBLK;
        }
        // Once a sector is authenticated, every block in it can be read and written, trailer
        // included, because the access bits in trailer bytes 6 to 9 are never checked. A MIFARE
        // Classic card enforces them.
        return k.type.startsWith("mifare_s") && dev().authSector != b / 4 ? CException.EAUTH : 0;
    }

    @Implementation
    protected int picc_blklen(int b) {
        SimReader.Card k = dev().card;
        return k != null && k.blocks != null && b >= 0 && b < k.blocks.length ? k.blocks[b].length : 0;
    }

    @Implementation
    protected int picc_auth(byte[] key, int type, int b) {
        SimReader d = dev();
        d.authSector = -1;
        int e = card();
        if (e == 0 && (d.card.blocks == null || b < 0 || b >= d.card.blocks.length)) {
            e = CException.EBADBLK;
        }
        if (e < 0) {
            return done(e);
        }
        int at = type == RFIDReader.PICC_KEY_B ? 10 : 0;
        // Sectors are taken as four blocks each, so the trailer is b / 4 * 4 + 3 and authSector is
        // b / 4. A MIFARE Classic 4K card has 16-block sectors from block 128 on, which this stub
        // does not model.
        byte[] trailer = d.card.blocks[b / 4 * 4 + 3];
        if (!Arrays.equals(Arrays.copyOfRange(trailer, at, at + 6), key)) {
            return done(CException.EAUTH);
        }
        d.authSector = b / 4;
        return done(0);
    }

    @Implementation
    protected int picc_read(byte[] buffer, int b) {
        int e = block(b);
        if (e == 0) {
            // The trailer is copied with its keys, whereas a MIFARE Classic card always reads Key
            // A back as zeros.
            System.arraycopy(dev().card.blocks[b], 0, buffer, 0, Math.min(buffer.length, dev().card.blocks[b].length));
        }
        return done(e);
    }

    @Implementation
    protected int picc_write(byte[] buffer, int b) {
        int e = block(b);
        if (e == 0) {
            System.arraycopy(buffer, 0, dev().card.blocks[b], 0, Math.min(buffer.length, dev().card.blocks[b].length));
        }
        return done(e);
    }

    /** 值块：值、取反、值（各 4 字节，小端），再地址、取反、地址、取反 */
    private static byte[] valueBlock(int value, int b) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(value).putInt(~value).putInt(value)
                .put((byte) b).put((byte) ~b).put((byte) b).put((byte) ~b).array();
    }

    /** 0: 这一块是值块；否则错误码 */
    private static int valueAt(int b) {
        int e = block(b);
        if (e < 0) {
            return e;
        }
        byte[] v = dev().card.blocks[b];
        dev().transfer = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return Arrays.equals(v, valueBlock(dev().transfer, v[12])) ? 0 : CException.ECREAD;
    }

    @Implementation
    protected int picc_rdval(int b) {
        int e = valueAt(b);
        done(e);
        return e < 0 ? e : dev().transfer;
    }

    @Implementation
    protected int picc_wrval(int value, int b) {
        int e = block(b);
        if (e == 0) {
            dev().card.blocks[b] = valueBlock(value, b);
        }
        return done(e);
    }

    @Implementation
    protected int picc_incval(int value, int b) {
        int e = valueAt(b);
        if (e == 0) {
            dev().transfer += value;
        }
        return done(e);
    }

    @Implementation
    protected int picc_decval(int value, int b) {
        int e = valueAt(b);
        if (e == 0) {
            dev().transfer -= value;
        }
        return done(e);
    }

    @Implementation
    protected int picc_load(int b) {
        return done(valueAt(b));
    }

    @Implementation
    protected int picc_transfer(int b) {
        int e = block(b);
        if (e == 0) {
            dev().card.blocks[b] = valueBlock(dev().transfer, b);
        }
        return done(e);
    }

    @Implementation
    protected int picc_ctrl(int op, int[] params) {
        return control(op, new byte[0]);
    }

    @Implementation
    protected int picc_ctrl_ex1(int op, byte[] data) {
        return control(op, data);
    }

    @Implementation
    protected int picc_ctrl_ex2(int op, byte[] data, int[] params) {
        return control(op, data);
    }

    private int control(int op, byte[] data) {
        SimReader d = dev();
        out = new byte[0];
        int code = 0;
        if (op == 0x20) {
            d.linked = d.plugged;
            code = d.plugged ? 0 : CException.ECOMOPEN;
        } else if (op == 0x21) {
            d.linked = false;
        } else if (op == 0x19) {
            code = d.up() ? RFIDReader.COM_ON : RFIDReader.COM_OFF;
        } else if (!d.up()) {
            code = CException.ECOMCLOSED;
        } else if (op == 0x0A || op == 0x2D) {
            out = d.sn;
        } else if (op == 0x2A) {
            code = d.power;
        } else if (op == 0x27) {
            code = frame(d, data);
        } else if (op == 0x28 || op == 0x29) {
            code = card();
            if (code == 0 && d.card.aid == null && d.card.files == null) {
                code = CException.ECTYPE;
            }
            if (code == 0) {
                // 0x28 收发的是16进制文本
                out = d.card.apdu(op == 0x29 ? data : Ulitily.hexStringToByteArray(new String(data)));
                out = op == 0x29 ? out : Ulitily.byteArrayToHexString(out).getBytes();
            }
        } else if (op == 0x26) {
            // 读写器16进制文本命令：0403 + 服务器随机数，答读写器的认证码
            String cmd = new String(data);
            code = cmd.startsWith("0403") ? 0 : CException.ENCMD;
            if (code == 0) {
                byte[] mac = SimReader.mac(d.sn, Ulitily.hexStringToByteArray(cmd.substring(4)));
                out = (Ulitily.byteArrayToHexString(mac) + "9000").getBytes();
            }
        } else if (op == 0x46) {
            // 读软证载体卡的文件（16进制文件号文本）
            code = card();
            if (code == 0 && d.card.files == null) {
                code = CException.ECTYPE;
            } else if (code == 0 && !d.card.files.containsKey(new String(data))) {
                code = CException.EFILE;
            } else if (code == 0) {
                out = d.card.files.get(new String(data));
            }
        } else if (op == 0x49) {
            code = card();
            SimReader.Card k = d.card;
            if (code == 0 && (!"id_sam".equals(d.opened) || k.text == null)) {
                code = CException.ESEARCH;
            }
            if (code == 0) {
                byte[] lens = {(byte) (k.text.length >> 8), (byte) k.text.length, (byte) (k.photo.length >> 8), (byte) k.photo.length};
                out = SimReader.concat(lens, k.text, k.photo);
            }
        } else if (op != 0x50) {
            code = CException.ENCMD;
        }
        SimReader.set(real, "buffer", out);
        return done(code);
    }

    /** 读写器管理帧：命令字节 + 0F + 参数；另有 PM2.5 传感器的 010A02，答一字节 AD 值（属性 0x0105） */
    private int frame(SimReader d, byte[] f) {
        if (Arrays.equals(f, new byte[]{1, 0x0A, 2}) && d.sensor != null && d.sensor.containsKey(AccessoryDefs.ASSY_PPE_ADC_TYPE)) {
            out = new byte[]{(byte) d.sensor.get(AccessoryDefs.ASSY_PPE_ADC_TYPE).intValue()};
            return 0;
        }
        if (f.length < 2 || f[1] != 0x0F) {
            return CException.ENCMD;
        }
        byte[] p = Arrays.copyOfRange(f, 2, f.length);
        int sub = p.length > 0 ? p[0] : -1;
        switch (f[0]) {
            case 0x09: // 读写器随机数
                out = SimReader.random(8);
                return 0;
            case 0x02: // ping：回显
                out = p;
                return 0;
            case 0x05:
                d.powerOffTime = Ulitily.byteArrayToHexString(Arrays.copyOfRange(p, Math.min(1, p.length), p.length));
                return 0;
            case 0x10:
                out = new byte[]{(byte) d.adc};
                return 0;
            case 0x12:
                return Ulitily.byteArrayToHexString(p).equals(d.password) ? 0 : CException.ADMINPWDERR;
            case 0x14:
                d.password = Ulitily.byteArrayToHexString(p);
                return 0;
            case 0x15:
            case 0x16: // 写入读写器日期（00 + yyyyMMdd），答状态字
                out = Arrays.copyOf(d.admin, 2);
                return 0;
            case 0x17:
                if (sub < 0 || sub >= FIELDS.length) {
                    return CException.ENCMD;
                }
                out = sub == 0 ? d.admin.clone() : Arrays.copyOfRange(d.admin, FIELDS[sub][1], FIELDS[sub][1] + FIELDS[sub][2]);
                return 0;
            case 0x18:
            case 0x19:
                return bind(d, f[0] == 0x18, sub, Arrays.copyOfRange(p, Math.min(1, p.length), p.length));
            default:
                return CException.ENCMD;
        }
    }

    /** 绑定（180F）/ 删除（190F）管理记录的一项，答新的状态字 */
    private int bind(SimReader d, boolean write, int sub, byte[] v) {
        byte[] a = d.admin;
        int sts = (a[0] & 0xff) << 8 | a[1] & 0xff;
        if (sub >= 1 && sub < FIELDS.length) {
            int[] f = FIELDS[sub];
            if (write) {
                System.arraycopy(v, 0, a, f[1], Math.min(v.length, f[2]));
            }
            sts = write ? sts | 1 << f[0] : sts & ~(1 << f[0]);
        } else if (sub == 5) {
            for (int s = 0; s < 8; s++) {
                int at = 30 + s * 11;
                boolean used = (sts >> s & 1) != 0;
                if (write && !used) {
                    a[at] = (byte) Math.min(v.length, 10);
                    System.arraycopy(v, 0, a, at + 1, a[at]);
                    sts |= 1 << s | 1 << 11;
                    break;
                }
                if (!write && used && Arrays.equals(Arrays.copyOfRange(a, at + 1, at + 1 + a[at]), v)) {
                    sts &= ~(1 << s);
                    break;
                }
            }
        } else if (sub == 0 && !write) {
            sts = 0;
        } else {
            return CException.ENCMD;
        }
        a[0] = (byte) (sts >> 8);
        a[1] = (byte) sts;
        out = Arrays.copyOf(a, 2);
        return 0;
    }
}
