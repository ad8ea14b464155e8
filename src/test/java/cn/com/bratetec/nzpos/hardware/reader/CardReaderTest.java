/*
 * Drives each ID-card reader through a full read against fake hardware and checks the decoded
 * CardInfo, the exact command bytes sent, and that personal data stays out of the log. Serial
 * readers talk to files in a temporary folder: the test writes the module's answers into the .in
 * file before connecting and compares the .out file afterwards. The USB reader talks to
 * UsbBulkShadow, whose static byte log and answer queue are reset before every test. Reads go
 * through doAction and are collected from its callback in a blocking queue, so every wait is
 * bounded by a poll timeout.
 */
package cn.com.bratetec.nzpos.hardware.reader;

import android.app.Activity;
import android.os.Environment;

import cn.com.bratetec.nzpos.UsbHost;
import cn.com.bratetec.nzpos.hardware.HD;
import cn.com.bratetec.nzpos.hardware.Request;
import cn.com.bratetec.nzpos.hardware.Response;
import cn.com.bratetec.nzpos.model.CardInfo;

import com.zentatro.baselibrary.utils.LogUtils;
import com.zentatro.idcardlibrary.common.IDCardManager;
import com.zentatro.idcardlibrary.entity.IDCardInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static cn.com.bratetec.nzpos.hardware.reader.IdCardFrames.*;
import static org.junit.Assert.*;

/** 二代证读卡器: 串口 (模块应答在 <port>.in) 和 USB (应答排在 UsbBulkShadow) */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbBulkShadow.class)
public class CardReaderTest {
    /**
     * Every card built in this class uses this address and assertCard checks it, so one constant
     * keeps the built frames and the expectations in step.
     */
    private static final String ADDRESS = "四川省成都市武侯区人民南路四段1号";

