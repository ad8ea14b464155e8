/*
 * Drives a USB receipt printer through the HD interface. inject keeps the application context,
 * sets up the USB controller with a result handler and fills a table of vendor/product ID pairs.
 * connect picks the first matching attached device, waits up to ten seconds for USB permission and
 * registers an attach/detach receiver. doAction then opens the cash drawer or hands the JSON
 * payload to the inner ContentPrinter, which sends command bytes and GBK text to the device.
 * inject must run before connect, and doAction throws until connect has created the printer; the
 * connected flag is written by connect and the receiver and read before each print.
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

public class AiBaoPrinter implements HD<JSONArray, Boolean> {

    private Context mContext;

    //当前打印机对象
    private UsbDevice mDev;
    /**
     * Passed to the USB controller in inject; connect reads its recorded result after asking for
     * USB permission.
     */
    private PrinterHandler mHandler;

    //USB控制类
    private UsbController mUsbController;

    //USB数据
    private int[][] mUsbInfor;
    //是否连接打印机
    private boolean mIsConnected;
    //是否注册广播
    private boolean mHasRegist;

    //打印类对象
    private ContentPrinter mContentPrinter;

    /**
     * Turns controller messages into a yes/no answer: what 0 records true, what 1 records false,
     * and other codes are ignored. Each of the two clears the latch after counting it down, so a
     * later message cannot release a latch that belongs to an older request. The result stays
     * until the next such message or until connect resets it.
     */
    private static class PrinterHandler extends Handler{

        private boolean result;
        private CountDownLatch latch;

        void setLatch(CountDownLatch latch){
            this.latch = latch;
        }

        boolean getResult(){
            return this.result;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    result = true;
                    if(latch != null){
                        latch.countDown();
                        latch = null;
                    }
                    break;
                case 1:
                    result = false;
                    if(latch != null){
                        latch.countDown();
                        latch = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    //接收的广播
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Keeps mIsConnected in step with the chosen printer being plugged in or pulled out.
        // Events for any other device name, or events that arrive before connect has picked a
        // device, are ignored. After a detach, both print methods throw DisconnectedException
        // until an attach event or a new connect sets the flag again.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            String deviceName = device.getDeviceName();
            L.e("--- 接收到广播， action: "+ action + "当前连接的设备是 ：" + deviceName);

            L.e("--- 接收到广播， action: "+ action
                    + "获取权限的设备是 ：" + (mDev != null ? mDev.getDeviceName() : " 无")
            );
            if(mDev == null || !mDev.getDeviceName().equals(deviceName)){
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) { //接入
                L.e("USB device is Attached: " + deviceName);
                mIsConnected = true;
            }else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) { //拔出
                L.e("USB device is Detached: " + deviceName);
                mIsConnected = false;
            }
        }
    };

    //打印类
    private final class ContentPrinter{

        //打印机命令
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

        private String DIVIDER = "-------------------------------";

        /**
         * Prints a sales receipt from the first element of args, parsed as a SalePrintInfo.
         * Missing controller, device or connection throws; a null or empty array returns a failed
         * Response before anything is sent. The order is beep, init, title, header, product lines,
         * totals, optional account detail, footer, then a centred QR code. Any exception while
         * parsing or sending returns a failed Response carrying it and skips the cut, so a partly
         * printed receipt stays uncut.
         */
        Response<Boolean> printResult(JSONArray args){

            //检查USB连接
            if(mUsbController == null || mDev == null || !mIsConnected){
                throw new DisconnectedException(name() + "已经断开连接了！");
            }

            if(args == null || args.length() < 1){
                return new Response<>(name(), false, new IllegalArgumentException("没有获取到打印数据!"));
            }

            //获取打印机对象
            final UsbDevice dev = mDev;

            mUsbController.revByte(dev);
            mUsbController.sendByte(ins(INS_BEEP), dev);
            mUsbController.sendByte(ins(INS_INIT), dev);

            try {
                LogUtils.eTag("==打印数据==",args.getString(0));

                SalePrintInfo salePrintInfo = new Gson().fromJson(args.getString(0), SalePrintInfo.class);
                PaymentInfo paymentInfo = salePrintInfo.getPaymentInfo();


                //1.打印抬头名称
                cmdPrintTitle(paymentInfo.getStoreName(),mUsbController,mDev);
                //2.打印头部销售信息和收款信息
                cmdPrintHeader(paymentInfo,mUsbController,mDev);
                //3.打印商品信息
                for (Product product :salePrintInfo.getProducts()
                     ) {
                    String productInfo = ParsePrintInfoUtils.getInstence().getProductInfo(product);
                    mUsbController.sendMsg(productInfo, "GBK", dev);
                }
                mUsbController.sendMsg(DIVIDER, "GBK", dev);
                //4.打印支付信息
                String paymentMethod = ParsePrintInfoUtils.getInstence().cashInfo(paymentInfo);
                // Bold set here stays on through the payment method, the payment detail and the
                // account detail until it is cancelled just before the footer.
                mUsbController.sendByte(ins(INS_BOLD),dev);
                mUsbController.sendMsg(paymentMethod, "GBK", dev);
                mUsbController.sendMsg(DIVIDER, "GBK", dev);
                //5.支付明细
                String paymentDetail = ParsePrintInfoUtils.getInstence().paymentDetailInfo(paymentInfo);
                mUsbController.sendMsg(paymentDetail, "GBK", dev);
                //6.账户明细
                if(paymentInfo.isBtFlg()){
                    mUsbController.sendMsg(DIVIDER, "GBK", dev);
                    String accountDetail = ParsePrintInfoUtils.getInstence().accountDetailInfo(paymentInfo);
                    mUsbController.sendMsg(accountDetail, "GBK", dev);
                }
                //7.页脚信息
                mUsbController.sendByte(ins(INS_BOLD_CANCEL),dev);
                mUsbController.sendMsg(DIVIDER, "GBK", dev);
                printFooter(paymentInfo.getStoreName(),paymentInfo.getTelephone(),salePrintInfo.getPurchaser(),mUsbController,mDev);
                //8.打印二维码
                mUsbController.sendByte(ins(INS_ALIGN_CENTER), dev);
                printImage(paymentInfo.getQrcode(),mUsbController,mDev);
            } catch (Exception e) {
                e.printStackTrace();
                return new Response<>(name(), false, e);
            }

            // Cut and re-init run only on the success path; both early returns skip them.
            mUsbController.sendByte(ins(INS_CUT), dev);
            mUsbController.sendByte(ins(INS_INIT), dev);

            return new Response<>(name(), true);

        }

        /**
         * Prints price tags. The whole args array is turned back into JSON text and parsed as a
         * list of ProductPriceTag, so each element must be an object with those fields. Each tag
         * gets the name with its unit, the registration text, a Code 128 barcode of ApplNo, the
         * same number centred beneath it and four line feeds. An empty array fails before any
         * bytes are sent; any exception returns a failed Response with no cut.
         */
        Response<Boolean> printGoodsInfo(JSONArray args){

            //检查USB连接
            if(mUsbController == null || mDev == null || !mIsConnected){
                throw new DisconnectedException(name() + "已经断开连接了！");
            }

            if(args == null || args.length() < 1){
                return new Response<>(name(), false, new IllegalArgumentException("没有获取到打印数据!"));
            }

            //获取打印机对象
            final UsbDevice dev = mDev;

            //清除打印缓存
            mUsbController.revByte(dev);
            //发送提示声音
            mUsbController.sendByte(ins(INS_BEEP), dev);
            //设置打印机状态字
            mUsbController.sendByte(ins(INS_INIT), dev);
            try {
                // Two blank lines are fed before the first tag.
                mUsbController.sendMsg("\n\n", "GBK", dev);
                LogUtils.eTag("==打印数据==",args.toString());
                List<ProductPriceTag> productPriceTags = new Gson().fromJson(args.toString(),
                        new TypeToken<List<ProductPriceTag>>(){}.getType());
                for (ProductPriceTag item: productPriceTags
                     ) {
                    //居左打印
                    mUsbController.sendByte(ins(INS_ALIGN_LEFT), dev);
                    // For example, name "Tea" and unit "box" give "Tea(box)"; a null field is
                    // printed as the text "null" by string concatenation.
                    String prdName = item.getProductName() + "(" + item.getProductUnit() + ")";
                    mUsbController.sendMsg(prdName,"GBK",dev);
                        newline(mUsbController,dev,1);
                    mUsbController.sendMsg(item.getProductRegister(), "GBK", dev);

                    String code = item.getApplNo();
                    // The barcode image goes out while left alignment from the start of the loop
                    // is still set; only the digits below it are centred.
                    printCode128(code,mUsbController,mDev);
                    mUsbController.sendByte(ins(INS_ALIGN_CENTER),dev);
                    mUsbController.sendMsg(code,"GBK",dev);
                    newline(mUsbController,dev,4);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return new Response<>(name(), false, e);
            }

            mUsbController.sendByte(ins(INS_CUT), dev);
            mUsbController.sendByte(ins(INS_INIT), dev);
            return new Response<>(name(), true);
        }

        /**
         * Double width and height apply only to the store name and are reset before the title
         * line. Alignment is left centred on return, so cmdPrintHeader sets left alignment itself.
         */
        private void cmdPrintTitle(String storeName,UsbController usbController,UsbDevice dev){
            //居中
            usbController.sendByte(ins(INS_ALIGN_CENTER),dev);
            usbController.sendByte(ins(INS_DOUBLE_WH),dev);
            //打印抬头门店名称
            usbController.sendMsg(storeName, "GBK", dev);
            //还原字体大小
            usbController.sendByte(ins(INS_RESET_WH),dev);
            //打印抬头信息
            usbController.sendMsg(ParsePrintInfoUtils.getInstence().getTitleInfo(), "GBK", dev);
        }
        private void cmdPrintHeader(PaymentInfo paymentInfo,UsbController usbController,UsbDevice dev){
            //居左
            usbController.sendByte(ins(INS_ALIGN_LEFT),dev);
            //打印头部信息
            usbController.sendMsg(ParsePrintInfoUtils.getInstence().getHeaderInfo(paymentInfo), "GBK", dev);
            usbController.sendMsg(DIVIDER, "GBK", dev);
        }

        /**
         * Sends the footer text, the reminder in bold, and the QR caption with bold turned off, so
         * the caption matches the normal weight of the rest of the receipt. Parsing errors surface
         * as JSONException to printResult, which turns them into a failed Response.
         */
        private void printFooter(String storeName,String telephone,Purchaser purchaser,UsbController usbController,UsbDevice dev)
                throws JSONException {
            //打印页脚信息
            mUsbController.sendMsg(ParsePrintInfoUtils.getInstence().getFooterInfo(storeName,telephone,purchaser), "GBK", dev);
            //温馨提示
            String friendlyReminder =  ParsePrintInfoUtils.getInstence().getFriendlyReminderInfo();
            mUsbController.sendByte(ins(INS_BOLD),dev);
            mUsbController.sendMsg(friendlyReminder, "GBK", dev);
            String qrCodeTitle =  ParsePrintInfoUtils.getInstence().getQRCodeTitle();
            mUsbController.sendByte(ins(INS_BOLD_CANCEL),dev);
            usbController.sendMsg(qrCodeTitle, "GBK", dev);
        }

        /**
         * Renders content as a 300x300 QR bitmap, centres it on a 400x300 PrintPic canvas and
         * sends it as one raster block. If PrintPic yields no data, nothing is sent and no line
         * feeds follow. The four trailing line feeds are sent only after both transfers succeed.
         */
        private void printImage(String content, UsbController usbController,UsbDevice dev) {
            Bitmap qrcode = QRCodeUtils.generateBitmap(content, 300, 300);
            PrintPic printPic = new PrintPic();
            printPic.initCanvas(400, 300);
            printPic.drawImageCenterVertival(qrcode);

            byte[] sendData = printPic.printDraw();
            if (sendData == null) {
                return;
            }
            // Width in bytes is the pixel width divided by 8, then split into low and high bytes,
            // and the same split is done for the length. If getWidth returns 400 and getLength
            // 300, the bytes are 50, 0, 44 and 1, since 300 % 256 = 44 and 300 / 256 = 1.
            byte[] header = new byte[]{29, 118, 48, 0,
                    (byte) (printPic.getWidth() / 8 % 256),
                    (byte) (printPic.getWidth() / 8 / 256),
                    (byte) (printPic.getLength() % 256),
                    (byte) (printPic.getLength() / 256)};

            // A negative return from sendByte is treated as a failed transfer; the image data is
            // then not sent.
            if (usbController.sendByte(header, dev) < 0) {
                L.e("Thread:btn_print_image esc pos header bulkTranser failed ...");
                return;
            }

            if (usbController.sendByte(sendData, dev) < 0) {
                L.e("Thread:btn_print_image sendData bulkTranser failed ...");
                return;
            }
            // 换行
            newline(usbController, dev, 4);
        }

        /**
         * Draws a 400x100 Code 128 bitmap at x = -18 on a 400x104 canvas, which shifts the bars 18
         * pixels left and leaves four blank rows below. The header and data are built and sent as
         * in printImage, but no line feeds are added and a failed transfer is only logged.
         */
        private void printCode128(String content, UsbController usbController,UsbDevice dev){
            //Code 128 不压缩自身就是一个比较窄的条码
            Bitmap code =  genCode128(content,400,100);
            PrintPic printPic = new PrintPic();
            printPic.initCanvas(400, 104);
            printPic.drawImageByCanvas(-18,0,code);
            byte[] sendData = printPic.printDraw();
            if (sendData == null) {
                return;
            }
            byte[] header = new byte[]{29, 118, 48, 0,
                    (byte) (printPic.getWidth() / 8 % 256),
                    (byte) (printPic.getWidth() / 8 / 256),
                    (byte) (printPic.getLength() % 256),
                    (byte) (printPic.getLength() / 256)};

            if (usbController.sendByte(header, dev) < 0) {
                L.e("Thread:btn_print_image esc pos header bulkTranser failed ...");
                return;
            }

            if (usbController.sendByte(sendData, dev) < 0) {
                L.e("Thread:btn_print_image sendData bulkTranser failed ...");
            }

        }

        /**
         * Encodes barNumber with ZXing's Code128Writer into a width x height BitMatrix and copies
         * it row by row into a pixel array. Set modules become black and the rest opaque white.
         * For width 400, the pixel at x = 3, y = 2 goes to index 2 * 400 + 3 = 803. A
         * WriterException is printed and the method returns null.
         */
        private Bitmap genCode128(String barNumber, int width, int height) {
            Code128Writer writer = new Code128Writer();

            Hashtable hints = new Hashtable();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

            BitMatrix matrix = null;
            try {
                // 图片生成
                matrix = writer.encode(barNumber, BarcodeFormat.CODE_128, width, height, hints);

                int[] pixels = new int[width * height];

                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (matrix.get(x, y)) {
                            pixels[y * width + x] = 0x000000;
                        } else {
                            pixels[y * width + x] = 0xFFFFFFFF;
                        }
                    }
                }
                return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * 换行
         * @param len 打印的行数
         */
        private void newline(UsbController usbController, UsbDevice dev, int len){
            // Builds len line-feed bytes and sends them in one transfer; len 4 gives four 0x0A
            // bytes. len 0 sends an empty array, and a negative len throws
            // NegativeArraySizeException.
            byte[] data = new byte[len];
            for (int i = 0; i<len; i++){
                data[i] = 0x0A;
            }

            usbController.sendByte(data, dev);
        }

        /**
         * 获取打印机命令
         * @param what 命名key
         * @return byte[]
         */
        private byte[] ins(int what){
            // Each call returns a new array, so callers cannot alter the stored commands. A key
            // not listed here throws IllegalArgumentException.
            switch (what){
                case INS_BEEP:
                    return new byte[]{0x1B, 0x42, 0x04, 0x01};
                case INS_CUT:
                    return new byte[]{0x1D, 0x56, 0x42, 0x5A};
                case INS_INIT:
                    return new byte[]{0x1B, 0x40};
                case INS_ALIGN_LEFT:
                    return new byte[]{0x1b,0x61,0x00};
                case INS_ALIGN_CENTER:
                    return new byte[]{0x1b,0x61,0x01};
                case INS_ALIGN_RIGHT:
                    return new byte[]{0x1b,0x61,0x02};
                case INS_DOUBLE_WH:
                    return new byte[]{0x1b,0x21,0x30};
                case INS_RESET_WH:
                    return new byte[]{0x1b,0x21,0x00};
                case INS_BOLD:
                    return new byte[]{0x1b,0x45,0x01};
                case INS_BOLD_CANCEL:
                    return new byte[]{0x1b,0x45,0x00};
            }
            throw new IllegalArgumentException("wtf?");
        }
    }

    @Override
    public void inject(Object... objs) {
        // The first argument must be a Context; anything else, or no arguments, throws.
        if (Lists.empty(objs)) {
            throw new IllegalArgumentException(name() + "必须注入Context");
        }

        if (!(objs[0] instanceof Context)) {
            throw new IllegalArgumentException(name() + "必须注入Context");
        }

        // Using the application context ties the later receiver registration to the application
        // rather than to whatever component called inject.
        mContext = ((Context) objs[0]).getApplicationContext();

        //创建打印机是否操作成功消息处理
        mHandler = new PrinterHandler();

        // 实例化USB打印工具
        mUsbController = UsbController.getController();
        mUsbController.init(mContext, mHandler);

        // connect tries these rows in order, matching each device by column 0 as vendor ID and
        // column 1 as product ID.
        mUsbInfor = new int[3][3];
        //vid,pid 注意int与byte之间的转换
        mUsbInfor[0][0] = 0x28e9;
        mUsbInfor[0][1] = 0x028f;
        mUsbInfor[1][0] = 0x0416;
        mUsbInfor[1][1] = 0x7540;
        mUsbInfor[2][0] = 0x0483;
        mUsbInfor[2][1] = 0x5743;
    }


    @Override
    public boolean connect() {
        //关闭上次连接
        mUsbController.close();
        mIsConnected = false;

        if(mUsbInfor == null){
            return false;
        }
        UsbDevice dev = null;
        // The first row whose device is found wins, and later rows are not checked.
        for (int i = 0; i< mUsbInfor.length; i++){
            dev = mUsbController.getDev(mUsbInfor[i][0], mUsbInfor[i][1]);
            if(dev != null){
                break;
            }
        }

        if(dev == null){
            return false;
        }

        int interfaceCounts = dev.getInterfaceCount();
        // A device with no interfaces is rejected before any printer object or device reference is
        // stored.
        if(interfaceCounts == 0){
            return false;
        }

        if(mContentPrinter == null){
            mContentPrinter = new ContentPrinter();
        }

        // mDev is set before permission is settled, so after a denied request it still names the
        // device, while mIsConnected stays false and printing still throws.
        mDev = dev;

        //usb访问授权
        boolean grant = true;
        if(!mUsbController.isHasPermission(dev)) {
            grant = false;

            L.e("请求usb权限");
            // Clearing the result first stops a true left over from an earlier request from
            // counting as a grant.
            mHandler.result = false;
            mUsbController.getPermission(dev);

            CountDownLatch latch = new CountDownLatch(1);
            mHandler.setLatch(latch);
            try {
                // Blocks the calling thread for up to 10 seconds. The handler was created on the
                // thread that called inject, so connect must run on another thread. Otherwise the
                // permission answer can only be handled after this wait has timed out.
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // After a timeout or interrupt, this is false unless an answer to this request has
            // arrived.
            grant = mHandler.getResult();
        }

        // registPrintBroadcast checks mHasRegist, so reconnecting does not register the receiver a
        // second time.
        if(grant){
            //注册打印机usb广播
            registPrintBroadcast();


            mIsConnected = true;
            return true;
        }

        return false;
    }

    @Override
    public void disconnect() {
        // Clearing mContentPrinter makes doAction throw DisconnectedException until the next
        // successful connect creates a new one.
        if(mUsbController != null){
            mUsbController.close();
        }

        mDev = null;
        mContentPrinter = null;

        unregistPrintBroadcast();
    }

    @Override
    public void doAction(int action, Request<JSONArray> request, ResponseListener<Boolean> listener) {
        if (mContentPrinter == null) {
            throw new DisconnectedException("打印机尚未连接！");
        }

        // Only the three codes below are handled; any other code throws AssertionError before the
        // listener is called.
        if (action != PrintCode.ACTION_PRINT_GOODS_INFO
                && action != PrintCode.ACTION_PRINT_GOODS_CODE
                && action != PrintCode.ACTION_OPEN_CRASH) {
            throw new AssertionError("当前code不支持！");
        }

        // 3: 打开钱箱
        if (action == PrintCode.ACTION_OPEN_CRASH) {
            // Opening the cash drawer never calls the listener.
            openCashBox();
            return;
        }

        // 0: 打印销售小票
        if (action == PrintCode.ACTION_PRINT_GOODS_INFO) {
            // The Response is delivered on the calling thread. A DisconnectedException from the
            // print methods reaches the caller of doAction, not the listener.
            listener.response(mContentPrinter.printResult(request.getBody()));
            return;
        }

        // 1: 打印商品价签
        if (action == PrintCode.ACTION_PRINT_GOODS_CODE) {
            listener.response(mContentPrinter.printGoodsInfo(request.getBody()));
        }
    }

    private void openCashBox() {
        // Unlike the print methods, this checks only the controller and device, not mIsConnected.
        if (mUsbController == null || mDev == null) {
            throw new DisconnectedException(name() + "已经断开连接了！");
        }

        mUsbController.openCashBox(mDev);
    }

    private void registPrintBroadcast(){
        // The flag guard avoids registering twice. On the unregister side, it avoids the
        // IllegalArgumentException Android throws for a receiver that is not registered.
        if(mHasRegist){
            return;
        }
        mHasRegist = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);//接入
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);//拔出
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    private void unregistPrintBroadcast(){
        if(!mHasRegist){
            return;
        }
        mHasRegist = false;
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public String name() {
        // Used as the source name in every Response and as the prefix of most exception messages
        // here.
        return "BoYa_Printer";
    }
}
