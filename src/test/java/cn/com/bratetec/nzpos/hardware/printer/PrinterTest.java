/*
 * Checks each printer class through PrinterHost: action 0 prints a receipt from JSON, action 1
 * prints price tags and action 3 pulses the cash drawer. Every check connects the class afresh, so
 * the bytes read through sent and decoded by codes belong to that one class and action. Further
 * tests cover calls made while not connected, bad receipt input and a disconnect during a job.
 * Others cover a USB permission request that is never answered and the padding of product names in
 * the receipt's first column.
 */
package cn.com.bratetec.nzpos.hardware.printer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.com.bratetec.nzpos.hardware.DisconnectedException;
import cn.com.bratetec.nzpos.hardware.HD;
import cn.com.bratetec.nzpos.hardware.Request;
import cn.com.bratetec.nzpos.hardware.Response;
import cn.com.bratetec.nzpos.hardware.common.ParsePrintInfoUtils;
import cn.com.bratetec.nzpos.hardware.reader.UsbBulkShadow;
import cn.com.bratetec.nzpos.model.print.Product;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;

import static cn.com.bratetec.nzpos.hardware.printer.PrinterHost.GBK;
import static cn.com.bratetec.nzpos.hardware.printer.PrinterHost.act;
import static cn.com.bratetec.nzpos.hardware.printer.PrinterHost.codes;
import static cn.com.bratetec.nzpos.hardware.printer.PrinterHost.connect;
import static cn.com.bratetec.nzpos.hardware.printer.PrinterHost.create;
import static cn.com.bratetec.nzpos.hardware.printer.PrinterHost.pump;
import static cn.com.bratetec.nzpos.hardware.printer.PrinterHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The printer for each model (JP762AAAS9/S2809 PaGuHigh, FH3288A PaGu, POS8812Pro/WT32814 AiBao,
 * rk3288 Duoxi, 232.COM DuoXiSerial), created as HardwareProvider does, with its device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbBulkShadow.class)
public class PrinterTest {
    /**
     * The classes covered by each looping test.
     */
    private static final List<Class<? extends HD<JSONArray, Boolean>>> ALL = Arrays.asList(PaGuHighPrinter.class,
            PaGuPrinter.class, AiBaoPrinter.class, DuoxiPrinter.class, DuoXiSerialPrinter.class);

    private static final String QR = "https://trace.example/t?code=0100306797";
    /**
     * Two products, one of them with a name longer than the first column, plus payment and
     * purchaser data and a QR code link.
     */
    private static final String RECEIPT = "{\"paymentInfo\":{\"storeName\":\"青禾农资店\",\"numbers\":\"NO2405010001\","
            + "\"cashier\":\"张三\",\"total\":\"45.00\",\"refundMoney\":\"0.00\",\"payType\":1000,\"realMoney\":\"50.00\","
            + "\"change\":\"5.00\",\"account\":\"0.00\",\"telephone\":\"028-88886666\",\"qrcode\":\"" + QR + "\"},"
            + "\"products\":[{\"name\":\"复合肥料一号加强型\",\"num\":2,\"unitPrice\":\"12.50\",\"totalPrice\":\"25.00\"},"
            + "{\"name\":\"尿素46%\",\"num\":1,\"unitPrice\":\"20.00\",\"totalPrice\":\"20.00\"}],"
            + "\"purchaser\":{\"cardName\":\"李四\",\"cardNo\":\"510107199001011234\",\"companyName\":\"青禾合作社\","
            + "\"contactPhone\":\"13800000000\"}}";