    @Rule
    public TemporaryFolder ports = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // 设备给出的外部存储和串口
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // assertCard requires a non-empty image path, so storage is mounted and pointed at a real
        // directory under target for anything the readers write there.
        ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get("target", "sdcard").toAbsolutePath()));
        // Serial port files resolve inside this per-test temporary folder, so ttyS*.in and
        // ttyS*.out never carry over between tests.
        System.setProperty("serialport.dir", ports.getRoot().getPath());
        // sent and answers are static, so without this reset the bytes and answers of one test
        // would show up in the next.
        UsbBulkShadow.sent.reset();
        UsbBulkShadow.answers.clear();
    }

    @Test
    public void paGuHighReaderReadsCard() throws Exception {
        // ok() answers the SAM check, the first of readCommands; card supplies the find, select
        // and read answers that follow.
        Files.write(port("ttyS4.in"), concat(ok(), card("张三", "1", "01", "19900307", ADDRESS, "510107199003070017")));
        PaGuHighCardReader reader = new PaGuHighCardReader();
        reader.inject(RuntimeEnvironment.getApplication());
        assertTrue(reader.connect());
        // Logging is switched on here, before the read, so the log check below sees anything the
        // read would write.
        LogUtils.getConfig().setLogSwitch(true).setConsoleSwitch(true);
        assertCard(read(reader), "张三");
        // The .out file must hold exactly one read's commands: SAM check, find, select, read.
        assertArrayEquals(readCommands(), Files.readAllBytes(port("ttyS4.out")));
        // 卡上的个人信息不进日志
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("510107199003070017") || l.msg.contains(ADDRESS)));
    }

    @Test
    public void duoXiSerialReaderReadsTwoCards() throws Exception {
        Files.write(port("ttyS3.in"), concat(ok(), card("张三", "1", "01", "19900307", ADDRESS, "510107199003070017")));
        DuoXiSerialCardReader reader = new DuoXiSerialCardReader();
        reader.inject(RuntimeEnvironment.getApplication());
        assertTrue(reader.connect());
        assertCard(read(reader), "张三");

        Thread.sleep(500); // 读完一张卡, 读卡器关掉串口
        // Removing .out means the final assertion sees only the second card's commands.
        Files.delete(port("ttyS3.out"));
        Files.delete(port("ttyS3.in")); // 串口打不开时答失败
        BlockingQueue<Response<CardInfo>> failed = new LinkedBlockingQueue<>();
        // Going through HDRetryConnect while no .in file exists must produce an unsuccessful
        // response through the callback within 10 s.
        new HD.HDRetryConnect().doAction(reader, HD.Code.ACTION_CODE, new Request<>(), failed::add);
        assertFalse(failed.poll(10, TimeUnit.SECONDS).isSuccessful());
        // With answers back in place the same reader object must read again, so the failed attempt
        // has to leave it usable.
        Files.write(port("ttyS3.in"), concat(ok(), card("李四", "1", "01", "19900307", ADDRESS, "510107199003070017")));
        assertCard(read(reader), "李四");
        assertArrayEquals(readCommands(), Files.readAllBytes(port("ttyS3.out")));
    }

    @Test
    public void usbReaderReadsTwoCards() throws Exception {
        UsbCardReader reader = usbReader(card("张三", "1", "01", "19900307", ADDRESS, "510107199003070017"));
        assertCard(read(reader), "张三");
        // A USB read opens with cmd 0x10, answered by the first queued ok, before the four read
        // commands.
        assertArrayEquals(concat(cmd(0x10, 0xFF), readCommands()), UsbBulkShadow.sent.toByteArray());

        Thread.sleep(500);
        UsbBulkShadow.sent.reset();
        // Each read repeats cmd 0x10 and the SAM check, so two more ok answers must be queued
        // ahead of the card, not just the card.
        answer(ok(), ok(), card("李四", "1", "01", "19900307", ADDRESS, "510107199003070017"));
        assertCard(read(reader), "李四");
        assertArrayEquals(concat(cmd(0x10, 0xFF), readCommands()), UsbBulkShadow.sent.toByteArray());
    }

    @Test
    public void usbReaderWithoutCardLogsAndKeepsWaiting() throws Exception {
        UsbCardReader reader = usbReader(noCard());
        LogUtils.getConfig().setLogSwitch(true).setConsoleSwitch(true);
        BlockingQueue<Response<CardInfo>> responses = new LinkedBlockingQueue<>();
        reader.doAction(HD.Code.ACTION_CODE, new Request<>(), responses::add);
        // After noCard answers the find, the reader goes back to the SAM check; that fourth
        // command has nothing queued, so the read stalls there.
        byte[] retried = concat(cmd(0x10, 0xFF), cmd(0x11, 0xFF), cmd(0x20, 0x01), cmd(0x11, 0xFF));
        // Waits at most 250 × 20 ms = 5 s for those four 10-byte frames, 40 bytes, to be sent.
        for (int i = 0; i < 250 && UsbBulkShadow.sent.size() < retried.length; i++) {
            Thread.sleep(20);
        }
        assertArrayEquals(retried, UsbBulkShadow.sent.toByteArray());
        // No callback yet: an empty card is logged, not reported as a response.
        assertNull(responses.poll());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("读卡信息为空")));

        // ok answers the pending SAM check, then the card answers find, select and read, and the
        // waiting doAction finally delivers.
        answer(ok(), card("张三", "1", "01", "19900307", ADDRESS, "510107199003070017"));
        assertCard(responses.poll(10, TimeUnit.SECONDS).body(), "张三");
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("510107199003070017")));
    }

    @Test
    public void cardFieldsAreDecoded() {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Sex 2 and nation 03 exercise other table entries than assertCard's 1 and 01; the tenth
        // field is left out, so it is padded with spaces and decodes to "".
        byte[] answers = card("王芳", "2", "03", "19851201", ADDRESS, "51010719851201002X", "成都市公安局武侯分局", "20150101", "长期");
        // IDCardManager is driven on plain streams: it writes its commands to sent and reads the
        // concatenated answers in order.
        IDCardInfo info = new IDCardManager(sent, new ByteArrayInputStream(answers)).parseIDCardData();
        assertEquals("王芳", info.getName());
        assertEquals("女", info.getSex());
        assertEquals("回", info.getNation());
        assertEquals("19851201", info.getBirthday());
        assertEquals(ADDRESS, info.getAddress());
        assertEquals("51010719851201002X", info.getIdNumber());
        assertEquals("成都市公安局武侯分局", info.getSign());
        assertEquals("20150101", info.getStartDate());
        assertEquals("长期", info.getEndDate());
        assertEquals("", info.getNewAddress());
        assertEquals(1024, info.getImageByte().length);
        // parseIDCardData sends only find, select and read; no SAM check is sent at this level.
        assertArrayEquals(concat(cmd(0x20, 0x01), cmd(0x20, 0x02), cmd(0x30, 0x01)), sent.toByteArray());
    }

    /** USB 读卡器在位且有权限, 复位、查 SAM 后的应答已排好 */
    private UsbCardReader usbReader(byte[] afterSam) {
        // The USB reader is injected with an Activity taken through its lifecycle by Robolectric,
        // not with the Application.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsbHost.give(activity, 0x0400, 0xC35A, 0x81, 0x02);
        // Queued in order: the answer to cmd 0x10, the SAM answer, then whatever the caller
        // supplies from the find onward.
        answer(ok(), ok(), afterSam);
        UsbCardReader reader = new UsbCardReader();
        reader.inject(activity);
        assertTrue(reader.connect());
        return reader;
    }

    private static void answer(byte[]... frames) {
        for (byte[] f : frames) {
            UsbBulkShadow.answers.add(f);
        }
    }

    private static CardInfo read(HD<Void, CardInfo> reader) throws InterruptedException {
        BlockingQueue<Response<CardInfo>> responses = new LinkedBlockingQueue<>();
        reader.doAction(HD.Code.ACTION_CODE, new Request<>(), responses::add);
        // If nothing arrives within 10 s, response is null and the next line fails the test with a
        // NullPointerException.
        Response<CardInfo> response = responses.poll(10, TimeUnit.SECONDS);
        assertTrue(response.isSuccessful());
        return response.body();
    }

    /**
     * Every card read here uses the same number, sex 1, nation 01 and address, so only the name
     * tells cards apart.
     */
    private static void assertCard(CardInfo card, String name) {
        assertEquals(name, card.getUserName());
        assertEquals("510107199003070017", card.getIdNum());
        assertEquals("男", card.getSex());
        assertEquals("汉", card.getNation());
        assertEquals(ADDRESS, card.getAddress());
        // Only a non-empty path is checked, not that a file exists there.
        assertFalse(card.getImagePath().isEmpty());
    }

    private java.nio.file.Path port(String name) {
        return new File(ports.getRoot(), name).toPath();
    }
}
