/*
 * Drives a USB receipt printer that prints sale receipts and price tags and opens a cash box.
 * inject must run first: it keeps the application context, creates the handler that receives
 * permission results and fills the table of id pairs that connect scans. connect finds the first
 * matching device, waits up to 10 seconds for USB permission if needed, then registers an
 * attach/detach receiver. doAction passes JSON to the inner ContentPrinter, which turns it into
 * command bytes and GBK text sent through UsbController. disconnect clears the device and printer
 * so later doAction calls throw DisconnectedException.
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

/**
 * Exposes the printer through HD: requests carry a JSONArray body and responses carry a Boolean
 * success flag.
 */
public class PaGuHighPrinter implements HD<JSONArray, Boolean> {
    private Context mContext;
    /**
     * Set true by a successful connect and by an attach event for mDev, false by a detach event;
     * both print methods refuse to run while it is false.
     */
    private boolean mIsConnected;
    /**
     * Guards the receiver so it is registered at most once and only unregistered when registered,
     * because unregistering a receiver that is not registered makes Android throw
     * IllegalArgumentException.
     */
    private boolean mHasRegist;
    private UsbController mUsbController;
    private PrinterHandler mHandler;
    private UsbDevice mDev;
    /**
     * Rows of two ints that connect passes as the two arguments of getDev, tried in row order.
     */
    private int[][] mUsbInfor;
    private ContentPrinter mContentPrinter;
    /**
     * Listens for USB attach and detach events and updates mIsConnected only when the event's
     * device name equals the chosen device's name; events for other devices are only logged.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String usbDeviceStr = device.getDeviceName();
            L.e("--- 接收到广播， action: " + action + "当前连接的设备是 ："+usbDeviceStr);
            L.e("--- 接收到广播， action: " + action + "获取权限的设备是 ："+(mDev!=null?mDev.getDeviceName():" 无"));

            if (mDev != null && mDev.getDeviceName().equals(usbDeviceStr)) {
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    L.e("USB device is Attached: " + usbDeviceStr);
                    mIsConnected = true;
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    L.e("USB device is Detached: " + usbDeviceStr);
                    mIsConnected = false;
                }
            }
        }
    };

    @Override
    public void inject(Object... args) {
        // The first argument must be a Context, otherwise an IllegalArgumentException naming this
        // printer is thrown.
        if (Lists.empty(args) || !(args[0] instanceof Context)) {
            throw new IllegalArgumentException(name() + "必须注入Context");
        }
        // Keeps the application context, so the receiver registered later is tied to the
        // application rather than to the caller's component.
        mContext = ((Context) args[0]).getApplicationContext();
        // The no-argument Handler binds to the Looper of the thread calling inject, so permission
        // results are delivered there; the wait in connect can only end early while that thread is
        // free to process messages.
        mHandler = new PrinterHandler();
        mUsbController = UsbController.getController();//获取usb控制器实例
        // Gives the controller the handler it uses to report permission results, which wakes the
        // wait in connect.
        mUsbController.init(mContext, mHandler);

        // Fifteen id pairs; connect stops at the first row for which getDev finds a device, so
        // earlier rows take priority when several printers are attached.
        mUsbInfor = new int[15][2];
        mUsbInfor[0][0] = 34918;
        mUsbInfor[0][1] = 256;
        mUsbInfor[1][0] = 6790;
        mUsbInfor[1][1] = 30084;
        mUsbInfor[2][0] = 1137;
        mUsbInfor[2][1] = 85;
        mUsbInfor[3][0] = 1659;
        mUsbInfor[3][1] = 8965;
        mUsbInfor[4][0] = 1137;
        mUsbInfor[4][1] = 23;
        mUsbInfor[5][0] = 1155;
        mUsbInfor[5][1] = 22304;
        mUsbInfor[6][0] = 26728;
        mUsbInfor[6][1] = 512;
        mUsbInfor[7][0] = 26728;
        mUsbInfor[7][1] = 768;
        mUsbInfor[8][0] = 26728;
        mUsbInfor[8][1] = 1536;
        mUsbInfor[9][0] = 1659;
        mUsbInfor[9][1] = 8963;
        mUsbInfor[10][0] = 26728;
        mUsbInfor[10][1] = 256;
        mUsbInfor[11][0] = 26728;
        mUsbInfor[11][1] = 1024;
        mUsbInfor[12][0] = 26728;
        mUsbInfor[12][1] = 1280;
        mUsbInfor[13][0] = 1157;
        mUsbInfor[13][1] = 30017;
        mUsbInfor[14][0] = 1155;
        mUsbInfor[14][1] = 22339;
    }

    @Override
    public boolean connect() {
        // Closes any earlier session and marks the printer disconnected first, so every early
        // false return leaves it disconnected.
        mUsbController.close();
        mIsConnected = false;
        // Still null when inject was never called.
        if (mUsbInfor == null) {
            return false;
        }
        UsbDevice usbDevice = null;
        for (int i = 0; i < mUsbInfor.length; i++) {
            //循环寻找打印机
            usbDevice = mUsbController.getDev(mUsbInfor[i][0], mUsbInfor[i][1]);
            if (usbDevice != null) {
                break;
            }
        }

        if (usbDevice == null) {
            //未找到设备
            return false;
        }

        // A device with no interfaces cannot be used, so connect fails before the device is
        // recorded.
        if (usbDevice.getInterfaceCount() == 0) {
            //未获取到可用接口
            return false;
        }

        // The content printer is created once and reused across reconnects until disconnect clears
        // it.
        if (mContentPrinter == null) {
            mContentPrinter = new ContentPrinter();
        }

        // The device is recorded before permission is known, so a refused permission still leaves
        // mDev set while mIsConnected stays false.
        mDev = usbDevice;

        boolean hasPermission;
        //如果没有得到权限
        if (!mUsbController.isHasPermission(usbDevice)){
            L.e("请求usb权限");
            //请求权限，结果通过mHandler返回
            mHandler.result = false;
            mUsbController.getPermission(usbDevice);
            //阻塞等待权限获取结果，最多10秒
            CountDownLatch latch = new CountDownLatch(1);
            mHandler.setLatch(latch);
            try {
                // Blocks this thread until PrinterHandler counts the latch down on a permission
                // result, or until 10 seconds pass. hasPermission is then read from the handler,
                // which holds false unless this request was answered.
                latch.await(10L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            hasPermission = mHandler.getResult();
        }else{
            //已经得到权限
            hasPermission = true;
        }

        // Without permission the receiver is not registered and the printer stays disconnected.
        if (!hasPermission) {
            return false;
        }
        // Registration is guarded, so calling connect repeatedly registers the receiver only once.
        registPrintBroadcast();
        mIsConnected = true;
        return true;
    }

    @Override
    public void disconnect() {
        uninit();
    }
    /**
     * Closes the controller, clears the device and content printer, then unregisters the receiver;
     * safe to call repeatedly because each step is guarded.
     */
    private void uninit(){
        if(mUsbController!=null)
            mUsbController.close();
        mDev = null;
        mContentPrinter = null;
        unregistPrintBroadcast();
    }


