/*
 * Builds the plain-text blocks of a checkout receipt from PaymentInfo, Product and Purchaser data
 * and returns them as strings for printing. A single shared instance is created lazily.
 * getProductInfo lays out a fixed-width product row and relies on getName setting mFrontNameLength
 * to know where to split a long name onto a second line. Each other method builds one block on its
 * own by appending labelled lines separated by newlines.
 */
package cn.com.bratetec.nzpos.hardware.common;

import cn.com.bratetec.nzpos.model.print.PaymentInfo;
import cn.com.bratetec.nzpos.model.print.Product;
import cn.com.bratetec.nzpos.model.print.Purchaser;
import cn.com.bratetec.nzpos.tool.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 帮助类
 *
 */
public class ParsePrintInfoUtils {

    private static  ParsePrintInfoUtils sInfoUtils;

    /**
     * Count of leading name characters that fit in the first row's name cell; as instance state it
     * only reflects the most recent getName call.
     */
    private int mFrontNameLength = 0;

    private ParsePrintInfoUtils() {
    }

    /**
     * The lock is taken only while no instance exists, and the inner check stops two racing
     * threads from each creating one.
     */
    public static  ParsePrintInfoUtils getInstence(){
        if( sInfoUtils == null){
            synchronized (ParsePrintInfoUtils.class){
                if( sInfoUtils == null){
                    sInfoUtils = new ParsePrintInfoUtils();
                }
            }
        }
        return sInfoUtils;
    }

    public String getHeaderInfo(PaymentInfo headInfo){
        if( headInfo == null){
            // A null PaymentInfo yields an error message string rather than an exception.
            return   "获取打印数据失败！";
        }

        // The last line is the column heading that the product rows from getProductInfo line up
        // under.
        return  "单  号：" + headInfo.getNumbers() + "\n" +
                "收银员：" + headInfo.getCashier() + "\n" +
                "名  称      数量   单价   总额";
    }

    /**
     * The product and its name must be non-null, since name.length() is called; a row is the name
     * cell, then quantity, unit price and total separated by spaces.
     */
    public String getProductInfo(Product product){
        String name = product.getName();
        String sNumber = String.valueOf(product.getNum());
        String price = product.getUnitPrice();
        String totalPrice = product.getTotalPrice();
        StringBuilder builder = new StringBuilder();

        // getName must run before the length check because it resets and sets mFrontNameLength.
        String frontName = getName(name);
        if( name.length() > mFrontNameLength){
            builder.append(frontName);
            builder.append(getNum(sNumber));
            builder.append(" ");
            builder.append(getPrice(price));
            builder.append(" ");
            builder.append(getTotalPrice(totalPrice));
            builder.append("\n");
            // The rest of the name goes on its own line, unpadded and uncut; for example, with
            // eight full-width characters six fill the cell and two print here.
            builder.append(name.substring(mFrontNameLength));
        }else {
            builder.append(frontName);
            builder.append(getNum(sNumber));
            builder.append(" ");
            builder.append(getPrice(price));
            builder.append(" ");
            builder.append(getTotalPrice(totalPrice));
        }


        return builder.toString();
    }

    // 截取名称的第一行并补齐空格：码位低于 0x4E00 的字符按半宽计，其余按全宽计
    private String getName(String name) {
        // Walks the characters until the width reaches 6 or the string ends; the last character
        // can push the width to 6.5. For example, "Apple" ends at width 2.5 and is padded with
        // nine spaces.
        StringBuilder builder = new StringBuilder();
        int l = name.length();
        float len = 0;
        // Reset on each call so a shorter name does not inherit the previous count.
        mFrontNameLength = 0;
        for(int i=0;i<l;i++){
            mFrontNameLength++;
            char c = name.charAt(i);
            if(c<0x4E00&&c<=0x9FBB){
                len += 0.5;
            }else{
                len++;
            }

            if(len>=6){
                break;
            }
        }
        String substring = name.substring(0, mFrontNameLength);
        // Exact float compares hold because every width is a multiple of 0.5. Each space adds 0.5,
        // so every branch pads to width 7, e.g. 6 plus two spaces or 1 plus twelve.
        if( len == 6.5){
            builder.append(substring).append(" ");
        }else if( len == 6){
            builder.append(substring).append("  ");
        }else if( len == 5.5){
            builder.append(substring).append("   ");
        }else if( len == 5){
            builder.append(substring).append("    ");
        }else if( len == 4.5){
            builder.append(substring).append("     ");
        }else if( len == 4){
            builder.append(substring).append("      ");
        }else if( len == 3.5){
            builder.append(substring).append("       ");
        }else if( len == 3){
            builder.append(substring).append("        ");
        }else if( len == 2.5){
            builder.append(substring).append("         ");
        }else if( len == 2){
            builder.append(substring).append("          ");
        }else if( len == 1.5){
            builder.append(substring).append("           ");
        }else if( len == 1){
            builder.append(substring).append("            ");
        }else if( len == 0.5){
            builder.append(substring).append("             ");
        }else if( len == 0){
            // An empty name gets fourteen spaces, which is a blank cell of width 7.
            builder.append("              ");
        }
        return builder.toString();
    }

