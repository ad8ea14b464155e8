/*
 * Drives a receipt printer over an Android serial port through the HD interface: inject stores a
 * Context, connect opens the port and creates the inner ContentPrinter, doAction dispatches a
 * request, and disconnect closes the port and stops the job pool. Receipt and price-tag requests
 * run as a ThreadPool task that hands the listener a Response, while the cash-drawer request is
 * written at once on the caller's thread. Both print paths parse JSON with Gson, build an ESC/POS
 * command with EscCommand, convert it to bytes and write them through sendDataImmediately. connect
 * must succeed before doAction, which throws DisconnectedException otherwise.
 */
package cn.com.bratetec.nzpos.hardware.printer;

import android.content.Context;
import android.graphics.Bitmap;

import android_serialport_api.SerialPort;

import cn.com.bratetec.nzpos.hardware.DisconnectedException;
import cn.com.bratetec.nzpos.hardware.HD;
import cn.com.bratetec.nzpos.hardware.Request;
import cn.com.bratetec.nzpos.hardware.Response;
import cn.com.bratetec.nzpos.hardware.common.ParsePrintInfoUtils;
import cn.com.bratetec.nzpos.hardware.common.PrinterConstants;
import cn.com.bratetec.nzpos.hardware.common.QRCodeUtils;
import cn.com.bratetec.nzpos.model.print.PaymentInfo;
import cn.com.bratetec.nzpos.model.print.Product;
import cn.com.bratetec.nzpos.model.print.ProductPriceTag;
import cn.com.bratetec.nzpos.model.print.Purchaser;
import cn.com.bratetec.nzpos.model.print.SalePrintInfo;
import cn.com.bratetec.nzpos.tool.L;
import cn.com.bratetec.nzpos.tool.Lists;
import cn.com.bratetec.nzpos.tool.T;

import com.zentatro.baselibrary.utils.LogUtils;
import com.zentatro.baselibrary.utils.ThreadPool;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpUtils;
import com.gprinter.command.LabelCommand;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSONArray is the request body type and Boolean the listener's result type; the port, stream and
 * ContentPrinter are set by connect and cleared together by disconnect.
 */
public class DuoXiSerialPrinter implements HD<JSONArray, Boolean> {
    /**
     * Non-null only between a connect that opened the port and disconnect; doAction and
     * sendDataImmediately treat null as not connected.
     */
    private SerialPort mSerialPort;

    private OutputStream mOutputStream;

    /**
     * Created by connect and nulled by disconnect, so doAction throws until connect runs again.
     */
    private ContentPrinter mContentPrinter;

    private Context mContext;

    private String mPrintStatus = "打印机正常";

    private boolean mHasRegist;

    private ThreadPool mThreadPool;

    @Override
    public void inject(Object... objects) {
        // When Lists.empty reports the array empty or the first element is not a Context, this
        // throws; any extra arguments are ignored.
        if (Lists.empty(objects) || !(objects[0] instanceof Context)) {
            throw new IllegalArgumentException(name() + "必须注入Context");
        }

        mContext = (Context) objects[0];
        // Keeping the application Context rather than the passed one stops this long-lived printer
        // from holding on to an Activity.
        mContext = mContext.getApplicationContext();
    }