    private static void receipt(Class<? extends HD<JSONArray, Boolean>> cls) throws Exception {
        // Action 0 takes the receipt as the first string in the array; success needs both a
        // successful response and a true body.
        Response<Boolean> answer = act(connect(cls), 0, new JSONArray().put(RECEIPT));
        assertTrue(answer.isSuccessful() && answer.body());
        byte[] bytes = sent();
        String text = new String(bytes, GBK);
        // The long product name wraps: its first six characters fill the name column and the
        // remaining three (加强型) go on the next line. The card number is expected masked, keeping
        // only its first six and last two digits.
        for (String part : new String[]{"青禾农资店", "\n结账单\n", "单  号：NO2405010001\n收银员：张三\n名  称      数量   单价   总额",
                "复合肥料一号  2   12.50   25.00\n加强型", "尿素46%       1   20.00   20.00",
                "订单金额（元）：45.00", "优惠金额（元）：0.00", "现金收款（元）：50.00", "找    零（元）：5.00",
                "购  买  者：李四", "身  份  证：510107**********34", "购买单位：青禾合作社", "门    店：青禾农资店",
                "电    话：028-88886666", "欢迎下次光临", "友情提示：", "请妥善保管收银小票作为追溯凭证", "扫描下方二维码"}) {
            assertTrue(cls.getSimpleName() + " prints " + part, text.contains(part));
        }
        // The only code found must be the QR image carrying the receipt's link; any unreadable
        // raster or extra barcode would also appear in the list.
        assertEquals(Arrays.asList("QR_CODE:" + QR), codes(bytes));
    }

    @Test
    public void paGuHighPrintsReceipt() throws Exception {
        receipt(PaGuHighPrinter.class);
    }

    @Test
    public void paGuPrintsReceipt() throws Exception {
        receipt(PaGuPrinter.class);
    }

    @Test
    public void aiBaoPrintsReceipt() throws Exception {
        receipt(AiBaoPrinter.class);
    }

    @Test
    public void duoxiPrintsReceiptThroughPrintService() throws Exception {
        receipt(DuoxiPrinter.class);
    }

    @Test
    public void duoXiSerialPrintsReceipt() throws Exception {
        receipt(DuoXiSerialPrinter.class);
    }

    @Test
    public void priceTagsPrintNameRegisterAndCode128() throws Exception {
        JSONArray tags = new JSONArray("[{\"productName\":\"尿素\",\"productUnit\":\"袋\",\"productRegister\":"
                + "\"农肥(2019)准字0001号\",\"applNo\":\"PD20190001\"},{\"productName\":\"磷酸二铵\",\"productUnit\":\"吨\","
                + "\"productRegister\":\"农肥(2020)准字0002号\",\"applNo\":\"PD20200002\"}]");
        // Each tag should print as name(unit) with its register text, and its applNo as a CODE128
        // in code set B, in tag order.
        for (Class<? extends HD<JSONArray, Boolean>> cls : ALL) {
            Response<Boolean> answer = act(connect(cls), 1, tags);
            assertTrue(answer.isSuccessful() && answer.body());
            byte[] bytes = sent();
            String text = new String(bytes, GBK);
            for (String part : new String[]{"尿素(袋)", "农肥(2019)准字0001号", "磷酸二铵(吨)", "农肥(2020)准字0002号"}) {
                assertTrue(cls.getSimpleName() + " prints " + part, text.contains(part));
            }
            // The expected list is exact, so a missing code set prefix or an extra image would
            // show up as a differing entry.
            assertEquals(cls.getSimpleName(), Arrays.asList("CODE_128:PD20190001", "CODE_128:PD20200002"), codes(bytes));
        }
    }

    @Test
    public void drawerPulseReachesDevice() throws Exception {
        for (Class<? extends HD<JSONArray, Boolean>> cls : ALL) {
            // No request and no listener are passed, so this action must neither read a body nor
            // answer.
            connect(cls).doAction(3, null, null); // as LedScreenPlugin calls it
            // ISO-8859-1 maps each byte to one char, so the two-byte sequence is found wherever it
            // sits; GBK decoding could pair it with a neighbouring byte.
            assertTrue(cls.getSimpleName(), new String(sent(), "ISO-8859-1").contains("\u001bp"));
        }
    }

