/*
 * Connects DuoxiLed to ttyS1 in a temporary serial folder. It checks that the display connects
 * only once ttyS1.in exists, writes an amount to ttyS1.out and refuses an empty body. It also
 * checks that the display throws DisconnectedException whenever it is not connected.
 */
package cn.com.bratetec.nzpos.hardware.led;

import cn.com.bratetec.nzpos.hardware.DisconnectedException;
import cn.com.bratetec.nzpos.hardware.HD;
import cn.com.bratetec.nzpos.hardware.Request;
import cn.com.bratetec.nzpos.hardware.Response;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The customer display on its serial port (the SerialPort stand-in's files). */
@RunWith(RobolectricTestRunner.class)
public class DuoxiLedTest {

    @Rule
    public TemporaryFolder serial = new TemporaryFolder();

    private static Response<Boolean> show(DuoxiLed led, JSONArray body) {
        CompletableFuture<Response<Boolean>> answer = new CompletableFuture<>();
        led.doAction(HD.Code.ACTION_CODE, new Request<>(body), answer::complete);
        // getNow(null) gives null unless doAction answered before returning, so this helper only
        // works for a display that answers synchronously.
        return answer.getNow(null);
    }

    @Test
    public void connectedDisplayShowsTheAmountUntilDisconnected() throws Exception {
        System.setProperty("serialport.dir", serial.getRoot().getPath());
        DuoxiLed led = new DuoxiLed();
        assertFalse(led.connect());
        // The exception comes from doAction itself, not through the listener.
        assertThrows(DisconnectedException.class, () -> show(led, new JSONArray().put("12.50")));

        serial.newFile("ttyS1.in");
        assertTrue(led.connect());
        assertTrue(show(led, new JSONArray().put("12.50")).body());
        // An empty array is answered as failed and writes nothing, so the output file holds
        // exactly the one successful show.
        assertFalse(show(led, new JSONArray()).isSuccessful());
        assertEquals("\u001b@\u001bQA12.50\r",
                new String(Files.readAllBytes(new File(serial.getRoot(), "ttyS1.out").toPath()), StandardCharsets.US_ASCII));

        led.disconnect();
        assertThrows(DisconnectedException.class, () -> show(led, new JSONArray().put("12.50")));
        System.clearProperty("serialport.dir");
    }
}
