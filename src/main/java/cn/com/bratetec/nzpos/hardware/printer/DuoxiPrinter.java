/*
 * Drives a USB receipt printer through the bound GpPrintService. inject supplies the Context,
 * connect binds the service and waits up to five seconds for a connected broadcast, and doAction
 * then either pulses the cash drawer or builds an ESC command on a worker thread and sends it
 * Base64-encoded to printer 0. ContentPrinter holds the USB port settings and turns receipt or
 * price-tag JSON into commands, and PrinterServiceConnection opens the port once the service
 * arrives. Two receivers share state with the jobs: one records the connect result for connect,
 * the other keeps mPrintStatus current and prints a receipt's QR code. inject must come before
 * connect, and disconnect undoes both the binding and the receivers.
 */
package cn.com.bratetec.nzpos.hardware.printer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import cn.com.bratetec.nzpos.hardware.DisconnectedException;
import cn.com.bratetec.nzpos.hardware.HD;
import cn.com.bratetec.nzpos.hardware.Request;
import cn.com.bratetec.nzpos.hardware.Response;
import cn.com.bratetec.nzpos.hardware.common.ParsePrintInfoUtils;
import cn.com.bratetec.nzpos.hardware.common.QRCodeUtils;
import cn.com.bratetec.nzpos.model.print.PaymentInfo;
import cn.com.bratetec.nzpos.model.print.Product;
import cn.com.bratetec.nzpos.model.print.ProductPriceTag;
import cn.com.bratetec.nzpos.model.print.Purchaser;
import cn.com.bratetec.nzpos.model.print.SalePrintInfo;
import cn.com.bratetec.nzpos.tool.Lists;
import cn.com.bratetec.nzpos.tool.T;

import com.zentatro.baselibrary.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.command.GpUtils;
import com.gprinter.command.LabelCommand;
import com.gprinter.io.PortParameters;
import com.gprinter.service.GpPrintService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Printer driver behind the HD interface: a JSONArray request goes in and a Boolean Response comes
 * back through the listener. mGpService is set and cleared only by PrinterServiceConnection, so
 * any command sent before the service is bound fails inside the callers' catch blocks.
 */
public class DuoxiPrinter implements HD<JSONArray, Boolean> {
    private Context mContext;
    private PrinterServiceConnection mConn;
    private GpService mGpService;
    /**
     * Created by connect and cleared by disconnect; doAction treats null as "not connected" and
     * throws DisconnectedException.
     */
    private ContentPrinter mContentPrinter;
    private LatchBroadcastReceiver mLatchBroadcastReceiver;
    /**
     * Guards registPrintBroadcast and unregistPrintBroadcast, so mBroadcastReceiver is registered
     * at most once and is never unregistered when it was not registered.
     */
    private boolean mHasRegist;
    /**
     * Starts as the normal-status text, so printing is allowed before any status broadcast
     * arrives; mBroadcastReceiver overwrites it after each status query.
     */
    private String mPrintStatus = "打印机正常";
    /**
     * Printing is allowed only while the last reported status text equals the normal one; any
     * other text, such as an offline or paper-out message, blocks both print methods until a
     * status of 0 is reported again.
     */
    private boolean checkPrintStatus() {
        return "打印机正常".equals(mPrintStatus);
    }

    public void setPrintStatus(String printStatus) {
        this.mPrintStatus = printStatus;
    }

    /**
     * 注入Context，用于打印机的固有函数
     * @param args 注入的参数
     */
    @SuppressWarnings("all")
    @Override
    public void inject(Object... args) {
        // An empty or null argument list, or a first argument that is not a Context, is rejected
        // before anything is stored; only the first argument is used.
        if (Lists.empty(args) || !(args[0] instanceof Context))
            throw new IllegalArgumentException(name()+ "必须注入Context");
        // The application context is kept because the service binding and receivers registered on
        // it must outlive any single screen.
        mContext = ((Context) args[0]).getApplicationContext();
    }

