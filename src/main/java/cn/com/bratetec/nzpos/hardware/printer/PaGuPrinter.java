/*
 * Drives a USB receipt printer through UsbController, sending ESC/POS command bytes and
 * GBK-encoded text to it. inject stores the application context, creates the handler and fills a
 * table of vendor and product id pairs. connect picks the first attached device that matches a
 * row, waits for USB permission if needed, and registers an attach and detach receiver. doAction
 * then sends print requests to the inner ContentPrinter, which parses the JSON body into model
 * objects and writes the page. mDev and mIsConnected are shared by connect, the receiver and both
 * print methods, and inject must run before connect.
 */
package cn.com.bratetec.nzpos.hardware.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import cn.com.bratetec.nzpos.hardware.DisconnectedException;
import cn.com.bratetec.nzpos.hardware.HD;
import cn.com.bratetec.nzpos.hardware.Request;
import cn.com.bratetec.nzpos.hardware.Response;
import cn.com.bratetec.nzpos.hardware.common.ParsePrintInfoUtils;
import cn.com.bratetec.nzpos.hardware.common.PrintPic;
import cn.com.bratetec.nzpos.hardware.common.QRCodeUtils;
import cn.com.bratetec.nzpos.hardware.common.UsbController;
import cn.com.bratetec.nzpos.model.print.PaymentInfo;
import cn.com.bratetec.nzpos.model.print.Product;
import cn.com.bratetec.nzpos.model.print.ProductPriceTag;
import cn.com.bratetec.nzpos.model.print.Purchaser;
import cn.com.bratetec.nzpos.model.print.SalePrintInfo;
import cn.com.bratetec.nzpos.tool.L;
import cn.com.bratetec.nzpos.tool.Lists;

