/*
 * Builds SimReader test data from plain strings: a reader registered as the static current device,
 * its USB bridge, and cards of three kinds with their raw blocks, TLV records and fixed-width
 * text. StartApp and the tests pick a reader, set a card on it and give the bridge.
 */
package cn.com.bratetec.nzpos;

import android.content.Context;

import com.bit.rfid.Ulitily;
import com.bit.rfid.shadow.SimReader;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import static com.bit.rfid.shadow.SimReader.concat;
import static com.bit.rfid.shadow.SimReader.tlv;

/**
 * Describes the simulated reader, cards and USB bridge (SimReader) for the tests and StartApp.
 */
public class RfidSim {

    /** 一台新的读写器（未连上） */
    public static SimReader reader() {
        SimReader d = new SimReader();
        d.sn = "XS0001".getBytes();
        d.adc = 162;
        // Static, so each call replaces the reader the simulation sees.
        SimReader.device = d;
        return d;
    }

    /** 读写器的 CH9326 USB 桥（已授权） */
    public static void ch9326(Context context) {
        // No endpoint addresses are passed, so the device carries an interface with no endpoints.
        UsbHost.give(context, 0x1A86, 0xE010);
    }

    /** 空白的 S50 卡，出厂密码 FFFFFFFFFFFF */
    public static SimReader.Card mifare(String uid) {
        SimReader.Card k = card("mifare_s50", uid);
        k.blocks = new byte[64][16];
        // Blocks 3, 7, …, 63, the last of each group of four, get the trailer bytes; the other 48
        // blocks stay zero.
        for (int b = 3; b < 64; b += 4) {
            k.blocks[b] = Ulitily.hexStringToByteArray("FFFFFFFFFFFFFF078069FFFFFFFFFFFF");
        }
        return k;
    }

    /** PBOC 借记卡：记录 1 是二磁道和姓名，记录 2 是证件 */
    public static SimReader.Card bankCard(String uid, String pan, String yymm, String name, String idNum) {
        SimReader.Card k = card("cpu_card", uid);
        k.aid = "A0000003330101";
        String track2 = pan + "D" + yymm + "2201000";
        // Pads to whole bytes for the hex conversion: a 16-digit pan gives 28 characters and no
        // pad, while a 19-digit pan gives 31 and one F.
        track2 += track2.length() % 2 == 0 ? "" : "F";
        k.records.add(tlv(0x70, concat(tlv(0x57, Ulitily.hexStringToByteArray(track2)),
                tlv(0x5F20, name.getBytes(Charset.forName("GBK"))))));
        k.records.add(tlv(0x70, concat(tlv(0x9F61, idNum.getBytes()), tlv(0x9F62, new byte[1]))));
        k.data.put("9F79", Ulitily.hexStringToByteArray("000000010000"));
        return k;
    }

    /** 二代证：姓名、性别代码、民族代码、出生、住址、号码、签发机关、起、止（UCS-2 文字记录） */
    public static SimReader.Card idCard(String uid, String... fields) {
        SimReader.Card k = card("id_card", uid);
        int[] sizes = {30, 2, 4, 16, 70, 36, 30, 16, 16};
        byte[] text = new byte[256];
        // Even bytes set to ' ' with odd bytes left zero form UTF-16LE spaces, which pad each
        // shorter field.
        for (int i = 0; i < 256; i += 2) {
            text[i] = ' ';
        }
        // Fields sit back to back at fixed UTF-16LE byte widths, e.g. the name at offset 0 with 30
        // bytes (15 characters). The widths add up to 220, so the last 36 bytes stay spaces. Fewer
        // than nine fields throws an index error.
        for (int i = 0, at = 0; i < sizes.length; at += sizes[i++]) {
            byte[] f = fields[i].getBytes(StandardCharsets.UTF_16LE);
            // A value longer than its width is cut at the width.
            System.arraycopy(f, 0, text, at, Math.min(f.length, sizes[i]));
        }
        k.text = text;
        k.photo = new byte[1024];
        return k;
    }

    private static SimReader.Card card(String type, String uid) {
        SimReader.Card k = new SimReader.Card();
        k.type = type;
        k.uid = Ulitily.hexStringToByteArray(uid);
        return k;
    }
}
