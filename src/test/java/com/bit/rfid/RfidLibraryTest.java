/*
 * Exercises the RFID library's reading APIs against the RfidSim simulated reader: simple and bank
 * cards through ReaderFactory and CardPboc, Mifare block access, reader management, the PM sensor
 * and transport selection. The @Before step gives each test a fresh SimReader and connects the
 * RFIDReader singleton, so tests only set dev.card, dev.sensor or dev.admin and then call the API.
 * Bank-card tests also rewrite the card's records to check TLV length encodings and a card lost
 * partway through a read.
 */
package com.bit.rfid;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;

import cn.com.bratetec.nzpos.RfidSim;
import cn.com.bratetec.nzpos.UsbHost;

import com.bit.rfid.SubExceptions.PICCException;
import com.bit.rfid.api.v2.ReaderFactory;
import com.bit.rfid.api.v2.model.BankCard;
import com.bit.rfid.api.v2.model.PmModel;
import com.bit.rfid.api.v2.model.SimpleCard;
import com.bit.rfid.shadow.SimReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RfidLibraryTest {
    private SimReader dev;

    @Before
    public void connect() {
        dev = RfidSim.reader();
        // connect returns 0 on success; every test relies on the singleton being connected here.
        assertEquals(0, RFIDReader.getInstance().connect());
    }

    @Test
    public void simpleCardGivesUid() {
        dev.card = RfidSim.mifare("04A1B2C3");
        assertEquals("04A1B2C3", ReaderFactory.createReader(SimpleCard.class).read().getUuid());
    }

    @Test
    public void bankCardReadsPbocRecords() {
        dev.card = RfidSim.bankCard("1A2B3C4D", "6222021234567890123", "2512", "张三", "11010119900307123X");
        BankCard card = (BankCard) ReaderFactory.createReader(BankCard.class).read();
        assertEquals("1A2B3C4D", card.getUuid());
        assertEquals("6222021234567890123", card.getCardNum());
        // The expiry 2512 goes in year first and comes back as month/year, 12/25.
        assertEquals("12/25", card.getValidDate());
        assertEquals("张三", card.getCardName());
        assertEquals("11010119900307123X", card.getIdenNum());

        // Record 1 padded to a value of exactly 128 bytes, whose length is written 81 80; then
        // lengths below 128 written in the long form 81 xx, as BER allows.
        byte[] r1 = dev.card.records.get(0);
        // r1 is tag 70, one length byte, then its value, so the value is r1.length - 2 bytes; the
        // fill's own tag and length take 3 bytes, so value plus fill is exactly 128. For a 60-byte
        // r1: 58 + 3 + 67 = 128.
        byte[] fill = SimReader.tlv(0x9F1F, new byte[128 - (r1.length - 2) - 3]);
        byte[] padded = SimReader.tlv(0x70, SimReader.concat(Arrays.copyOfRange(r1, 2, r1.length), fill));
        // Index 2 is the length byte that follows 81.
        assertEquals(0x80, padded[2] & 0xff);
        byte[] track2 = Ulitily.hexStringToByteArray("6222021234567890123D25122201000F");
        // Each record in turn replaces record 1, and both the ReaderFactory and the CardPboc path
        // must decode it.
        for (byte[] record : new byte[][]{padded, longForm(0x70, SimReader.concat(longForm(0x57, track2),
                longForm(0x5F20, "张三".getBytes(Charset.forName("GBK")))))}) {
            dev.card.records.set(0, record);
            card = (BankCard) ReaderFactory.createReader(BankCard.class).read();
            assertEquals("6222021234567890123", card.getCardNum());
            assertEquals("张三", card.getCardName());
            assertEquals(0, CardPboc.searchCard());
            PBOC_TLV info = CardPboc.readCardInfo();
            assertEquals("6222021234567890123", info.getPAN());
            assertEquals("张三", info.getNameAsii());
        }
    }

    /** The TLV with its length below 128 written in the long form 81 xx, as BER allows. */
    private static byte[] longForm(int tag, byte[] value) {
        // tlv writes one length byte for a value under 128; longForm puts 81 after the tag, so a
        // 16-byte value under 57 goes from 57 10 … to 57 81 10 …. The value must stay under 128
        // bytes.
        byte[] t = SimReader.tlv(tag, value);
        // Tags above 0xFF take two bytes, so the 81 goes after the second byte.
        int at = tag > 0xff ? 2 : 1;
        return SimReader.concat(Arrays.copyOf(t, at), new byte[]{(byte) 0x81}, Arrays.copyOfRange(t, at, t.length));
    }

    @Test
    public void cardPbocReadsSameFields() {
        dev.card = RfidSim.bankCard("1A2B3C4D", "6222021234567890123", "2512", "张三", "11010119900307123X");
        assertEquals(0, CardPboc.searchCard());
        PBOC_TLV info = CardPboc.readCardInfo();
        assertEquals("6222021234567890123", info.getPAN());
        assertEquals("12/25", info.getValidDate());
        assertEquals("张三", info.getNameAsii());
        assertEquals("11010119900307123X", info.getIdenNumAsii());
    }

    @Test
    public void bankCardFailuresGiveNull() throws Exception {
        // A CPU card without the PBOC application: the select answers 6A82.
        dev.card = RfidSim.bankCard("1A2B3C4D", "6222021234567890123", "2512", "张三", "11010119900307123X");
        // With any other AID the card lacks the application the readers select.
        dev.card.aid = "A0000003330102";
        assertNull(ReaderFactory.createReader(BankCard.class).read());
        // The card is still found; only reading its data fails.
        assertEquals(0, CardPboc.searchCard());
        assertNull(CardPboc.readCardInfo());

        // The card leaves the field as record 1 is read, so every later command throws.
        SimReader.Card k = RfidSim.bankCard("1A2B3C4D", "6222021234567890123", "2512", "张三", "11010119900307123X");
        // The first records.get takes the card out of the field before handing back record 1.
        k.records = new ArrayList<byte[]>(k.records) {
            @Override
            public byte[] get(int i) {
                dev.card = null;
                return super.get(i);
            }
        };
        dev.card = k;
        assertNull(within(() -> ReaderFactory.createReader(BankCard.class).read()));
        // The previous read took the card away, so it is put back before the CardPboc attempt.
        dev.card = k;
        assertEquals(0, CardPboc.searchCard());
        assertNull(within(CardPboc::readCardInfo));
    }

    /** Runs a read on its own thread, so a read that never ends fails the test (a JUnit timeout only interrupts). */
    private static <T> T within(Callable<T> read) throws Exception {
        FutureTask<T> task = new FutureTask<>(read);
        Thread t = new Thread(task);
        // A daemon thread does not keep the JVM alive if the read hangs; get throws
        // TimeoutException after 10 s and fails the test.
        t.setDaemon(true);
        t.start();
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void mifareBlockWrittenReadsBack() throws Exception {
        dev.card = RfidSim.mifare("A1B2C3D4");
        RFIDReader reader = RFIDReader.getInstance();
        // The order matters: open for the card type, authenticate block 5 with key A, then write
        // and read it.
        reader.open(CardType.mifare_s50);
        reader.authBlockWithKeyA(5, Ulitily.hexStringToByteArray("FFFFFFFFFFFF"));
        byte[] data = "0123456789abcdef".getBytes();
        reader.writeBlock(5, data);
        assertArrayEquals(data, reader.readBlock(5));
    }

    @Test
    public void readerManagerGivesSnVoltageAndBindings() {
        assertEquals(Ulitily.byteArrayToHexString(dev.sn), ReaderManager.getReaderSn());
        // No test here sets the level; it comes from the simulated reader.
        assertEquals(50, ReaderManager.getReaderVoltageLevel());
        ReaderManager manager = new ReaderManager();
        // The 11-digit number comes back as 12 digits with a trailing 0.
        manager.setReaderBindSim("13800138000");
        // Eight bindings, 00A1B2C3 to 07A1B2C3; the eighth is read back from slot 7.
        for (int i = 0; i < 8; i++) {
            manager.setReaderBindCard("0" + i + "A1B2C3");
        }
        AdminInfo info = ReaderManager.getReaderAdminInfo();
        assertEquals("138001380000", info.getMpnS());
        assertEquals("07A1B2C3", info.getCardUidS(7));
    }

    @Test
    public void adminInfoSettersStoreWhatTheyAreGiven() {
        // Two lead bytes and 116 zero bytes, 118 bytes in all.
        AdminInfo info = new AdminInfo(Ulitily.hexStringToByteArray("F801" + "00".repeat(116)));
        byte[] date = {0x20, 0x25, 1, 1}, sfz = "0123456789".getBytes(), mpn = {1, 2, 3, 4, 5, 6};
        byte[] imei = {1, 2, 3, 4, 5, 6, 7, 8}, card = Ulitily.hexStringToByteArray("03A1B2C3" + "00".repeat(7));
        // The setters get clones, so the expected arrays below stay as written whatever the
        // setters do with theirs.
        assertTrue(info.setDate(date.clone()) && info.setSfz(sfz.clone()) && info.setMpn(mpn.clone()) && info.setImei(imei.clone())
                && info.setCardUid(0, card));
        assertArrayEquals(date, info.getDate());
        assertArrayEquals(sfz, info.getSfz());
        assertArrayEquals(mpn, info.getMpn());
        assertArrayEquals(imei, info.getImei());
        // The slot's leading byte 03 does not appear; the text is the three bytes after it.
        assertEquals("A1B2C3", info.getCardUidS(0));
        // a reply that is not a whole record has no card slots
        assertNull(new AdminInfo(new byte[2]).getCardUidS(0));
    }

    @Test
    public void certReaderWritesDate() {
        dev.admin[0] = (byte) 0x80;
        assertTrue(ReaderManager.certReader(null, null));
        assertTrue(ReaderManager.certReader(ReaderManager.getReaderAdminInfo(), "", null, null));
    }

    @Test
    public void pmSensorGivesReadings() throws Exception {
        dev.sensor = new HashMap<>();
        // Each sensor type is set to the value that the matching PmModel getter must return.
        dev.sensor.put(AccessoryDefs.ASSY_PPE_PM25_TYPE, 35f);
        dev.sensor.put(AccessoryDefs.ASSY_PPE_PM10_TYPE, 50f);
        dev.sensor.put(AccessoryDefs.ASSY_PPE_PM1_TYPE, 20f);
        dev.sensor.put(AccessoryDefs.ASSY_PPE_TEMP_TYPE, 25.5f);
        dev.sensor.put(AccessoryDefs.ASSY_PPE_HUMI_TYPE, 60f);
        PmModel pm = Pm25Sensor.getSimplePmInfo(RuntimeEnvironment.getApplication());
        assertEquals(35f, pm.getPm2d5(), 0);
        assertEquals(50f, pm.getPm10(), 0);
        assertEquals(20f, pm.getPm1d0(), 0);
        assertEquals(25.5f, pm.getWendu(), 0);
        assertEquals(60f, pm.getShidu(), 0);

        // The combined type reads the grain properties into its second half; the AD byte is unsigned.
        dev.sensor.put(AccessoryDefs.ASSY_PPE_PM25_PARTICLE_TYPE, 30f);
        dev.sensor.put(AccessoryDefs.ASSY_PPE_PM10_PARTICLE_TYPE, 40f);
        dev.sensor.put(AccessoryDefs.ASSY_PPE_PM1_PARTICLE_TYPE, 10f);
        dev.sensor.put(AccessoryDefs.ASSY_PPE_ADC_TYPE, 200f);
        pm = Pm25Sensor.getSimplePmInfo(RuntimeEnvironment.getApplication(), Pm25Sensor.TypeAtmo_Grain);
        // The plain readings are still read with the combined type, as pm2d5 shows.
        assertEquals(35f, pm.getPm2d5(), 0);
        assertEquals(30f, pm.getPm2d5G(), 0);
        assertEquals(40f, pm.getPm10G(), 0);
        assertEquals(10f, pm.getPm1d0G(), 0);
        // 200 held as a signed byte would read -56, so getting 200 shows the byte is taken
        // unsigned.
        assertEquals(200, Pm25Sensor.get());
    }

    @Test
    public void transportNameReadAtRuntime() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // new String makes a distinct instance, so getting the same singleton back shows the name
        // is compared by content, not identity.
        assertSame(RFIDReader.getInstance(app, "uart"), RFIDReader.getInstance(app, new String("uart")));
        // The no-argument getInstance gives the same instance as the sound transport.
        assertSame(RFIDReader.getInstance(), RFIDReader.getInstance(new String("sound")));
        UsbDevice d12 = UsbHost.give(app, 0x0471, 0xA132);
        // usbFd is set to -1 before the pdiusbd12 call; afterwards usbpath must hold the name of
        // the device UsbHost gave.
        ReflectionHelpers.setStaticField(RFIDReader.class, "usbFd", -1);
        RFIDReader.getInstance(app, new String("pdiusbd12"));
        assertEquals(d12.getDeviceName(), ReflectionHelpers.getStaticField(RFIDReader.class, "usbpath"));
    }

    @Test
    public void soundTransportSetsMusicToMax() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume starts at 2, so reaching the maximum shows the call raised it.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        RFIDReader.getInstance(app, "sound");
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // With the static audioManager cleared and the volume back at 2, the second assertion
        // measures initAudioManager alone.
        ReflectionHelpers.setStaticField(Accessory.class, "audioManager", null);
        Accessory.initAudioManager(app);
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void noCardGivesSearchError() {
        // With no card, the factory reader gives null, while getUidS throws a search error for the
        // same absent card.
        assertNull(ReaderFactory.createReader(SimpleCard.class).read());
        PICCException e = assertThrows(PICCException.class, () -> RFIDReader.getInstance().getUidS());
        assertEquals(CException.ESEARCH, e.getError());
    }
}
