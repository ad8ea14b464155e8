/*
 * Sets up one printer class at a time for PrinterTest and reads back what it printed. connect
 * resets the captured output, gives the class its device, creates the printer and connects it on a
 * worker thread while pump keeps the main looper running. act sends one action the same way and
 * waits for its answer. sent returns every byte written since that connect, and codes finds the
 * raster images and CODE128 barcodes in them.
 */
package cn.com.bratetec.nzpos.hardware.printer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cn.com.bratetec.nzpos.UsbHost;
import cn.com.bratetec.nzpos.hardware.HD;
import cn.com.bratetec.nzpos.hardware.Request;
import cn.com.bratetec.nzpos.hardware.Response;
import cn.com.bratetec.nzpos.hardware.reader.UsbBulkShadow;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.gprinter.service.GpPrintService;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host for the printers: gives each printer class its device (a granted USB device with the
 * vendor/product id it looks for, the bound print service, or the serial folder), creates it as
 * HardwareProvider does and reads back the bytes that reached the device.
 */
final class PrinterHost {
    static final Charset GBK = Charset.forName("GBK");

    /**
     * Set only for DuoXiSerialPrinter; while it is null, sent reads the USB bulk capture instead.
     */
    private static File serialOut;

    static HD<JSONArray, Boolean> create(Class<? extends HD<JSONArray, Boolean>> cls) throws Exception {
        HD<JSONArray, Boolean> hd = cls.newInstance();
        hd.inject(RuntimeEnvironment.getApplication());
        return hd;
    }

    /** Gives the class its device, creates it and connects it (on a worker thread, as HDRetryConnect does). */
    static HD<JSONArray, Boolean> connect(Class<? extends HD<JSONArray, Boolean>> cls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both captures are reset so that sent returns only this printer's bytes, even when a test
        // loops over several classes.
        UsbBulkShadow.sent.reset();
        serialOut = null;
        if (cls == DuoXiSerialPrinter.class) {
            File dir = Files.createTempDirectory("serial").toFile();
            System.setProperty("serialport.dir", dir.getPath());
            serialOut = new File(dir, "ttyS4.out");
            for (File f : new File[]{dir, new File(dir, "ttyS4.in"), serialOut}) {
                f.deleteOnExit();
            }
            // The .in file makes ttyS4 present so the serial printer can connect; its output goes
            // to ttyS4.out.
            new File(dir, "ttyS4.in").createNewFile();
        } else {
            int[] id = cls == PaGuPrinter.class ? new int[]{0x1CBE, 0x0A03}
                    : cls == AiBaoPrinter.class ? new int[]{0x28e9, 0x028f} : new int[]{34918, 256};
            // Every class except the serial one gets a USB device, and PaGuHighPrinter and
            // DuoxiPrinter share the last pair of ids.
            UsbHost.give(app, id[0], id[1], 0x01);
        }
        if (cls == DuoxiPrinter.class) {
            GpPrintService service = Robolectric.setupService(GpPrintService.class);
            // Binding an intent for GpPrintService now hands back the set-up service's binder, so
            // DuoxiPrinter reaches that service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GpPrintService.class),
                    new ComponentName(app, GpPrintService.class), service.onBind(null));
        }
        HD<JSONArray, Boolean> hd = create(cls);
        FutureTask<Boolean> connect = new FutureTask<>(hd::connect);
        // connect may wait, with a timeout, for a reply delivered on the main looper. It therefore
        // runs off the main thread while pump idles the looper.
        new Thread(connect).start();
        assertTrue(cls.getSimpleName() + " connects", pump(connect));
        // Cleared once connected; the serial printer's output stays reachable through serialOut.
        System.clearProperty("serialport.dir");
        return hd;
    }

    /** doAction, waiting for the listener's answer while the main looper runs. */
    static Response<Boolean> act(HD<JSONArray, Boolean> hd, int action, JSONArray body) throws Exception {
        CompletableFuture<Response<Boolean>> answer = new CompletableFuture<>();
        hd.doAction(action, new Request<>(body), answer::complete);
        return pump(answer);
    }

    static <T> T pump(Future<T> f) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 10 ms for up to 15 s, running whatever is queued on the main looper each
        // time.
        while (!f.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // what the answer left behind (DuoxiPrinter prints the QR code on the receipt broadcast)
        shadowOf(Looper.getMainLooper()).idle();
        // A zero timeout makes a still-unfinished future fail with TimeoutException instead of
        // blocking.
        return f.get(0, TimeUnit.SECONDS);
    }

    /** The bytes that reached the device. */
    static byte[] sent() throws Exception {
        if (serialOut != null) {
            return Files.readAllBytes(serialOut.toPath());
        }
        return UsbBulkShadow.sent.toByteArray();
    }

    /**
     * The codes in the bytes: each GS v 0 raster image decoded, each GS k CODE128 (code set B)
     * read, as "FORMAT:text".
     */
    static List<String> codes(byte[] b) {
        List<String> codes = new ArrayList<>();
        // The eight-byte bound keeps every header byte read below inside the array.
        for (int i = 0; i + 8 <= b.length; i++) {
            if (b[i] == 0x1D && b[i + 1] == 0x76 && b[i + 2] == 0x30) {
                // Width is bytes per row, read low byte first, and height is rows. For example,
                // header bytes 48,0,200,0 give 48 bytes, that is 384 dots, by 200 rows.
                int w = (b[i + 4] & 0xFF) + (b[i + 5] & 0xFF) * 256, h = (b[i + 6] & 0xFF) + (b[i + 7] & 0xFF) * 256;
                int[] px = new int[w * 8 * h];
                for (int p = 0; p < px.length; p++) {
                    // Bits are read most significant first: dot p is bit 7 − p%8 of byte p/8 after
                    // the header. A set bit becomes a black pixel and a clear one a white pixel.
                    int bit = b[i + 8 + p / 8] >> (7 - p % 8) & 1;
                    px[p] = bit == 1 ? 0xFF000000 : 0xFFFFFFFF;
                }
                try {
                    Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                            new RGBLuminanceSource(w * 8, h, px))));
                    codes.add(r.getBarcodeFormat() + ":" + r.getText());
                } catch (NotFoundException e) {
                    codes.add("unreadable raster");
                }
                // Together with the loop's i++, this moves i to i + 8 + w*h, just past the image
                // data.
                i += 7 + w * h;
            } else if (b[i] == 0x1D && b[i + 1] == 0x6B && b[i + 2] == 73) {
                // Byte i+3 holds the data length n, and the data starts at i+4.
                String data = new String(b, i + 4, b[i + 3], GBK);
                codes.add(data.startsWith("{B") ? "CODE_128:" + data.substring(2) : "no code set:" + data);
                // With the loop's i++, i lands on i + 4 + n, the first byte after the barcode
                // data.
                i += 3 + b[i + 3];
            }
        }
        return codes;
    }
}
