package cn.com.bratetec.nzpos.hardware.printer;

import cn.com.bratetec.nzpos.hardware.HD;

/**
 * 定义打印机的支持的操作
 */
public class PrintCode extends HD.Code {
    /**
     * 打印(商品信息)
     */
    public static final int ACTION_PRINT_GOODS_INFO = 0;
    /**
     * 打印商品国际码
     */
    public static final int ACTION_PRINT_GOODS_CODE = 1;
    /**
     * 开启钱箱
     */
    public static final int ACTION_OPEN_CRASH = 3;
}