    @Override
    public void doAction(int action, Request<JSONArray> request, ResponseListener<Boolean> responseListener) {
        // A null content printer means connect has not succeeded since inject or since the last
        // disconnect.
        if (mContentPrinter == null) {
            throw new DisconnectedException("打印机尚未连接！");
        }

        // 0: 打印小票, 1: 打印商品价签, 3: 打开钱箱
        if (action == PrintCode.ACTION_PRINT_GOODS_INFO || action == PrintCode.ACTION_PRINT_GOODS_CODE || action == PrintCode.ACTION_OPEN_CRASH) {
            // Opening the cash box sends its command and never calls responseListener; the two
            // print actions pass the printer's Response to it.
            if (action == PrintCode.ACTION_OPEN_CRASH) {
                openCashBox();
            } else if (action == PrintCode.ACTION_PRINT_GOODS_INFO) {
                // ACTION_PRINT_GOODS_INFO prints a sale receipt, ACTION_PRINT_GOODS_CODE prints
                // price tags; any other action code throws AssertionError.
                responseListener.response(mContentPrinter.printResult(request.getBody()));
            } else if (action == PrintCode.ACTION_PRINT_GOODS_CODE) {
                responseListener.response(mContentPrinter.printGoodsInfo(request.getBody()));
            }
        } else {
            throw new AssertionError("当前code不支持！");
        }
    }