    private String getNum(String sNumber){
        StringBuilder builder = new StringBuilder();
        // A one-character quantity gets two spaces and a longer one gets one, so "3" becomes "3  "
        // and "12" becomes "12 "; three or more digits push the later columns right.
        if( sNumber.length() == 1){
            builder.append(sNumber).append("  ");
        }else {
            builder.append(sNumber).append(" ");
        }
        return builder.toString();
    }

    private String getPrice(String price){
        StringBuilder builder = new StringBuilder();
        // Pads to seven characters for the common cases: "9.50" gets three spaces and "12.50" two;
        // any other length gets one space, which shifts the total column.
        if( price.length() == 4){
            builder.append(price).append("   ");
        }else if( price.length() == 5){
            builder.append(price).append("  ");
        }else {
            builder.append(price).append(" ");
        }

        return builder.toString();
    }


    private String getTotalPrice( String totalPrice){
        return totalPrice;
    }


    public String cashInfo(PaymentInfo info){
        StringBuilder builder = new StringBuilder();
        builder.append("订单明细：");
        builder.append("\n");
        builder.append("订单金额（元）：").append(info.getTotal());
        // With the subsidy flag set, the subsidy and self-paid lines replace the discount line.
        if( info.isBtFlg()){
            builder.append("\n");
            builder.append("政府补贴（元）：").append(info.getBtPrice());
            builder.append("\n");
            builder.append("自付金额（元）：").append(info.getZfPrice());
        }else {
            builder.append("\n");
            builder.append("优惠金额（元）：").append(info.getRefundMoney());
        }

        return builder.toString();
    }

    public String paymentDetailInfo(PaymentInfo info){
        StringBuilder builder = new StringBuilder();
        // A pay type of 1000 is labelled as cash and every other value as mobile.
        String payType = info.getPayType() == 1000 ? "现金" : "手机";
        builder.append("支付明细：");
        builder.append("\n");
        builder.append(payType).append("收款（元）：").append(info.getRealMoney());
        builder.append("\n");
        builder.append("找    零（元）：").append(info.getChange());
        builder.append("\n");
        builder.append("赊    账（元）：").append(info.getAccount());
        if( info.isPointFlg()){
            builder.append("\n");
            builder.append("本次积分：").append(info.getThisPoint());
            builder.append("  ");
            builder.append("积分总额：").append(info.getTotalPoint());
        }

        return builder.toString();
    }

    public String accountDetailInfo(PaymentInfo info){
        StringBuilder builder = new StringBuilder();
        builder.append("账户明细：");
        builder.append("\n");
        builder.append("本次消费（元）：").append(info.getBtPrice());
        builder.append("\n");
        builder.append("剩余补贴（元）：").append(info.getRestBtPrice());
        return builder.toString();
    }

    public String getFooterInfo(String storeName, String phone, Purchaser purchaser){
        StringBuilder builder = new StringBuilder();
        Date nowDate = new Date();
        // The print time is the moment the footer is built, formatted with the device's default
        // locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault());
        String date = formatter.format(nowDate);
        if( purchaser != null){
            String cardName = purchaser.getCardName();
            String cardNo = purchaser.getCardNo();
            String companyName = purchaser.getCompanyName();
            // Purchaser lines appear only for a non-null purchaser with a non-empty card name; the
            // ID and company lines each also need their own value.
            if( Strings.nonEmpty(cardName)){
                builder.append("购  买  者：").append(cardName).append("\n");
                builder.append("购买者电话：").append(purchaser.getContactPhone()).append("\n");
                if( Strings.nonEmpty(cardNo)){
                    StringBuilder sb = new StringBuilder(cardNo);
                    // Masks indexes 6 to 15 with ten asterisks, so an 18-character number keeps
                    // its first six and last two characters; StringBuilder.replace clamps the end
                    // to the length but throws StringIndexOutOfBoundsException for numbers shorter
                    // than six characters.
                    sb.replace(6,16,"**********");
                    builder.append("身  份  证：").append(sb.toString()).append("\n");
                }

                if( Strings.nonEmpty(companyName)){
                    builder.append("购买单位：").append(companyName).append("\n");
                }

            }
        }
        // These lines print every time, with or without a purchaser.
        builder.append("打印时间：").append(date).append("\n");
        builder.append("门    店：").append(storeName).append("\n");
        builder.append("电    话：").append(phone).append("\n");
        builder.append("欢迎下次光临").append("\n");
        return builder.toString();
    }

    public String getFriendlyReminderInfo(){
        StringBuilder sb = new StringBuilder();
        sb.append("友情提示：\n");
        sb.append("请严格按照标签和说明书使用\n");
        sb.append("请妥善保管收银小票作为追溯凭证\n");
        return sb.toString();
    }

    public String getQRCodeTitle(){

        return "扫描下方二维码，查看商品清单与用药指导";
    }

    /**
     * The title is wrapped in newlines to leave a blank line before and after it.
     */
    public String getTitleInfo(){

        return "\n结账单\n";
    }

}