    @Test
    public void notConnectedThrowsAndEmptyOrUnreadableReceiptFails() throws Exception {
        for (Class<? extends HD<JSONArray, Boolean>> cls : ALL) {
            // Created but never connected, so doAction throws at once rather than answering
            // through the listener.
            HD<JSONArray, Boolean> idle = create(cls);
            assertThrows(cls.getSimpleName(), DisconnectedException.class,
                    () -> idle.doAction(0, new Request<>(new JSONArray().put(RECEIPT)), response -> { }));
            HD<JSONArray, Boolean> hd = connect(cls);
            // An empty array has no receipt string and must be answered as failed.
            assertFalse(cls.getSimpleName(), act(hd, 0, new JSONArray()).isSuccessful());
            // a receipt without its payment info is answered as failed, not thrown on the print thread
            assertFalse(cls.getSimpleName(), act(hd, 0, new JSONArray().put("{\"products\":[]}")).isSuccessful());
        }
    }

    /** A disconnect within the pause before a print job still leaves the job an answer. */
    @Test
    public void disconnectDuringThePauseStillAnswers() throws Exception {
        HD<JSONArray, Boolean> hd = connect(DuoxiPrinter.class);
        CompletableFuture<Response<Boolean>> answer = new CompletableFuture<>();
        // pump then waits up to 15 s. The test checks only that some answer arrives, not whether
        // the job succeeded.
        hd.doAction(0, new Request<>(new JSONArray().put(RECEIPT)), answer::complete);
        hd.disconnect();
        assertNotNull(pump(answer));
    }

    /**
     * An earlier permission request was granted; after a reconnect the new one goes unanswered (its
     * wait is cut short): connect fails and a receipt is refused instead of printed.
     */
    @Test
    public void unansweredPermissionRequestFailsConnectAndBlocksPrinting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        for (Class<? extends HD<JSONArray, Boolean>> cls : Arrays.asList(PaGuHighPrinter.class, PaGuPrinter.class,
                AiBaoPrinter.class)) {
            HD<JSONArray, Boolean> hd = connect(cls);
            for (int i = 0; i < 2; i++) {
                // Each round drops the connection and the granted USB permission, so connect must
                // ask for permission again.
                hd.disconnect();
                for (UsbDevice d : usb.getDeviceList().values()) {
                    shadowOf(usb).revokePermission(d, app.getPackageName());
                }
                FutureTask<Boolean> connect = new FutureTask<>(hd::connect);
                Thread waiting = new Thread(connect);
                waiting.start();
                // TIMED_WAITING shows that connect is waiting for the permission reply; the loop
                // also ends if the thread has already finished.
                while (waiting.isAlive() && waiting.getState() != Thread.State.TIMED_WAITING) {
                    Thread.sleep(10);
                }
                if (i == 0) {
                    // In the first round, a granted reply is broadcast under the app's permission
                    // action and connect returns true.
                    app.sendBroadcast(new Intent("cn.com.bratetec.nzpos.USB_PERMISSION")
                            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
                } else {
                    // In the second round, the interrupt cuts the wait short without a reply and
                    // connect returns false.
                    waiting.interrupt();
                }
                assertEquals(cls.getSimpleName(), i == 0, pump(connect));
            }
            // After the failed reconnect the printer counts as disconnected, so a receipt throws.
            assertThrows(cls.getSimpleName(), DisconnectedException.class,
                    () -> hd.doAction(0, new Request<>(new JSONArray().put(RECEIPT)), response -> { }));
        }
    }

    @Test
    public void productNamesFillTheFirstColumn() throws Exception {
        for (String name : new String[]{"A", "磷肥", "尿素46%", "复合肥料一号"}) {
            Product p = new Gson().fromJson("{\"name\":\"" + name + "\",\"num\":7,\"unitPrice\":\"9.90\",\"totalPrice\":\"9.90\"}",
                    Product.class);
            String line = ParsePrintInfoUtils.getInstence().getProductInfo(p);
            // The text before the quantity 7 must take 14 GBK bytes whatever the name. GBK stores
            // a Chinese character in two bytes, so 复合肥料一号's 12 bytes leave two for padding, while
            // A's single byte leaves 13.
            assertEquals(line, 14, line.substring(0, line.indexOf('7')).getBytes(GBK).length);
        }
    }
}
