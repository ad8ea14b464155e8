/*
 * Root of the sale receipt JSON. Any part the page leaves out is null, so printing code must check
 * before using it.
 */
package cn.com.bratetec.nzpos.model.print;

import java.util.List;

/**
 * 销售小票：页面传来的打印数据（字段名即 JSON 键）
 */
public class SalePrintInfo {
    private PaymentInfo paymentInfo;
    private List<Product> products;
    private Purchaser purchaser;

    public PaymentInfo getPaymentInfo() {
        return paymentInfo;
    }

    public List<Product> getProducts() {
        return products;
    }

    public Purchaser getPurchaser() {
        return purchaser;
    }
}
