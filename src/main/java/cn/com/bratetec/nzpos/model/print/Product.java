/*
 * One receipt line filled from page JSON. The prices stay text, so they are printed as sent.
 */
package cn.com.bratetec.nzpos.model.print;

/**
 * 小票上的一行商品
 */
public class Product {
    private String name;
    private int num;            //数量
    private String unitPrice;   //单价
    private String totalPrice;  //总额

    public String getName() {
        return name;
    }

    public int getNum() {
        return num;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public String getTotalPrice() {
        return totalPrice;
    }
}
