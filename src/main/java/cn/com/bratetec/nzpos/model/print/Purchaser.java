/*
 * Purchaser details for a receipt, filled from page JSON, with every field kept as the text the
 * page sent.
 */
package cn.com.bratetec.nzpos.model.print;

/**
 * 购买者信息
 */
public class Purchaser {
    private String cardName;     //购买者姓名
    private String cardNo;       //身份证号
    private String companyName;  //购买单位
    private String contactPhone; //购买者电话

    public String getCardName() {
        return cardName;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getContactPhone() {
        return contactPhone;
    }
}