import com.zentatro.baselibrary.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class PaGuPrinter implements HD<JSONArray, Boolean> {

    /**
     * Application context, used only to register and unregister the USB receiver.
     */
    private Context mContext;
    /**
     * Handed to UsbController.init; handleMessage treats what 0 as permission granted and what 1
     * as refused, and connect reads the outcome through it.
     */
    private PrinterHandler mHandler;
    private UsbController mUsbController;
    private UsbDevice mDev;
    /**
     * Set true only by a successful connect or an attach broadcast for mDev's device name; both
     * print methods refuse to print while it is false.
     */
    private boolean mIsConnected;
    /**
     * Rows of {vendorId, productId}, filled in inject; connect tries them in row order and stops
     * at the first attached match.
     */
    private int mUsbInfor[][];
    /**
     * Keeps registration one-to-one, since Android's unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean mHasRegist;
    /**
     * Non-null once connect has found a device with at least one interface, and nulled by
     * disconnect; doAction treats null as not connected.
     */
    private ContentPrinter mContentPrinter;

    @Override
    public void inject(Object... objects) {
        // An empty argument list or a first argument that is not a Context fails fast, before any
        // field is set.
        if (Lists.empty(objects) || !(objects[0] instanceof Context)) {
            throw new IllegalArgumentException(name() + "必须注入Context");
        }
        // The receiver registered later in connect is therefore tied to the application context
        // rather than to whatever context the caller passed in.
        mContext = ((Context) objects[0]).getApplicationContext();

        // Built with the no-argument Handler constructor, so it is bound to the looper of the
        // thread that calls inject.
        mHandler = new PrinterHandler();
        mUsbController = UsbController.getController();
        mUsbController.init(mContext, mHandler);

        mUsbInfor = new int[8][2];
        mUsbInfor[0][0] = 0x1CBE;
        mUsbInfor[0][1] = 0x0A03;

        mUsbInfor[1][0] = 0x0485;
        mUsbInfor[1][1] = 0x7541;

        mUsbInfor[2][0] = 0x1CB0;
        mUsbInfor[2][1] = 0x0003;

        mUsbInfor[3][0] = 0x0525;
        mUsbInfor[3][1] = 0xA702;

        mUsbInfor[4][0] = 0x28E9;
        mUsbInfor[4][1] = 0x0289;

        mUsbInfor[5][0] = 0x067B;
        mUsbInfor[5][1] = 0x2303;

        mUsbInfor[6][0] = 0x0483;
        mUsbInfor[6][1] = 0x5743;
    }

    @Override
    @SuppressWarnings("all")
    public boolean connect() {
        // Closing first and clearing the flag means every early return below leaves mIsConnected
        // false, even if a previous connect had succeeded.
        mUsbController.close();
        mIsConnected = false;
        if (mUsbInfor == null) {
            return false;
        }
        UsbDevice tempDev = null;
        // First matching row wins: if devices for rows 1 and 4 are both attached, the row 1 device
        // is used.
        for (int i = 0; i < mUsbInfor.length; i++)
        {
            tempDev = mUsbController.getDev(mUsbInfor[i][0], mUsbInfor[i][1]);
            if (tempDev != null)
                break;
        }
        boolean result = false;
        if (tempDev == null) {
            return result;
        }
        int usbInterfaceCount = tempDev.getInterfaceCount();
        // A matched device that exposes no interfaces is treated like no device at all.
        if (usbInterfaceCount == 0) {
            return result;
        }
        // The same ContentPrinter is reused across reconnects; it is created before the permission
        // check, so it may exist while mIsConnected is still false.
        if (mContentPrinter == null) {
            mContentPrinter = new ContentPrinter();
        }
        // mDev is assigned before the permission outcome is known, so the receiver and openCashBox
        // see this device even if permission is then refused.
        mDev = tempDev;
        //判断是否已经获得权限
        if (!mUsbController.isHasPermission(tempDev)) {
            L.e("请求usb权限");
            // Resetting the shared result means a true left over from an earlier grant cannot be
            // read as the answer to this request.
            mHandler.result = false;
            mUsbController.getPermission(tempDev);
            // Blocks for at most 10 seconds waiting for PrinterHandler. On a timeout or an
            // interrupt, the result is false unless this request was answered.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            mHandler.setLatch(countDownLatch);
            try {
                countDownLatch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // true only if PrinterHandler last handled what 0; refusal, timeout or interrupt all
            // leave false.
            result = mHandler.getResult();
        } else {
            result = true;
        }
        if (!result) {
            return result;
        }
        // The receiver is registered only after permission, so attach and detach events are
        // tracked only for a fully connected device.
        registPrintBroadcast();
        mIsConnected = true;
        return true;
    }

    @Override
    public void disconnect() {
        // Clearing mContentPrinter below makes doAction throw DisconnectedException until connect
        // runs again.
        if (mUsbController != null) {
            mUsbController.close();
        }
        mDev = null;
        mContentPrinter = null;
        unregistPrintBroadcast();
    }

    @Override
    public void doAction(int action, Request<JSONArray> data, ResponseListener<Boolean> responseListener) {
        // The connection is checked before the action code, so an unsupported code on an
        // unconnected printer reports DisconnectedException, not AssertionError.
        if (mContentPrinter == null) {
            throw new DisconnectedException("打印机尚未连接！");
        }
        if (action != PrintCode.ACTION_PRINT_GOODS_INFO && action != PrintCode.ACTION_PRINT_GOODS_CODE && action != PrintCode.ACTION_OPEN_CRASH) {
            throw new AssertionError("当前code不支持！");
        }
        if (action == PrintCode.ACTION_OPEN_CRASH) {
            // The cash drawer path never calls responseListener.
            openCashBox();
        } else {
            if (action == PrintCode.ACTION_PRINT_GOODS_INFO) {
                // ACTION_PRINT_GOODS_INFO prints the sales receipt through printResult, while
                // ACTION_PRINT_GOODS_CODE prints barcode labels through printGoodsInfo.
                responseListener.response(mContentPrinter.printResult(data.getBody()));
            } else if (action == PrintCode.ACTION_PRINT_GOODS_CODE) {
                responseListener.response(mContentPrinter.printGoodsInfo(data.getBody()));
            }
        }
    }

    private void openCashBox() {
        // Unlike the print methods, this checks only mDev and not mIsConnected.
        if (mUsbController == null || mDev == null) {
            throw new DisconnectedException(name() + "已经断开连接了！");
        }
        mUsbController.openCashBox(mDev);
    }

    private void registPrintBroadcast() {
        if (mHasRegist) {
            return;
        }
        mHasRegist = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    private void unregistPrintBroadcast() {
        if (!mHasRegist) {
            return;
        }
        mHasRegist = false;
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receiver reads the device from the intent extra and compares devices by name, so
            // only events for the device chosen in connect change mIsConnected.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String deviceName = device.getDeviceName();
            L.e("--- 接收到广播， action: " + action + "当前连接的设备是 ：" + deviceName);
            L.e("--- 接收到广播， action: " + action + "获取权限的设备是 ：" + ((mDev != null) ? mDev.getDeviceName() : " 无"));
            if (mDev != null && mDev.getDeviceName().equals(device.getDeviceName())) {
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    L.e("USB device is Attached: " + deviceName);
                    mIsConnected = true;
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    L.e("USB device is Detached: " + deviceName);
                    mIsConnected = false;
                }
            }
        }
    };

    @Override
    public String name() {
        // Fixed name used as the prefix of error messages and as the source in every Response.
        return "BoYa_Printer";
    }

    /**
     * Inner, non-static class: it reads the outer mUsbController, mDev and mIsConnected directly,
     * so it only works inside a connected PaGuPrinter.
     */
    private final class ContentPrinter {

        private static final int INS_BEEP = 0;
        private static final int INS_CUT = 1;
        private static final int INS_INIT = 2;
        private static final int INS_ALIGN_CENTER = 3;
        private static final int INS_ALIGN_LEFT = 4;
        private static final int INS_ALIGN_RIGHT = 5;
        private static final int INS_DOUBLE_WH = 6;
        private static final int INS_RESET_WH = 7;
        private static final int INS_BOLD = 8;
        private static final int INS_BOLD_CANCEL = 9;
        /**
         * A printed separator of 32 dash characters.
         */
        private String DIVIDER = "--------------------------------";

        private ContentPrinter() {
        }

        /**
         * Only element 0 of the array is printed, parsed as one SalePrintInfo. Any exception while
         * reading it becomes a failed Response.
         */
        Response<Boolean> printResult(JSONArray data) {
            // A missing device or cleared flag throws DisconnectedException, while empty data
            // returns a failed Response before any byte is sent.
            if (mUsbController != null && mDev != null && mIsConnected) {
                if (data == null || data.length() < 1) {
                    return new Response<>(name(), false, new IllegalArgumentException("没有获取到打印数据!"));
                }
                // Taking a local copy keeps the whole job on one device object even if disconnect
                // nulls mDev meanwhile.
                UsbDevice dev = mDev;
                mUsbController.revByte(dev);
                // Beep first, then ESC @ resets modes left over from a previous job before any
                // text is sent.
                mUsbController.sendByte(ins(INS_BEEP), dev);
                mUsbController.sendByte(ins(INS_INIT), dev);
                try {
                    LogUtils.eTag("==打印数据==", data.getString(0));
                    // A null payment info or product list raises an exception here or below, which
                    // the catch turns into a failed Response.
                    SalePrintInfo salePrintInfo = new Gson().fromJson(data.getString(0), SalePrintInfo.class);
                    PaymentInfo paymentInfo = salePrintInfo.getPaymentInfo();
                    //打印Title
                    cmdPrintTitle(paymentInfo.getStoreName(), mUsbController, dev);

                    //打印标题
                    cmdPrintHeader(paymentInfo, mUsbController, dev);

                    //打印商品信息
                    for (Product productInfo : salePrintInfo.getProducts()) {
                        String info = ParsePrintInfoUtils.getInstence().getProductInfo(productInfo);
                        mUsbController.sendMsg(info, "GBK", dev);
                    }
                    mUsbController.sendMsg(DIVIDER, "GBK", dev);

                    //打印付款信息
                    String cashInfos = ParsePrintInfoUtils.getInstence().cashInfo(paymentInfo);
                    // Bold stays on from the cash totals through the payment detail and optional
                    // account detail until it is turned off after them.
                    mUsbController.sendByte(ins(INS_BOLD), dev);
                    mUsbController.sendMsg(cashInfos, "GBK", dev);
                    mUsbController.sendMsg(DIVIDER, "GBK", dev);

                    //打印付款明细信息
                    String paymentDetailInfo = ParsePrintInfoUtils.getInstence().paymentDetailInfo(paymentInfo);
                    mUsbController.sendMsg(paymentDetailInfo, "GBK", dev);

                    //债务信息
                    if (paymentInfo.isBtFlg()) {
                        mUsbController.sendMsg(DIVIDER, "GBK", dev);
                        String accountDetailInfo = ParsePrintInfoUtils.getInstence().accountDetailInfo(paymentInfo);
                        mUsbController.sendMsg(accountDetailInfo, "GBK", dev);
                    }

                    mUsbController.sendByte(ins(INS_BOLD_CANCEL), dev);
                    mUsbController.sendMsg(DIVIDER, "GBK", dev);
                    //打印尾部
                    printFooter(paymentInfo.getStoreName(), paymentInfo.getTelephone(), salePrintInfo.getPurchaser(), mUsbController, dev);

                    // Centering is set here so the QR image block is centered.
                    mUsbController.sendByte(ins(INS_ALIGN_CENTER), dev);
                    //打印二维码
                    printImage(paymentInfo.getQrcode(), mUsbController, dev);
                } catch (Exception e) {
                    // On failure the method returns before the cut, so whatever was already sent
                    // stays on the uncut paper.
                    e.printStackTrace();
                    return new Response<>(name(), false, e);
                }
                //切纸
                mUsbController.sendByte(ins(INS_CUT), dev);
                mUsbController.sendByte(ins(INS_INIT), dev);
                return new Response<>(name(), true);
            } else {
                throw new DisconnectedException(name() + "已经断开连接了！");
            }
        }

        /**
         * Here the whole array is parsed as a list of price tags, one label per element. As in
         * printResult, any exception becomes a failed Response.
         */
        Response<Boolean> printGoodsInfo(JSONArray data) {
            // Same guards as printResult: disconnection throws, empty data returns a failed
            // Response.
            if (mUsbController != null && mDev != null && mIsConnected) {
                if (data == null || data.length() < 1) {
                    return new Response<>(name(), false, new IllegalArgumentException("没有获取到打印数据!"));
                }
                UsbDevice dev = mDev;
                mUsbController.revByte(dev);
                mUsbController.sendByte(ins(INS_BEEP), dev);
                mUsbController.sendByte(ins(INS_INIT), dev);
                try {
                    // Two line feeds before the first label.
                    mUsbController.sendMsg("\n\n", "GBK", dev);
                    //打印数据
                    LogUtils.eTag("==打印数据==", data.toString());
                    Gson gson = new Gson();
                    // The whole array is serialized back to text and parsed as a list, so each
                    // element must be a price-tag object.
                    List<ProductPriceTag> goodsList = gson.fromJson(data.toString(), new TypeToken<List<ProductPriceTag>>() {
                    }.getType());

                    for (ProductPriceTag priceTag : goodsList) {
                        // Each label resets to left alignment because the previous label ended
                        // centered.
                        mUsbController.sendByte(ins(INS_ALIGN_LEFT), dev);

                        // By string concatenation, name "Rice" and unit "kg" print as "Rice(kg)",
                        // and a null unit prints as "Rice(null)".
                        String proName = priceTag.getProductName() + "(" + priceTag.getProductUnit() + ")";
                        mUsbController.sendMsg(proName, "GBK", dev);

                        //换行
                        newline(mUsbController, dev, 1);

                        mUsbController.sendMsg(priceTag.getProductRegister(), "GBK", dev);

                        String applNo = priceTag.getApplNo();
                        // The barcode image comes first, then the same code printed centered as
                        // text under it, then four feeds to separate labels.
                        printCode128(applNo, mUsbController, dev);
                        mUsbController.sendByte(ins(INS_ALIGN_CENTER), dev);
                        mUsbController.sendMsg(applNo, "GBK", dev);
                        //换行
                        newline(mUsbController, dev, 4);
                    }
                    // Four more feeds after the last label, before the cut.
                    newline(mUsbController, dev, 4);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new Response<>(name(), false, e);
                }
                //切纸
                mUsbController.sendByte(ins(INS_CUT), dev);
                mUsbController.sendByte(ins(INS_INIT), dev);
                return new Response<>(name(), true);
            } else {
                throw new DisconnectedException(name() + "已经断开连接了！");
            }
        }

        /**
         * 打印题目
         */
        private void cmdPrintTitle(String storeName, UsbController usbController, UsbDevice dev) {
            // The store name is centered at double width and height, and size is reset before the
            // title text; alignment stays centered until cmdPrintHeader sets it to left.
            usbController.sendByte(ins(INS_ALIGN_CENTER), dev);
            usbController.sendByte(ins(INS_DOUBLE_WH), dev);
            usbController.sendMsg(storeName, "GBK", dev);
            usbController.sendByte(ins(INS_RESET_WH), dev);
            usbController.sendMsg(ParsePrintInfoUtils.getInstence().getTitleInfo(), "GBK", dev);
        }

        /**
         * 打印标题
         */
        private void cmdPrintHeader(PaymentInfo paymentInfo, UsbController usbController, UsbDevice dev) {
            usbController.sendByte(ins(INS_ALIGN_LEFT), dev);
            usbController.sendMsg(ParsePrintInfoUtils.getInstence().getHeaderInfo(paymentInfo), "GBK", dev);
            usbController.sendMsg(DIVIDER, "GBK", dev);
        }

        /**
         * Only the friendly-reminder text is bold; the customer footer and the QR title that
         * follows are printed at normal weight.
         */
        private void printFooter(String storeName, String telephone, Purchaser purchaser, UsbController usbController, UsbDevice dev) {
            String msg = ParsePrintInfoUtils.getInstence().getFooterInfo(storeName, telephone, purchaser);
            //打印客户
            usbController.sendMsg(msg, "GBK", dev);
            msg = ParsePrintInfoUtils.getInstence().getFriendlyReminderInfo();
            mUsbController.sendByte(ins(INS_BOLD), dev);
            //打印友情提醒
            mUsbController.sendMsg(msg, "GBK", dev);
            msg = ParsePrintInfoUtils.getInstence().getQRCodeTitle();
            mUsbController.sendByte(ins(INS_BOLD_CANCEL), dev);
            //打印标题
            usbController.sendMsg(msg, "GBK", dev);
        }

        /**
         * A 300 by 300 QR bitmap is drawn centered on a 400 by 300 canvas and sent as one raster
         * image.
         */
        private void printImage(String content, UsbController usbController, UsbDevice usbDevice) {
            Bitmap bitmap = QRCodeUtils.generateBitmap(content, 300, 300);
            PrintPic printPic = new PrintPic();
            printPic.initCanvas(400, 300);
            printPic.drawImageCenterVertival(bitmap);
            byte[] data = printPic.printDraw();
            if (data != null) {
                // GS v 0 raster header with mode 0: the next two bytes give bytes per row, low
                // byte first, and the last two give the row count. For a canvas 400 wide and 300
                // long this is 50, 0, 44, 1, since 400/8 = 50 and 300 = 1*256 + 44.
                byte[] header = {0x1d, 0x76, 0x30,
                        0x00, (byte) (printPic.getWidth() / 8 % 256),
                        (byte) (printPic.getWidth() / 8 / 256),
                        (byte) (printPic.getLength() % 256),
                        (byte) (printPic.getLength() / 256)};
                int ret = usbController.sendByte(header, usbDevice);
                // A failed transfer is only logged; no exception is raised, so the job continues
                // and can still be reported as successful.
                if (ret < 0) {
                    L.e("Thread:btn_print_image esc pos header bulkTranser failed ...");
                    return;
                }
                ret = usbController.sendByte(data, usbDevice);
                if (ret < 0) {
                    L.e("Thread:btn_print_image sendData bulkTranser failed ...");
                    return;
                }
                // Eight feeds push the QR code past the cutter before printResult cuts.
                newline(usbController, usbDevice, 8);
            }
        }

        private void printCode128(String str, UsbController usbController, UsbDevice dev){

            // The 400 by 100 barcode is drawn 18 pixels left of the canvas edge on a 400 by 104
            // canvas, whose length goes into the header as 104, 0.
            Bitmap bitmap = genCode128(str, 400, 100);
            PrintPic printPic = new PrintPic();
            printPic.initCanvas(400, 100+4);
            printPic.drawImageByCanvas(-18,0,bitmap);
            byte[] data = printPic.printDraw();
            // No feeds follow the barcode, so the caller's centered code text prints directly
            // beneath it.
            if(data != null){
                byte[] header={0x1d,0x76,0x30,
                        0x00,(byte)(printPic.getWidth()/8%256),
                        (byte)(printPic.getWidth()/8/256),
                        (byte)(printPic.getLength()%256),
                        (byte)(printPic.getLength()/256)};
                int ret = usbController.sendByte(header, dev);
                if(ret < 0){
                    L.e("Thread:btn_print_image esc pos header bulkTranser failed ...");
                    return;
                }
                ret = usbController.sendByte(data, dev);
                if(ret < 0){
                    L.e("Thread:btn_print_image sendData bulkTranser failed ...");
                    return;
                }
            }
        }

        /**
         * Returns null when zxing cannot encode the string.
         */
        private Bitmap genCode128(String str, int width, int height){
            Code128Writer writer = new Code128Writer();
            Hashtable hints= new Hashtable();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 生成条形码矩阵
            try {
                BitMatrix encode = writer.encode(str, BarcodeFormat.CODE_128, width, height, hints);

                // Pixels are row-major, so module (x=5, y=2) at width 400 lands at index 2*400+5 =
                // 805.
                int[] pixels = new int[width * height];
                for (int y = 0; y <height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (encode.get(x, y)) {
                            // RGB_565 ignores alpha, so 0x00000000 renders as black and 0xffffffff
                            // as white.
                            pixels[y*width + x] = 0x00000000;
                        } else {
                            pixels[y*width + x] = 0xffffffff;
                        }
                    }
                }
                return Bitmap.createBitmap(pixels, 0,width,width,height, Bitmap.Config.RGB_565);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Sends count line-feed bytes (10) in a single transfer. When count is 0, an empty array is
         * sent.
         */
        private void newline(UsbController usbController, UsbDevice dev, int count) {
            byte[] newLine = new byte[count];
            for (int i = 0; i < count; i++) {
                newLine[i] = 10;
            }
            usbController.sendByte(newLine, dev);
        }

        /**
         * Maps the INS_ constants to ESC/POS byte sequences. In ESC ! 48, the value 48 is 16 + 32,
         * setting both double height and double width; GS V 66 90 feeds 90 units and then cuts.
         */
        private byte[] ins(int t) {
            switch (t) {
                case INS_BEEP:
                    return new byte[]{27, 66, 4, 1};//响①声,参照键盘指令
                case INS_CUT:
                    return new byte[]{29, 86, 66, 90};//切纸
                case INS_INIT:
                    return new byte[]{27, 64};//初始化打印机
                case INS_ALIGN_CENTER:
                    return new byte[]{27, 97, 1};//居中
                case INS_ALIGN_LEFT:
                    return new byte[]{27, 97, 0};//居左
                case INS_ALIGN_RIGHT:
                    return new byte[]{27, 97, 2};//居右
                case INS_DOUBLE_WH:
                    return new byte[]{27, 33, 48};//倍宽倍高
                case INS_RESET_WH:
                    return new byte[]{27, 33, 0};
                case INS_BOLD:
                    return new byte[]{0x1b, 0x45, 0x01};//粗体开
                case INS_BOLD_CANCEL:
                    return new byte[]{0x1b, 0x45, 0x00};//粗体关
                default:
                    // Any code outside the INS_ constants throws.
                    throw new IllegalArgumentException("wtf?");
            }
        }
    }

    /**
     * Carries the USB permission outcome from the handler's looper thread back to connect, which
     * waits on the latch.
     */
    private static class PrinterHandler extends Handler {

        private CountDownLatch latch;
        /**
         * Set by handleMessage and read by connect after waiting; connect resets it to false
         * before each request.
         */
        private boolean result;

        void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        boolean getResult() {
            return result;
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes other than 0 and 1 are ignored and do not release the latch, so
            // connect waits out its full timeout.
            switch (msg.what) {
                case 0:
                    // 已获得权限
                    result = true;
                    if (latch != null) {
                        latch.countDown();
                        // The latch is cleared after counting down, so a later message cannot
                        // count down a latch that has already been released.
                        latch = null;
                    }
                    break;
                case 1:
                    result = false;
                    if (latch != null) {
                        latch.countDown();
                        latch = null;
                    }
                    break;
            }

        }
    }
}
