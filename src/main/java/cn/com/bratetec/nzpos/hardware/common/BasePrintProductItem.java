/*
 * Declares the sections a receipt printer implementation must print: header, products, payment,
 * settlement, footer, reminder, barcode and trace QR code. It also declares opening the cash
 * drawer. Data arrives either as a PaymentInfo or as JSON, and the interface fixes no call order.
 */
package cn.com.bratetec.nzpos.hardware.common;

import cn.com.bratetec.nzpos.model.print.PaymentInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public interface BasePrintProductItem {

    // 头部信息
    void headInfo(PaymentInfo paymentInfo);

    // 商品信息
    void productInfo(PaymentInfo paymentInfo);

    // 支付信息
    void paymentInfo(PaymentInfo paymentInfo);

    //条形码信息
    void barCode(JSONArray product);

    /*
     *<p>结款信息</p>
     */
    void orderInfo(JSONObject orderInfo);

    /**
     *<p>尾部信息</p>
     */
    void footerInfo(JSONArray footerInfo);

    // 友情提示
    void friendlyReminder();

    /**
     *<p>打开钱箱</p>
     */
    void openDrawer();

    //溯源二维码信息
    void qrCodeInfo(JSONObject info);

}
