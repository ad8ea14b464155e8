/*
 * Checks DuoxiCardReader against the simulated reader from RfidSim. A read started with no card
 * present must wait for one and decode the ID fields into CardInfo, with dotted dates. An
 * unplugged device must make the call itself fail. connect() builds a fresh SimReader and reader
 * before each test, and tests change the simulation only through the fields of dev.
 */
package cn.com.bratetec.nzpos.hardware.reader;

import android.app.Application;

import cn.com.bratetec.nzpos.RfidSim;
import cn.com.bratetec.nzpos.hardware.DisconnectedException;
import cn.com.bratetec.nzpos.hardware.Request;
import cn.com.bratetec.nzpos.hardware.Response;
import cn.com.bratetec.nzpos.model.CardInfo;

import com.bit.rfid.shadow.SimReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DuoxiCardReaderTest {
    private SimReader dev;
    private DuoxiCardReader reader;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        // dev holds the simulated device state; tests change card and plugged on it while the
        // reader is running.
        dev = RfidSim.reader();
        RfidSim.ch9326(app);
        reader = new DuoxiCardReader();
        reader.inject(app);
        assertTrue(reader.connect());
    }

    @Test
    public void readsIdCardPutOnAfterTheReadStarts() throws Exception {
        BlockingQueue<Response<CardInfo>> answers = new ArrayBlockingQueue<>(1);
        // doAction must return at once, since this thread only places the card afterwards; the
        // answer arrives later through the callback into this one-slot queue.
        reader.doAction(-127, new Request<>(), answers::add);
        // The card appears only after the read has started, so the reader must keep looking rather
        // than fail on an empty field.
        Thread.sleep(300);
        dev.card = RfidSim.idCard("0123456789ABCDEF", "张三", "1", "01", "19900307", "北京市东城区景山前街4号",
                "11010119900307123X", "北京市公安局东城分局", "20150101", "20350101");

        Response<CardInfo> answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue(answer.isSuccessful());
        CardInfo info = answer.body();
        assertEquals("张三", info.getUserName());
        assertEquals("男", info.getSex());
        assertEquals("汉", info.getNation());
        // Birthday 19900307 comes back as 1990.03.07, and the validity joins start and end dates
        // in the same form with a dash.
        assertEquals("1990.03.07", info.getBirthday());
        assertEquals("北京市东城区景山前街4号", info.getAddress());
        assertEquals("11010119900307123X", info.getIdNum());
        assertEquals("北京市公安局东城分局", info.getOffice());
        assertEquals("2015.01.01-2035.01.01", info.getValidDate());
        assertFalse(info.getImagePath().isEmpty());
    }

    @Test
    public void unpluggedReaderIsDisconnected() {
        dev.plugged = false;
        // The failure is thrown by doAction itself, not delivered through the callback, which
        // stays empty.
        assertThrows(DisconnectedException.class, () -> reader.doAction(-127, new Request<>(), r -> { }));
    }
}
