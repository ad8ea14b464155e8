/*
 * Mutable data holder with one getter and setter per field and no logic, so every value is
 * returned exactly as it was set. Amounts, order numbers and names are kept as strings, which
 * leaves formatting and arithmetic to the caller. The point counts and payType are ints that
 * default to 0, and the two flags default to false. Nothing is validated, and unset strings stay
 * null.
 */
package cn.com.bratetec.nzpos.model.print;

public class PaymentInfo {
    private String storeName;
    private String refundMoney;    // 退款金额
    private String numbers;        //交易单号
    private String cashier;        //收银员姓
    private String supposedMoney;    //应收金额
    private String realMoney;        //实付金额
    private String change;        //找零金额
    private String total;        //总计
    private String payment;        //支付方式名称
    private String account;        //微信账户
    private String telephone; //手机
    /**
     * Stored as raw text; nothing here encodes or checks it.
     */
    private String qrcode;
    private boolean pointFlg;//购物打印是否加数积分标志
    /**
     * Plain int with no range check; a negative value is kept as given.
     */
    private int thisPoint;//本次获得积分
    private int totalPoint;//共用积分
    /**
     * An int code whose values are not defined in this class; it reads 0 until set.
     */
    private int payType;
    /**
     * The accessors are isBtFlg and setBtFlg, so bean-style tools see a property named btFlg, not
     * isBtFlg.
     */
    private boolean isBtFlg;
    /**
     * Kept as text like the other money fields; these three are set separately, and nothing checks
     * that they agree with each other or with total.
     */
    private String btPrice;
    private String zfPrice;
    private String restBtPrice;

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getNumbers() {
        return numbers;
    }

    public void setNumbers(String numbers) {
        this.numbers = numbers;
    }

    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public String getSupposedMoney() {
        return supposedMoney;
    }

    public void setSupposedMoney(String supposedMoney) {
        this.supposedMoney = supposedMoney;
    }

    public String getRealMoney() {
        return realMoney;
    }

    public void setRealMoney(String realMoney) {
        this.realMoney = realMoney;
    }

    public String getChange() {
        return change;
    }

    public void setChange(String change) {
        this.change = change;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getRefundMoney() {
        return refundMoney;
    }

    public void setRefundMoney(String refundMoney) {
        this.refundMoney = refundMoney;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }


    public boolean isPointFlg() {
        return pointFlg;
    }

    public void setPointFlg(boolean pointFlg) {
        this.pointFlg = pointFlg;
    }

    public int getThisPoint() {
        return thisPoint;
    }

    public void setThisPoint(int thisPoint) {
        this.thisPoint = thisPoint;
    }

    public int getTotalPoint() {
        return totalPoint;
    }

    public void setTotalPoint(int totalPoint) {
        this.totalPoint = totalPoint;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public boolean isBtFlg() {
        return isBtFlg;
    }

    /**
     * Assigns the field without this., which works because the parameter name differs from the
     * field name.
     */
    public void setBtFlg(boolean btFlg) {
        isBtFlg = btFlg;
    }

    public String getBtPrice() {
        return btPrice;
    }

    public void setBtPrice(String btPrice) {
        this.btPrice = btPrice;
    }

    public String getZfPrice() {
        return zfPrice;
    }

    public void setZfPrice(String zfPrice) {
        this.zfPrice = zfPrice;
    }

    public String getRestBtPrice() {
        return restBtPrice;
    }

    public void setRestBtPrice(String restBtPrice) {
        this.restBtPrice = restBtPrice;
    }
}