    /**
     * Throws DisconnectedException when no device is recorded, for example after disconnect.
     */
    private void openCashBox() {
        if (mUsbController != null && mDev != null) {
            mUsbController.openCashBox(mDev);
        } else {
            throw new DisconnectedException(name() + "已经断开连接了！");
        }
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

    @Override
    public String name() {
        return "PaGuHigh_Printer";
    }

    /**
     * Builds receipts and price tags from JSON by sending command bytes from ins and GBK-encoded
     * text, bitmaps and line feeds to one device through UsbController.
     */
    private final class ContentPrinter {
        private static final int INS_BEEP = 0;//蜂鸣
        private static final int INS_CUT = 1;//切纸
        private static final int INS_INIT = 2;//初始化
        private static final int INS_ALIGN_CENTER = 3;//居中
        private static final int INS_ALIGN_LEFT = 4;//左对齐
        private static final int INS_ALIGN_RIGHT = 5;//右对齐
        private static final int INS_DOUBLE_WH = 6;//两倍高度和宽度
        private static final int INS_RESET_WH = 7;//还原高度和宽度
        private static final int INS_BOLD = 8;//加粗
        private static final int INS_BOLD_CANCEL = 9;//取消加粗
        /**
         * Printed between receipt sections.
         */
        private String DIVIDER="--------------------------------";

        /**
         * Prints a receipt: it throws when disconnected, returns a failed Response for a null or
         * empty array, and otherwise sends beep, init, the receipt body, cut and init in that
         * order.
         */
        Response<Boolean> printResult(JSONArray jsonArray) {

            if (mUsbController == null || mDev == null||!mIsConnected) {
                throw new DisconnectedException(name() + "已经断开连接了！");
            }
            if (jsonArray == null || jsonArray.length() < 1) {
                return new Response<>(name(), false, new IllegalArgumentException("没有获取到打印数据!"));
            }
            // Every send in this job goes to the local copy, so a disconnect clearing mDev does
            // not change the target partway through.
            final UsbDevice tmpDev = mDev;
            mUsbController.revByte(tmpDev);

            mUsbController.sendByte(ins(INS_BEEP),tmpDev);
            mUsbController.sendByte(ins(INS_INIT),tmpDev);
            try {
                LogUtils.eTag("==打印数据==",jsonArray.getString(0));
                // Only the first array element is read, as a JSON string parsed into
                // SalePrintInfo; further elements are ignored.
                SalePrintInfo info = new Gson().fromJson(jsonArray.getString(0), SalePrintInfo.class);
                PaymentInfo paymentInfo = info.getPaymentInfo();
                List<Product> productList = info.getProducts();
                cmdPrintTitle(paymentInfo.getStoreName(),mUsbController,tmpDev);
                cmdPrintHeader(paymentInfo,mUsbController,tmpDev);

                // Each product becomes one formatted text block from ParsePrintInfoUtils, printed
                // in list order.
                for(Product product:productList){
                    String productInfo= ParsePrintInfoUtils.getInstence().getProductInfo(product);
                    mUsbController.sendMsg(productInfo,"GBK",tmpDev);
                }
                mUsbController.sendMsg(DIVIDER,"GBK",tmpDev);
                //Other data
                String cashInfo=ParsePrintInfoUtils.getInstence().cashInfo(paymentInfo);
                // Bold stays on from the cash totals through the payment and optional account
                // details and is cancelled before the footer.
                mUsbController.sendByte(ins(INS_BOLD),tmpDev);
                mUsbController.sendMsg(cashInfo,"GBK",tmpDev);
                mUsbController.sendMsg(DIVIDER,"GBK",tmpDev);

                String paymentDetail = ParsePrintInfoUtils.getInstence().paymentDetailInfo(paymentInfo);
                mUsbController.sendMsg(paymentDetail,"GBK",tmpDev);
                // When isBtFlg() is true, a divider and the account detail block are added.
                if (paymentInfo.isBtFlg()){
                    mUsbController.sendMsg(DIVIDER,"GBK",tmpDev);
                    String account = ParsePrintInfoUtils.getInstence().accountDetailInfo(paymentInfo);
                    mUsbController.sendMsg(account,"GBK",tmpDev);
                }
                mUsbController.sendByte(ins(INS_BOLD_CANCEL),tmpDev);

                //footer info
                mUsbController.sendMsg(DIVIDER,"GBK",tmpDev);
                printFooter(paymentInfo.getStoreName(),paymentInfo.getTelephone(),info.getPurchaser(),mUsbController,tmpDev);
                // Centres the QR code printed next from the payment's qrcode text.
                mUsbController.sendByte(ins(INS_ALIGN_CENTER),tmpDev);
                printImage(paymentInfo.getQrcode(),mUsbController,tmpDev);

            } catch (Exception e) {
                LogUtils.eTag("====PaGuHighPrinter===",e.getMessage());
                e.printStackTrace();
                return new Response<>(name(), false, e);
            }
            // Cut and init are sent only on success; any exception above returns a failed Response
            // carrying it and skips them.
            mUsbController.sendByte(ins(INS_CUT),tmpDev);
            mUsbController.sendByte(ins(INS_INIT),tmpDev);
            return new Response<>(name(), true);
        }

        /**
         * Prints price tags: the whole array is parsed as a list of ProductPriceTag and each tag
         * is printed in turn, with the same connection and empty-input checks as printResult.
         */
        Response<Boolean> printGoodsInfo(JSONArray jsonArray){
            if (mUsbController == null || mDev == null||!mIsConnected) {
                throw new DisconnectedException(name() + "已经断开连接了！");
            }
            if (jsonArray == null || jsonArray.length() < 1) {
                return new Response<>(name(), false, new IllegalArgumentException("没有获取到打印数据!"));
            }
            final UsbDevice tmpDev = mDev;
            mUsbController.revByte(tmpDev);

            mUsbController.sendByte(ins(INS_BEEP),tmpDev);
            mUsbController.sendByte(ins(INS_INIT),tmpDev);
            try {
                mUsbController.sendMsg("\n\n","GBK",tmpDev);
                LogUtils.eTag("==打印数据==",jsonArray.toString());
                List<ProductPriceTag> priceTags = new Gson().fromJson(
                        jsonArray.toString(),new TypeToken<List<ProductPriceTag>>(){}.getType());
                for(ProductPriceTag priceTag:priceTags){
                    mUsbController.sendByte(ins(INS_ALIGN_LEFT),tmpDev);
                    // Name and unit form one line, for example name "Rice" and unit "kg" give
                    // "Rice(kg)".
                    String name = priceTag.getProductName()+"("+priceTag.getProductUnit()+")";
                    mUsbController.sendMsg(name,"GBK",tmpDev);
                    newline(mUsbController,tmpDev,1);
                    mUsbController.sendMsg(priceTag.getProductRegister(),"GBK",tmpDev);
                    String applNo = priceTag.getApplNo();
                    // The barcode encodes applNo, and the same text is printed centred below it,
                    // followed by four line feeds that separate the tags.
                    printCode128(applNo,mUsbController,tmpDev);
                    mUsbController.sendByte(ins(INS_ALIGN_CENTER),tmpDev);
                    mUsbController.sendMsg(applNo,"GBK",tmpDev);
                    newline(mUsbController,tmpDev,4);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new Response<>(name(), false, e);
            }
            mUsbController.sendByte(ins(INS_CUT),tmpDev);
            mUsbController.sendByte(ins(INS_INIT),tmpDev);
            return new Response<>(name(), true);
        }

        /**
         * Prints the store name centred at doubled size, resets the size, then prints the receipt
         * title from ParsePrintInfoUtils, still centred.
         */
        private void cmdPrintTitle(String title,UsbController controller,UsbDevice tmpDev){
            controller.sendByte(ins(INS_ALIGN_CENTER),tmpDev);
            controller.sendByte(ins(INS_DOUBLE_WH),tmpDev);
            controller.sendMsg(title,"GBK",tmpDev);
            controller.sendByte(ins(INS_RESET_WH),tmpDev);
            String receiptTitle = ParsePrintInfoUtils.getInstence().getTitleInfo();
            controller.sendMsg(receiptTitle,"GBK",tmpDev);
        }

        /**
         * Switches back to left alignment after the centred title, then prints the header and a
         * divider.
         */
        private void cmdPrintHeader(PaymentInfo info,UsbController controller,UsbDevice tmpDev){
            controller.sendByte(ins(INS_ALIGN_LEFT),tmpDev);
            String   headerInfo = ParsePrintInfoUtils.getInstence().getHeaderInfo(info);
            controller.sendMsg(headerInfo,"GBK",tmpDev);
            controller.sendMsg(DIVIDER,"GBK",tmpDev);
        }


        /**
         * Prints the footer text, the reminder in bold, then turns bold off before the QR code
         * title.
         */
        private void printFooter(String storeName,String telephone,Purchaser purchaser,UsbController controller,UsbDevice tmpDev){
            String footerInfo=ParsePrintInfoUtils.getInstence().getFooterInfo(storeName,telephone,purchaser);
            controller.sendMsg(footerInfo,"GBK",tmpDev);

            String friendlyReminderInfo=ParsePrintInfoUtils.getInstence().getFriendlyReminderInfo();
            mUsbController.sendByte(ins(INS_BOLD),tmpDev);
            mUsbController.sendMsg(friendlyReminderInfo,"GBK",tmpDev);

            String qrCodeTitle=ParsePrintInfoUtils.getInstence().getQRCodeTitle();
            mUsbController.sendByte(ins(INS_BOLD_CANCEL),tmpDev);
            controller.sendMsg(qrCodeTitle,"GBK",tmpDev);
        }

        /**
         * Prints a QR code bitmap with a raster header followed by the image bytes, then three
         * line feeds; the feeds are skipped when either send returns a negative result.
         */
        private void printImage(String content,UsbController controller,UsbDevice tmpDev) {
            // A 300 by 300 QR bitmap is drawn on a 400 by 300 canvas using
            // drawImageCenterVertival.
            Bitmap bitmap = QRCodeUtils.generateBitmap(content, 300, 300);
            PrintPic printPic = new PrintPic();
            printPic.initCanvas(400, 300);
            printPic.drawImageCenterVertival(bitmap);
            byte[] data = printPic.printDraw();
            if (null != data) {
                byte[] cmd = new byte[8];
                cmd[0] = 0x1d;
                cmd[1] = 0x76;
                cmd[2] = 0x30;
                cmd[3] = 0x00;
                // Width in bytes and length are each split into a low and a high byte; for a width
                // of 400 and a length of 300, 400/8 = 50 gives bytes 50 and 0, and 300 gives
                // 300%256 = 44 and 300/256 = 1.
                cmd[4] = (byte) (printPic.getWidth() / 8 % 256);
                cmd[5] = (byte) (printPic.getWidth() / 8 / 256);
                cmd[6] = (byte) (printPic.getLength() % 256);
                cmd[7] = (byte) (printPic.getLength() / 256);

                // A negative result ends the method after logging, so the image bytes are never
                // sent without their header.
                int re = controller.sendByte(cmd,tmpDev);
                if (re < 0) {
                    L.e("Thread:btn_print_image esc pos header bulkTranser failed ...");
                    return;
                }
                re = controller.sendByte(data,tmpDev);
                if (re < 0) {
                    L.e("Thread:btn_print_image sendData bulkTranser failed ...");
                    return;
                }
                newline(controller,tmpDev,3);
            }
        }

        /**
         * Prints applNo as a Code 128 bitmap using the same raster header layout as printImage,
         * with no trailing line feeds.
         */
        private void printCode128(String applNo,UsbController controller,UsbDevice tmpDev){
            Bitmap bitmap = genCode128(applNo,400,100);
            PrintPic printPic = new PrintPic();
            printPic.initCanvas(400, 104);
            // A 400 by 100 barcode is drawn at x offset -18 on a 400 by 104 canvas.
            printPic.drawImageByCanvas(-18, 0, bitmap);
            byte[] data = printPic.printDraw();
            if (null != data) {
                byte[] cmd = new byte[8];
                cmd[0] = 0x1d;
                cmd[1] = 0x76;
                cmd[2] = 0x30;
                cmd[3] = 0x00;
                cmd[4] = (byte) (printPic.getWidth() / 8 % 256);
                cmd[5] = (byte) (printPic.getWidth() / 8 / 256);
                cmd[6] = (byte) (printPic.getLength() % 256);
                cmd[7] = (byte) (printPic.getLength() / 256);

                int re = controller.sendByte(cmd,tmpDev);
                if (re < 0) {
                    L.e("Thread:btn_print_image esc pos header bulkTranser failed ...");
                    return;
                }
                re = controller.sendByte(data,tmpDev);
                if (re < 0) {
                    L.e("Thread:btn_print_image sendData bulkTranser failed ...");
                    return;
                }
            }
        }

        /**
         * Encodes the text as Code 128 with a UTF-8 character set hint and copies each module of
         * the matrix into a row-major pixel array for an RGB_565 bitmap.
         */
        private Bitmap genCode128(String applNo,int width,int height){
            Code128Writer writer = new Code128Writer();
            Hashtable<EncodeHintType,String> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET,"utf-8");
            try {
                BitMatrix bitMatrix = writer.encode(applNo, BarcodeFormat.CODE_128, width, height,hints);
                // Row-major layout: with width 400, pixel (5, 2) sits at index 2 * 400 + 5 = 805.
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Set modules become 0x00000000 and unset ones 0xffffffff; RGB_565 keeps
                        // no alpha, so these print as black and white.
                        if (bitMatrix.get(x, y)) {
                            pixels[y * width + x] = 0x00000000;
                        } else {
                            pixels[y * width + x] = 0xffffffff;
                        }
                    }
                }
                return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            // Reached only after a WriterException.
            return null;
        }

        /**
         * Sends count line-feed bytes in one transfer, for example count 4 sends four 0xA bytes.
         */
        private void newline(UsbController controller,UsbDevice tmpDev,int count){
            byte[] b = new byte[count];
            for (int i = 0; i < count; i++) {
                b[i] = 0xA;
            }
            controller.sendByte(b,tmpDev);
        }

        /**
         * Returns a new byte array for each INS_ code; the three alignment codes differ only in
         * the last byte, 0 for left, 1 for centre and 2 for right.
         */
        private byte[] ins(int code) {
            byte[] data;
            switch (code) {
                case INS_BEEP:
                    data = new byte[4];
                    data[0] = 0x1b;
                    data[1] = 0x42;
                    data[2] = 0x04;
                    data[3] = 0x01;
                    return data;

                case INS_CUT:
                    data = new byte[4];
                    data[0] = 0x1d;
                    data[1] = 0x56;
                    data[2] = 0x42;
                    data[3] = 0x5A;
                    return data;

                case INS_INIT:
                    data = new byte[2];
                    data[0] = 0x1b;
                    data[1] = 0x40;
                    return data;
                case INS_ALIGN_CENTER:
                    data = new byte[3];
                    data[0] = 0x1b;
                    data[1] = 0x61;
                    data[2] = 0x01;
                    return data;
                case INS_ALIGN_LEFT:
                    data = new byte[3];
                    data[0] = 0x1b;
                    data[1] = 0x61;
                    data[2] = 0x00;
                    return data;
                case INS_ALIGN_RIGHT:
                    data = new byte[3];
                    data[0] = 0x1b;
                    data[1] = 0x61;
                    data[2] = 0x02;
                    return data;
                case INS_DOUBLE_WH:
                    data = new byte[3];
                    data[0] = 0x1b;
                    data[1] = 0x21;
                    data[2] = 48;
                    return data;
                case INS_RESET_WH:
                    data = new byte[3];
                    data[0] = 0x1b;
                    data[1] = 0x21;
                    data[2] = 0;
                    return data;
                case INS_BOLD:
                    data = new byte[3];
                    data[0] = 0x1b;
                    data[1] = 0x45;
                    data[2] = 1;
                    return data;
                case INS_BOLD_CANCEL:
                    data = new byte[3];
                    data[0] = 0x1b;
                    data[1] = 0x45;
                    data[2] = 0;
                    return data;
            }
            // Any code outside the INS_ constants ends here.
            throw new IllegalArgumentException("wtf?");
        }
    }

    /**
     * Carries USB permission results from the controller back to the thread blocked in connect.
     */
    private static class PrinterHandler extends Handler {
        private boolean result;
        private CountDownLatch latch;

        void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        boolean getResult() {
            return result;
        }

        @Override
        public void handleMessage(Message msg) {
            // 0: 已获得权限, 1: 未获得权限
            switch (msg.what) {
                // Each result records the answer and counts the latch down once; the latch is then
                // cleared, so later messages only update the result.
                case 0:
                    result = true;
                    if (latch != null) {
                        latch.countDown();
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
