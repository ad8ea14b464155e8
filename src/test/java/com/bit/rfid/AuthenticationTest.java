package com.bit.rfid;

import cn.com.bratetec.nzpos.RfidSim;

import com.bit.listener.ReadListener;
import com.bit.rfid.shadow.SimReader;
import com.bit.sambox.encrypt_req;
import com.bit.sambox.encrypt_rsp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.sambox.SamboxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    private SimReader dev;
    /**
     * Status codes go in as Integers and the SN and power as strings, so one list records their
     * order.
     */
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void reader() {
        dev = RfidSim.reader();
        // localReadGivesSamAnswer expects this value back through readPoverNum.
        dev.power = 80;
    }

    private Authentication auth() {
        AuthenPara para = new AuthenPara();
        para.comType = "uart";
        // The online read contacts the server at this address, where the online tests start
        // SamboxServer.
        para.ipAddr = "127.0.0.1";
        Authentication a = new Authentication(RuntimeEnvironment.getApplication(), para);
        a.setReadListener(new ReadListener() {
            public void readStatus(int status) {
                heard.add(status);
            }

            public void readPoverNum(int power) {
                heard.add("power " + power);
            }

            public void readMsn(String msn) {
                heard.add(msn);
            }
        });
        return a;
    }

    /** 软证载体卡：证书文件 6002 和加密的个人信息文件 */
    private void cidCard() {
        SimReader.Card k = new SimReader.Card();
        k.type = "cid_card";
        k.uid = Ulitily.hexStringToByteArray("A1B2C3D4");
        k.files = new HashMap<>();
        k.files.put("6002", "3082011A0A0B0C0D".getBytes());
        // Files 6011, 6012, 6013 and 6021 hold what the online read returns.
        k.files.put("6011", "5F204E09".getBytes());
        k.files.put("6012", "31".getBytes());
        k.files.put("6013", "3031".getBytes());
        k.files.put("6021", "2015010120350101".getBytes());
        dev.card = k;
    }

    @Test
    public void localReadGivesSamAnswer() throws Exception {
        dev.card = RfidSim.idCard("0102030405060708", "张三", "1", "01", "19900307", "北京市东城区",
                "11010119900307123X", "北京市公安局", "20150101", "20350101");
        // The expected value has the same layout the serial read frames carry: four lead bytes,
        // the card's text, then its photo, all in hex.
        String sam = Ulitily.byteArrayToHexString(SimReader.concat(new byte[]{1, 0, 4, 0}, dev.card.text, dev.card.photo));
        assertEquals(sam, auth().getIDInfoString("x"));
        // Index 0 of heard is not checked; the SN and the power follow it.
        assertEquals(Ulitily.byteArrayToHexString(dev.sn), heard.get(1));
        assertEquals("power 80", heard.get(2));
    }

    @Test
    public void onlineReadGivesServerResult() throws Exception {
        cidCard();
        SamboxServer server = new SamboxServer();
        Thread serving = server.start(8101);
        try {
            // The result is the contents of files 6011, 6012, 6013 and 6021 in that order, joined
            // with &.
            assertEquals("5F204E09&31&3031&2015010120350101", auth().getIDInfoString());
        } finally {
            // Stopped in finally so a failed assertion leaves nothing listening on 8101 for
            // serverDownGivesConnectError.
            server.stop();
        }
        // The online read reports only three status codes and never the SN or the power.
        assertEquals("[1, 4, 5]", heard.toString());
        // the server stops at once only when the read closed its connection
        serving.join(5000);
        assertFalse("the read left its server connection open", serving.isAlive());
    }

    @Test
    public void cardRefusingServerAnswerFailsRead() throws Exception {
        cidCard();
        SamboxServer server = new SamboxServer() {
            @Override
            public synchronized encrypt_rsp encrypt(encrypt_req req) throws org.apache.thrift.TException {
                encrypt_rsp rsp = super.encrypt(req);
                // Only stage 1 is changed; every other stage keeps the base server's answer.
                rsp.result = req.stage == 1 ? "0082000000" : rsp.result; // no cryptogram: the card answers 6984
                return rsp;
            }
        };
        server.start(8101);
        try {
            Exception e = assertThrows(Exception.class, () -> auth().getIDInfoString());
            // The message doubles as the assertion message, so a different failure shows what it
            // was.
            assertTrue(e.getMessage(), e.getMessage().startsWith("解析卡内容出错1:CardEAuth"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverDownGivesConnectError() {
        cidCard();
        // Nothing listens on 8101 in this test, so the connection itself fails.
        Exception e = assertThrows(Exception.class, () -> auth().getIDInfoString());
        assertEquals("服务器连接出错，请确认是否连接到互联网", e.getMessage());
    }
}