    @Override
    public boolean connect() {
        try {
            // A port that can't be opened surfaces as one of the three caught exceptions, and
            // connect then returns false.
            mSerialPort = new SerialPort(new File(PrinterConstants.PRINT_DUOXI_FILE_PATH), PrinterConstants.PRINT_DUOXI_BAUDRATE, 0);
            mOutputStream = mSerialPort.getOutputStream();
            // If the port gives no output stream, connect returns false; mSerialPort stays
            // assigned, but doAction still throws because mOutputStream is null.
            if (mOutputStream != null) {
                // An existing ContentPrinter is reused when connect is called again without
                // disconnect in between.
                if (mContentPrinter == null) {
                    mContentPrinter = new ContentPrinter();
                }

                return true;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void disconnect() {
        // Returns early when no port is open, so a second disconnect does nothing.
        if (mSerialPort == null) {
            return;
        }
        // The fields are cleared after close so later doAction calls throw DisconnectedException
        // instead of writing to a closed port.
        mSerialPort.close();
        mSerialPort = null;
        mOutputStream = null;
        mContentPrinter = null;

        // A job already queued keeps its own ContentPrinter, but its write reaches
        // sendDataImmediately, which throws DisconnectedException once mSerialPort is null.
        if (mThreadPool != null) {
            mThreadPool.stopThreadPool();
        }
    }

    @Override
    public void doAction(final int code, final Request<JSONArray> request, final HD.ResponseListener<Boolean> listener) {
        // The connection checks come before the code check, so an unsupported code on a
        // disconnected printer reports the disconnection.
        if (mSerialPort == null || mOutputStream == null) {
            throw new DisconnectedException(name() + "已经断开连接了！");
        }
        if (mContentPrinter == null) {
            throw new DisconnectedException("打印机尚未连接！");
        }

        // 0: receipt, 1: price tags, 3: open cash drawer
        if (code != PrintCode.ACTION_PRINT_GOODS_INFO && code != PrintCode.ACTION_PRINT_GOODS_CODE && code != PrintCode.ACTION_OPEN_CRASH) {
            throw new AssertionError("当前code不支持！");
        }

        // The drawer command is written synchronously and its Response is dropped, so the listener
        // is not called for this code.
        if (code == PrintCode.ACTION_OPEN_CRASH) {
            openCashBox();
            return;
        }

        // The pool is kept in a field so that disconnect() can stop it. The printer is kept in a
        // local so the job still has it if disconnect() clears the field during the wait.
        final ContentPrinter printer = mContentPrinter;
        // The pool reference is replaced on every print request.
        mThreadPool = ThreadPool.getInstantiation();
        mThreadPool.addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each print job waits 600 ms first. An interrupt only ends the wait early,
                    // and the job still runs.
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                }

                // ACTION_PRINT_GOODS_INFO is routed to the receipt builder printResult; the only
                // other code that reaches here, ACTION_PRINT_GOODS_CODE, goes to the price-tag
                // builder printGoodsInfo.
                if (code == PrintCode.ACTION_PRINT_GOODS_INFO) {
                    listener.response(printer.printResult(request.getBody()));
                } else {
                    listener.response(printer.printGoodsInfo(request.getBody()));
                }
            }
        });
    }

    private boolean checkPrintStatus() {
        return true;
    }

    /**
     * Builds a short command of initialize, the addGeneratePlus command with LabelCommand.FOOT.F5
     * and two argument bytes, then a status query; any exception becomes a failed Response.
     */
    private Response<Boolean> openCashBox() {
        try {
            EscCommand command = new EscCommand();
            command.addInitializePrinter();
            command.addGeneratePlus(LabelCommand.FOOT.F5, (byte) 0xff, (byte) 0xff);
            command.addQueryPrinterStatus();
            // GpUtils.ByteTo_byte converts the bytes collected by the command into the array that
            // is written to the port.
            byte[] bytes = GpUtils.ByteTo_byte(command.getCommand());

            sendDataImmediately(bytes);
            return new Response<>(name(), true);
        } catch (Exception e) {
            e.printStackTrace();
            return new Response<>(name(), false, e);
        }
    }

    /**
     * Writes and flushes on the calling thread. Its callers are the drawer path and the two print
     * builders, and each of them wraps the call in a catch that returns a failed Response.
     */
    private void sendDataImmediately(final byte[] data) throws IOException {
        if (mSerialPort == null) {
            throw new DisconnectedException(name() + "已经断开连接了！");
        }
        try {
            // GB2312 is used only to decode the bytes for the log. The written bytes are
            // unchanged. A write IOException is logged and rethrown, so callers return a failed
            // Response.
            L.e("=====data -> " + new String(data, "GB2312"));
            mOutputStream.write(data);
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            L.e("====SerialPort=写数据错误");
            throw e;
        }
    }

    @Override
    public String name() {
        return "DuoXiSerial_" + "Printer";
    }

    /**
     * An inner class, so its builders can call name(), checkPrintStatus() and sendDataImmediately
     * on the outer printer; each builder reports failure through the returned Response.
     */
    private class ContentPrinter {
        /**
         * One row of dashes that printPartLine prints between receipt sections.
         */
        private String DIVIDER = "--------------------------------";

        /**
         * Only element 0 of data is read, as a JSON string of a SalePrintInfo. Sections go in a
         * fixed order (title, header, products, cash, payment, the optional account, footer, QR
         * code), with dividers after the header, products, cash, payment and account sections, and
         * a status query after the QR code.
         */
        Response<Boolean> printResult(JSONArray data) {
            if (!checkPrintStatus()) {
                return new Response<>(name(), false, new IllegalStateException("请检查打印机状态"));
            }
            if (data == null || data.length() < 1) {
                return new Response<>(name(), false, new IllegalArgumentException("没有获取到打印数据!"));
            }

            try {
                EscCommand command = new EscCommand();
                command.addInitializePrinter();

                LogUtils.eTag("==打印数据==", data.getString(0));
                Gson gson = new Gson();
                // Any exception, for example from Gson or from a null payment info, becomes a
                // failed Response.
                SalePrintInfo printInfo = gson.fromJson(data.getString(0), SalePrintInfo.class);

                PaymentInfo paymentInfo = printInfo.getPaymentInfo();

                /**
                 * 打印标题
                 */ {
                    printTitle(paymentInfo.getStoreName(), command);
                }
                /**
                 * 打印标头信息
                 */ {
                    command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                    command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
                    command.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
                    // The header switches to left-aligned, plain FONTA at normal size, undoing the
                    // title's centred mode; the product lines and the first divider inherit this
                    // mode.
                    command.addText(ParsePrintInfoUtils.getInstence().getHeaderInfo(paymentInfo));
                    command.addPrintAndLineFeed();
                }
                printPartLine(command);
                /**
                 * 打印产品数据
                 */ {
                    // Each product becomes its own text line in the header's mode, since no mode
                    // command is issued in between.
                    for (Product product : printInfo.getProducts()) {
                        command.addText(ParsePrintInfoUtils.getInstence().getProductInfo(product));
                        command.addPrintAndLineFeed();
                    }
                }
                printPartLine(command);
                /**
                 * 打印cash数据
                 */ {
                    printCash(paymentInfo, command);
                }
                printPartLine(command);
                /**
                 * 打印payment
                 */ {
                    printPayment(paymentInfo, command);
                }
                printPartLine(command);
                /**
                 * 打印account
                 */ {
                    // The account section and its divider print only when isBtFlg is true;
                    // otherwise the payment divider is followed directly by the footer.
                    if (paymentInfo.isBtFlg()) {
                        printAccount(paymentInfo, command);
                        printPartLine(command);
                    }
                }
                /**
                 * 打印footer
                 */ {
                    printFooter(paymentInfo.getStoreName(), paymentInfo.getTelephone(), printInfo.getPurchaser(), command);
                }
                /**
                 * 打印二维码
                 */ {
                    printQRCode(command, paymentInfo.getQrcode());
                }
                command.addQueryPrinterStatus();
                byte[] bytes = GpUtils.ByteTo_byte(command.getCommand());
                // The receipt is sent in one write only after every section is built, so an
                // exception in any section prints nothing.
                sendDataImmediately(bytes);

                return new Response<>(name(), true);

            } catch (Exception e) {
                e.printStackTrace();
                return new Response<>(name(), false, e);
            }
        }

        /**
         * The store name prints centred at double width and height with the third and fourth
         * enable flags on; the title line after it returns to normal size but keeps centring and
         * those flags.
         */
        private void printTitle(String storeName, EscCommand command) {
            command.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
            command.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2);
            command.addText(storeName);
            command.addPrintAndLineFeed();

            command.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
            command.addText(ParsePrintInfoUtils.getInstence().getTitleInfo());
            command.addPrintAndLineFeed();
        }

        /**
         * The divider prints in whatever mode and alignment the previous section left.
         */
        private void printPartLine(EscCommand command) {
            command.addText(DIVIDER);
            command.addPrintAndLineFeed();
        }

        /**
         * Unlike the payment and account sections, the cash section uses FONTB, with the first
         * enable flag on.
         */
        private void printCash(PaymentInfo paymentInfo, EscCommand command) {
            String message = ParsePrintInfoUtils.getInstence().cashInfo(paymentInfo);
            command.addSelectPrintModes(EscCommand.FONT.FONTB, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            command.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
            command.addText(message);
            command.addPrintAndLineFeed();
        }

        private void printPayment(PaymentInfo paymentInfo, EscCommand command) {
            String message = ParsePrintInfoUtils.getInstence().paymentDetailInfo(paymentInfo);
            command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            command.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
            command.addText(message);
            command.addPrintAndLineFeed();
        }

        private void printAccount(PaymentInfo paymentInfo, EscCommand command) {
            String message = ParsePrintInfoUtils.getInstence().accountDetailInfo(paymentInfo);
            command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            command.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
            command.addText(message);
            command.addPrintAndLineFeed();
        }

        /**
         * Three blocks in their own modes: the store, phone and purchaser footer in plain FONTA,
         * the reminder in FONTB with the first flag on, then the QR caption in plain FONTA again;
         * the size stays normal throughout.
         */
        private void printFooter(String storeName, String storeTel, Purchaser purchaser, EscCommand command) {
            command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            command.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
            command.addText(ParsePrintInfoUtils.getInstence().getFooterInfo(storeName, storeTel, purchaser));
            command.addPrintAndLineFeed();

            command.addSelectPrintModes(EscCommand.FONT.FONTB, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            command.addText(ParsePrintInfoUtils.getInstence().getFriendlyReminderInfo());
            command.addPrintAndLineFeed();

            command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            command.addText(ParsePrintInfoUtils.getInstence().getQRCodeTitle());
            command.addPrintAndLineFeed();

        }

        private void printQRCode(EscCommand command, String content) {
            // Initializing here clears the modes left by the footer, so centring and the print
            // modes are set again before the image.
            command.addInitializePrinter();
            command.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);

            Bitmap bitMap = QRCodeUtils.generateBitmap(content, 200, 200);
            // When no bitmap comes back, T.t is called with an error message, and the receipt is
            // still sent without the QR image.
            if (bitMap != null) {
                command.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
                command.addRastBitImage(bitMap, 200, 0);
                command.addPrintAndFeedLines((byte) 3);
            } else {
                T.t("二维码图片库生成异常！");
            }
        }

        /**
         * Reads the whole array as a list of ProductPriceTag, unlike printResult, which reads only
         * element 0. For example, two tags give two blocks after the opening feed, each made of
         * the name and unit, the register line and a CODE128 barcode. No status query is appended.
         */
        Response<Boolean> printGoodsInfo(JSONArray data) {
            if (!checkPrintStatus()) {
                return new Response<>(name(), false, new IllegalStateException("请检查打印机状态"));
            }
            if (data == null || data.length() < 1) {
                return new Response<>(name(), false, new IllegalArgumentException("没有获取到打印数据"));
            }
            try {
                EscCommand command = new EscCommand();
                command.addInitializePrinter();
                // Two feed lines come before the first tag.
                command.addPrintAndFeedLines((byte) 2);

                LogUtils.eTag("==打印数据==", data.toString());
                Gson gson = new Gson();
                // Elements that don't match ProductPriceTag make Gson throw, and the catch returns
                // a failed Response.
                List<ProductPriceTag> productPriceTags = gson.fromJson(data.toString(), new TypeToken<List<ProductPriceTag>>() {
                }.getType());

                for (ProductPriceTag productPriceTag : productPriceTags) {


                    command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                    command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
                    // A null name or unit is concatenated as the text null.
                    command.addText(productPriceTag.getProductName() + "(" + productPriceTag.getProductUnit() + ")");
                    command.addPrintAndFeedLines((byte) 2);

                    command.addText(productPriceTag.getProductRegister());
                    command.addPrintAndFeedLines((byte) 1);


                    // genCodeB prepares the text for CODE128 code set B before the barcode command
                    // is added.
                    String content = productPriceTag.getApplNo();
                    //Select the position of human readable characters
                    command.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);
                    //Set barcode height
                    command.addSetBarcodeHeight((byte) 100);
                    //Set barcode width
                    command.addSetBarcodeWidth((byte) 2);
                    //Print barcode
                    command.addCODE128(command.genCodeB(content));
                    // Four feed lines separate one tag's barcode from the next tag's name.
                    command.addPrintAndFeedLines((byte) 4);

                }
                // All tags go out in one write after the loop, so a failure while building any tag
                // sends nothing.
                byte[] bytes = GpUtils.ByteTo_byte(command.getCommand());
                sendDataImmediately(bytes);

                return new Response<>(name(), true);
            } catch (Exception e) {
                e.printStackTrace();
                return new Response<>(name(), false, e);
            }


        }
    }
}