    /**
     * 绑定打印服务并同步等待打印机连接结果
     * @return 打印机已连接时返回true
     */
    @Override
    public boolean connect() {
        // ContentPrinter has to exist before the service is bound, because onServiceConnected
        // calls mContentPrinter.connectOrDisConnectToDevice as soon as the binding completes.
        if (mContentPrinter == null) {
            mContentPrinter = new ContentPrinter();
        }
        // Binds only once per connection; a second connect call reuses the existing binding and
        // only waits for the status again.
        if (mConn == null) {
            // 绑定服务
            mConn = new PrinterServiceConnection();
            Intent i = new Intent(mContext, GpPrintService.class);
            mContext.bindService(i, mConn, Context.BIND_AUTO_CREATE);
        }
        //同步等待连接结果，阻塞最多5s
        if (mLatchBroadcastReceiver != null && mLatchBroadcastReceiver.getResult()) {
            registPrintBroadcast();
            return true;
        }
        // A fresh latch is made on each call because a CountDownLatch cannot be reset; the
        // receiver counts it down when the connected status arrives.
        CountDownLatch latch = new CountDownLatch(1);
        // After a timeout the receiver stays registered, and the next connect hands it a new latch
        // instead of registering it again.
        if (mLatchBroadcastReceiver == null) {
            mLatchBroadcastReceiver = new LatchBroadcastReceiver();
            IntentFilter receiverFilter = new IntentFilter();
            receiverFilter.addAction("action.connect.status");
            mContext.registerReceiver(mLatchBroadcastReceiver, receiverFilter);
        }
        mLatchBroadcastReceiver.setLatch(latch);
        try {
            // The return value of await is ignored; after a timeout or an interrupt the outcome is
            // read from the receiver's result flag instead. For example, a connected broadcast
            // arriving after 6 s returns false here, but the next connect takes the fast path.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Status and receipt broadcasts are listened for only once the printer has reported itself
        // connected.
        if (mLatchBroadcastReceiver.getResult()) {
            registPrintBroadcast();
            return true;
        }
        return false;
    }

    /**
     * 和设备断开连接，解绑服务并注销广播
     */
    @Override
    public void disconnect() {
        // unbindService is called only when a binding exists, and mConn is cleared so the next
        // connect binds again.
        if (mConn != null) {
            mContext.unbindService(mConn);
        }
        mConn = null;
        // 连接成功后该广播已自行注销
        if (mLatchBroadcastReceiver != null && !mLatchBroadcastReceiver.getResult()) {
            mContext.unregisterReceiver(mLatchBroadcastReceiver);
        }
        mLatchBroadcastReceiver = null;
        // Clearing mContentPrinter makes later doAction calls throw DisconnectedException until
        // connect runs again.
        mContentPrinter = null;
        unregistPrintBroadcast();
    }

    /**
     * 执行具体动作，打印在子线程中进行
     *
     * @param code     动作码：0打印小票，1打印商品信息，3打开钱箱
     * @param request  请求体，JSONArray格式的打印数据
     * @param listener 监听器，用于回调打印结果
     */
    @Override
    public void doAction(final int code, final Request<JSONArray> request, final ResponseListener<Boolean> listener) {
        // Every action, the cash drawer included, needs a prior successful connect, which creates
        // mContentPrinter.
        if (mContentPrinter == null) {
            throw new DisconnectedException("打印机尚未连接！");
        }
        // Only the two print codes and the cash-drawer code are accepted; any other code fails
        // right away with an AssertionError instead of a Response.
        if (code != PrintCode.ACTION_PRINT_GOODS_INFO && code != PrintCode.ACTION_PRINT_GOODS_CODE && code != PrintCode.ACTION_OPEN_CRASH) {
            throw new AssertionError("当前code不支持！");
        }
        // The cash drawer is opened on the calling thread, and the method returns without starting
        // a print thread.
        if (code == PrintCode.ACTION_OPEN_CRASH) {
            openCashBox();
            return;
        }
        try {
            // Sends a status query whose request code 100 is the value mBroadcastReceiver checks,
            // so the reply updates mPrintStatus; a RemoteException here becomes a failed Response
            // without starting the thread.
            mContentPrinter.getPrinterStatus();
            // Kept in a local so the job still has its printer if disconnect clears the field
            // during the pause.
            final ContentPrinter printer = mContentPrinter;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The 600 ms pause comes before the print method reads mPrintStatus, so a
                        // status reply to the query just sent can arrive first; an interrupt only
                        // cuts the pause short.
                        Thread.sleep(600);
                    } catch (InterruptedException e) {
                    }
                    // ACTION_PRINT_GOODS_INFO runs the receipt builder printResult; the other
                    // accepted print code runs the price-tag builder printGoodsInfo. The listener
                    // is called on this worker thread.
                    if (code == PrintCode.ACTION_PRINT_GOODS_INFO) {
                        listener.response(printer.printResult(request.getBody()));
                    } else {
                        //打印商品信息
                        listener.response(printer.printGoodsInfo(request.getBody()));
                    }
                }
            }).start();
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.response(new Response<>(name(), false, e));
        }
    }


    /**
     * @return 返回打印机的名称
     */
    @Override
    public String name() {
        // Used as the source name on every Response and in the inject error message.
        return "Duoxi_Printer";
    }

    /**
     * Builds ESC command streams for receipts, price tags and the receipt QR code, and manages the
     * USB port settings. qrCode is shared between printResult, which stores it, and printQRCode,
     * which runs later from a broadcast.
     */
    private final class ContentPrinter {
        private PortParameters portParameters;
        private String qrCode;
        /**
         * A fixed run of 32 dashes printed as a section separator between receipt blocks.
         */
        private static final String DIVIDER = "--------------------------------";

        /**
         * The USB device name is looked up once, when the object is made; a printer plugged in
         * later is seen only after disconnect and connect build a new ContentPrinter. The network
         * address and port are stored but are read only by the port check for type 3.
         */
        private ContentPrinter() {
            String usbDeviceName = getUsbDeviceAddress();
            portParameters = new PortParameters();
            // 2: USB
            portParameters.setPortType(2);
            portParameters.setUsbDeviceName(usbDeviceName);
            portParameters.setIpAddr("192.168.123.100");
            portParameters.setPortNumber(9100);
        }

        /**
         * Returns the device name of the first attached USB device whose ids pass
         * checkUsbDevicePidVid, or null when there is no USB service or no match. HashMap order is
         * unspecified, so with two matching devices either one may be picked.
         */
        private String getUsbDeviceAddress() {
            UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                return null;
            }
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            if (deviceList.size() > 0) {
                while (deviceIterator.hasNext()) {
                    UsbDevice usbDevice = deviceIterator.next();
                    if (checkUsbDevicePidVid(usbDevice)) {
                        return usbDevice.getDeviceName();
                    }
                }
            }
            return null;
        }

        /**
         * Accepts a device only when its vendor and product id form one of the listed pairs; both
         * ids have to match the same pair.
         */
        private boolean checkUsbDevicePidVid(UsbDevice usbDevice) {
            int pid = usbDevice.getProductId();
            int vid = usbDevice.getVendorId();
            return (vid == 34918 && pid == 256) || (vid == 1137 && pid == 85)
                    || (vid == 6790 && pid == 30084)
                    || (vid == 26728 && pid == 256)
                    || (vid == 26728 && pid == 512)
                    || (vid == 26728 && pid == 768)
                    || (vid == 26728 && pid == 1024)
                    || (vid == 26728 && pid == 1280)
                    || (vid == 26728 && pid == 1536);
        }

        /**
         * Toggles the port: if it is not marked open it is closed and reopened, otherwise it is
         * closed and marked closed.
         */
        void connectOrDisConnectToDevice(int printerId) {
            // Port not marked open: the port is closed first and then reopened over USB, so a
            // stale open port on the service side does not block the new open.
            if (!portParameters.getPortOpenState()) {
                // Only when the settings pass checkPortParamters; otherwise nothing is done and
                // the open flag stays false.
                if (checkPortParamters(portParameters)) {
                    try {
                        mGpService.closePort(printerId);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // Stays 0 when the port type is not USB or openPort throws, so the lookup
                    // below then uses the first ERROR_CODE constant.
                    int rel = 0;
                    if (portParameters.getPortType() == 2) {
                        try {
                            rel = mGpService.openPort(printerId, portParameters.getPortType(),
                                    portParameters.getUsbDeviceName(), 0);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // The int from openPort is taken as an ordinal of GpCom.ERROR_CODE.
                    GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
                    if (r != GpCom.ERROR_CODE.SUCCESS) {
                        // The open flag is set here only when the service reports the device as
                        // already open.
                        if (r == GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN) {
                            portParameters.setPortOpenState(true);
                        }
                    }
                }
            } else {
                // Port marked open: it is closed and the flag cleared, which is why an offline
                // status report, which calls this method, can move the port between the two
                // states.
                try {
                    mGpService.closePort(printerId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                portParameters.setPortOpenState(false);
            }
        }

        /**
         * Returns true only when the field the port type needs is not empty: the Bluetooth address
         * for type 4, the USB device name for type 2, or a non-empty IP and a non-zero port for
         * type 3; any other type gives false.
         */
        private boolean checkPortParamters(PortParameters p) {
            boolean isCheck = false;
            switch (p.getPortType()) {
                case 4: // 蓝牙
                    if (!p.getBluetoothAddr().equals(""))
                        isCheck = true;
                    break;
                case 2: // USB
                    // Only the empty string is rejected here, so a null device name from
                    // getUsbDeviceAddress still passes.
                    if (!"".equals(p.getUsbDeviceName()))
                        isCheck = true;
                    break;
                case 3: // 网络
                    if (!p.getIpAddr().equals("")
                            && p.getPortNumber() != 0)
                        isCheck = true;
                    break;
            }
            return isCheck;
        }

        public void getPrinterStatus() throws RemoteException {
            // Only sends the query; the result comes back later as an action.device.real.status
            // broadcast handled by mBroadcastReceiver.
            mGpService.queryPrinterStatus(0, 500, 100);
        }

        /**
         * Builds one receipt from the first element of the array, which must be a JSON string
         * holding a SalePrintInfo; any further elements are ignored. The receipt is title, header,
         * products, amounts, payment, an optional balance block and footer, with a divider after
         * each middle block. A true Response means the command was handed to the service, not that
         * paper came out.
         */
        Response<Boolean> printResult(JSONArray request) {
            if (!checkPrintStatus()) {
                return new Response<>(name(), false, new IllegalStateException("请检查打印机状态"));
            }
            // A null or empty array fails before any command is built.
            if (request == null || request.length() < 1) {
                return new Response<>(name(), false, new IllegalArgumentException("没有获取到打印数据!"));
            }
            EscCommand escCommand = null;
            // Any exception, including Gson parse errors and missing receipt parts, becomes a
            // failed Response.
            try {
                escCommand = new EscCommand();
                escCommand.addInitializePrinter();
                LogUtils.eTag("==打印数据==",request.getString(0));
                SalePrintInfo salePrintInfo = new Gson().fromJson(request.getString(0), SalePrintInfo.class);
                PaymentInfo printInfo = salePrintInfo.getPaymentInfo();
                // Stored for printQRCode, which runs later when the service broadcasts the receipt
                // response; a later receipt overwrites it.
                qrCode = printInfo.getQrcode();
                /**
                 * 打印标题
                 */
                printTitle(printInfo.getStoreName(), escCommand);
                /**
                 * 打印头部
                 */
                escCommand.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                // Justification is already back to left after printTitle's centering; plain font A
                // at normal size is restored before the header text.
                escCommand.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                        EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
                escCommand.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
                escCommand.addText(ParsePrintInfoUtils.getInstence().getHeaderInfo(printInfo));
                escCommand.addPrintAndLineFeed();
                printPartLine(escCommand);
                List<Product> products = salePrintInfo.getProducts();
                /**
                 * 打印商品主体
                 */
                for (Product product : products) {
                    escCommand.addText(ParsePrintInfoUtils.getInstence().getProductInfo(product));
                    escCommand.addPrintAndLineFeed();
                }
                printPartLine(escCommand);
                /**
                 * 打印金额信息
                 */
                printCash(printInfo, escCommand);
                printPartLine(escCommand);
                /**
                 * 打印支付信息
                 */
                printPayment(printInfo, escCommand);
                printPartLine(escCommand);
                // The balance block and its divider are printed only when the payment info's flag
                // is set.
                if (printInfo.isBtFlg()) {
                    /**
                     * 打印余额信息
                     */
                    printAccount(printInfo, escCommand);
                    printPartLine(escCommand);
                }
                /**
                 * 打印尾部信息
                 */
                printFooter(printInfo.getStoreName(), printInfo.getTelephone(), salePrintInfo.getPurchaser(), escCommand);
                // Ends the receipt with a status query command, so the printer reports back once
                // the stream is done.
                escCommand.addQueryPrinterStatus();
            } catch (Exception e) {
                e.printStackTrace();
                return new Response<>(name(), false, e);
            }
            // The library command list is flattened to bytes and Base64-encoded, the form
            // sendEscCommand takes; printer id 0 is the only printer used.
            byte[] bytes = GpUtils.ByteTo_byte(escCommand.getCommand());
            String sBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
            try {
                mGpService.sendEscCommand(0, sBase64);
            } catch (Exception e) {
                e.printStackTrace();
                return new Response<>(name(), false, e);
            }
            return new Response<>(name(), true);
        }

        /**
         * Prints the title centered at double width and height, then resets to normal size for the
         * title info line; centering stays on until the caller changes it.
         */
        private void printTitle(String title, EscCommand esc) {
            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2);
            esc.addText(title);
            esc.addPrintAndLineFeed();
            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
            esc.addText(ParsePrintInfoUtils.getInstence().getTitleInfo());
            esc.addPrintAndLineFeed();
        }

        private void printPartLine(EscCommand esc) {
            esc.addText(DIVIDER);
            esc.addPrintAndLineFeed();
        }

        /**
         * Amount totals go out in font B with the first print-mode flag on, unlike the header's
         * font A with all flags off.
         */
        private void printCash(PaymentInfo printInfo, EscCommand esc) {
            String s = ParsePrintInfoUtils.getInstence().cashInfo(printInfo);
            esc.addSelectPrintModes(EscCommand.FONT.FONTB, EscCommand.ENABLE.ON,
                    EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
            esc.addText(s);
            esc.addPrintAndLineFeed();
        }

        /**
         * Payment details use font A with the same first flag on as the amount block.
         */
        private void printPayment(PaymentInfo printInfo, EscCommand esc) {
            String s = ParsePrintInfoUtils.getInstence().paymentDetailInfo(printInfo);
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON,
                    EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
            esc.addText(s);
            esc.addPrintAndLineFeed();
        }

        /**
         * Formatted like the payment block; printResult calls it only when the balance flag is
         * set.
         */
        private void printAccount(PaymentInfo printInfo, EscCommand esc) {
            String s = ParsePrintInfoUtils.getInstence().accountDetailInfo(printInfo);
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON,
                    EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
            esc.addText(s);
            esc.addPrintAndLineFeed();
        }

        /**
         * Three blocks, each setting its own font before its text: store footer in plain font A,
         * reminder text in font B with the first flag on, then the QR code caption in plain font
         * A. The QR image itself is sent later by printQRCode.
         */
        private void printFooter(String storeName, String storeTel, Purchaser purchaser, EscCommand esc) {
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
            esc.addText(ParsePrintInfoUtils.getInstence().getFooterInfo(storeName, storeTel, purchaser));
            esc.addPrintAndLineFeed();
            esc.addSelectPrintModes(EscCommand.FONT.FONTB, EscCommand.ENABLE.ON,
                    EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
            esc.addText(ParsePrintInfoUtils.getInstence().getFriendlyReminderInfo());
            esc.addPrintAndLineFeed();
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
            esc.addText(ParsePrintInfoUtils.getInstence().getQRCodeTitle());
            esc.addPrintAndLineFeed();
        }

        /**
         * Sends a separate command stream holding only the QR image for the last receipt's qrCode,
         * centered and 300 dots wide, followed by three feed lines. If no bitmap can be made, a
         * toast is shown and only the initialize and mode commands are still sent. A
         * RemoteException is only logged, since no listener waits here.
         */
        void printQRCode() {
            EscCommand esc = new EscCommand();
            esc.addInitializePrinter();
            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
            Bitmap bitmap = QRCodeUtils.generateBitmap(qrCode, 300, 300);
            if (bitmap != null) {
                esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
                esc.addRastBitImage(bitmap, 300, 0);
                esc.addPrintAndFeedLines((byte) 3);
            } else {
                T.t("二维码图片库生成异常！");
            }
            byte[] bytes = GpUtils.ByteTo_byte(esc.getCommand());
            String sBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
            try {
                mGpService.sendEscCommand(0, sBase64);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Treats the whole array as a JSON list of ProductPriceTag and prints one label per
         * element. Each label has the product name with its unit in parentheses, the register
         * text, and a CODE128 barcode of applNo with its readable text below. A label list that
         * does not parse makes the whole job fail, and nothing is sent.
         */
        Response<Boolean> printGoodsInfo(JSONArray request) {
            if (!checkPrintStatus()) {
                return new Response<>(name(), false, new IllegalStateException("请检查打印机状态"));
            }
            if (request == null || request.length() < 1) {
                return new Response<>(name(), false, new IllegalArgumentException("没有获取到打印数据"));
            }
            EscCommand esc;
            try {
                esc = new EscCommand();
                esc.addInitializePrinter();
                // Two blank lines are fed once before the first label.
                esc.addPrintAndFeedLines((byte)2);
                LogUtils.eTag("==打印数据==",request.toString());
                List<ProductPriceTag> priceTags = new Gson().fromJson(request.toString(), new TypeToken<List<ProductPriceTag>>() {
                }.getType());
                for (ProductPriceTag priceTag : priceTags) {
                    /** 打印商品名称、注册信息及条形码 */
                    esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                    esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                            EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
                            EscCommand.ENABLE.OFF);
                    esc.addText(priceTag.getProductName() + "(" + priceTag.getProductUnit() + ")");
                    esc.addPrintAndFeedLines((byte)2);
                    esc.addText(priceTag.getProductRegister());
                    esc.addPrintAndFeedLines((byte) 1);
                    String label = priceTag.getApplNo();
                    // 设置条码可识别字符位置
                    esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);
                    // 设置条码高度
                    esc.addSetBarcodeHeight((byte) 100);
                    // 设置条码宽度
                    esc.addSetBarcodeWidth((byte) 2);
                    // genCodeB wraps the number for CODE128 code set B before it is added as a
                    // barcode.
                    esc.addCODE128(esc.genCodeB(label));
                    // Four feed lines after each barcode separate one label from the next.
                    esc.addPrintAndFeedLines((byte) 4);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new Response<>(name(), false, e);
            }
            // Sent as one stream for all labels; a send failure fails the whole job, and the
            // listener gets it through the Response.
            String base64 = Base64.encodeToString(GpUtils.ByteTo_byte(esc.getCommand()), Base64.DEFAULT);
            try {
                mGpService.sendEscCommand(0, base64);
            } catch (Exception e) {
                e.printStackTrace();
                return new Response<>(name(), false, e);
            }
            return new Response<>(name(), true);
        }
    }

    /**
     * Waits for the connect-status broadcast for connect. The result becomes true only on status
     * 5, counts down the current latch and unregisters the receiver itself; any other status sets
     * it back to false and leaves it registered.
     */
    private static class LatchBroadcastReceiver extends BroadcastReceiver {
        private CountDownLatch latch;
        private boolean result;

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public boolean getResult() {
            return result;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.connect.status".equals(action)) {
                // A missing status extra reads as 0, which does not count as connected.
                int type = intent.getIntExtra("connect.status", 0);
                //作用是当有多个打印机时，表示格式为此ID的hex（0x00,0x01等等）。由于此机型只使用一台，故可忽略
                intent.getIntExtra("printer.id", 0);
                // 5: 已连接
                if (type == 5) {
                    result = true;
                    if (latch != null) {
                        latch.countDown();
                    }
                    // Unregisters itself after success, which is why disconnect skips
                    // unregistering a receiver whose result is true.
                    context.unregisterReceiver(this);
                } else {
                    result = false;
                }
            }
        }
    }

    /**
     * Sets mGpService when the service binds and clears it when the service goes away. On binding,
     * a printer 0 not reporting status 3 gets its port opened through connectOrDisConnectToDevice.
     */
    private class PrinterServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mGpService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // mGpService must be set before the status call below and before any print sends a
            // command.
            mGpService = GpService.Stub.asInterface(service);
            try {
                // 3: 已连接
                if (mGpService.getPrinterConnectStatus(0) != 3) {
                    mContentPrinter.connectOrDisConnectToDevice(0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registered by registPrintBroadcast for status and receipt-response broadcasts. Status
     * replies to request code 100 rewrite mPrintStatus, and a receipt response prints the pending
     * QR code.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.device.real.status".equals(action)) {

                int requestCode = intent.getIntExtra("printer.request_code", -1);
                if (requestCode == 100) {
                    // A missing status extra defaults to 16, the 0x10 bit, so it is reported as a
                    // query timeout and printing stays blocked.
                    int status = intent.getIntExtra("action.printer.real.status", 16);
                    String str;

                    // Status 0 restores the normal text and unblocks printing. Any other value
                    // builds one text from its bits; for example 3 sets bits 1 and 2, giving the
                    // offline and paper-out parts together and toggling the port once.
                    if (status == 0) {
                        str = "打印机正常";
                    } else {
                        str = "打印机 ";
                        if ((status & 1) > 0) {
                            str += "脱机";
                            // An offline bit toggles the port through connectOrDisConnectToDevice,
                            // unless disconnect has already cleared mContentPrinter.
                            if (mContentPrinter != null) {
                                mContentPrinter.connectOrDisConnectToDevice(0);
                            }
                        }
                        if ((status & 2) > 0) {
                            str += "缺纸";
                        }
                        if ((status & 4) > 0) {
                            str += "打印机开盖";
                        }
                        if ((status & 8) > 0) {
                            str += "打印机出错";
                        }
                        if ((status & 0x10) > 0) {
                            str += "查询超时";
                        }
                        T.t("打印机： 状态：" + str);
                    }

                    // Written from the receiver callback and read by print jobs on worker threads;
                    // the field is not volatile.
                    setPrintStatus(str);
                }
            } else if ("action.connect.status".equals(action)) {
                int type = intent.getIntExtra("connect.status", 0);
                intent.getIntExtra("printer.id", 0);

                // Status values map to toasts: 2 connecting, 0 not connected, 5 connected, 4
                // connection lost; other values show nothing.
                if (type == 2) {
                    T.t("打印机正在连接中");
                } else if (type == 0) {
                    T.t("打印机未连接");
                } else if (type == 5) {
                    T.t("打印机已连接");
                } else if (type == 4) {
                    T.t("打印机失去连接");
                }

            } else if ("action.device.receipt.response".equals(action)) {
                // Prints the QR code saved by the last printResult; it is skipped after disconnect
                // has cleared mContentPrinter.
                if (mContentPrinter != null) {
                    mContentPrinter.printQRCode();
                }
            }
        }
    };

    /**
     * Called after every successful connect; the flag makes repeat calls do nothing, so the
     * receiver is registered only once.
     */
    private void registPrintBroadcast() {
        if (mHasRegist) {
            return;
        }
        mHasRegist = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.device.real.status");
        filter.addAction("action.device.receipt.response");
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Called from disconnect even when connect never succeeded; the flag keeps unregisterReceiver
     * from being called for a receiver that was never registered, which Android rejects.
     */
    private void unregistPrintBroadcast() {
        if (!mHasRegist) {
            return;
        }
        mHasRegist = false;
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Builds a pulse command on drawer pin F5 and sends it to printer 0 at once, without the
     * status check the print jobs use. Any exception, including an unbound service, becomes a
     * failed Response, which doAction does not pass on to the listener.
     */
    private Response<Boolean> openCashBox() {
        try {
            EscCommand escCommand = new EscCommand();
            escCommand.addInitializePrinter();
            escCommand.addGeneratePlus(LabelCommand.FOOT.F5, (byte) 0xff, (byte) 0xff);
            String str = Base64.encodeToString(GpUtils.ByteTo_byte(escCommand.getCommand()),
                    Base64.DEFAULT);
            mGpService.sendEscCommand(0, str);
            return new Response<Boolean>(name(), true);
        } catch (Exception e) {
            e.printStackTrace();
            return new Response<Boolean>(name(), false, e);
        }
    }
}
