/*
 * Collects serial device paths, baud rates and connection-type strings for several card reader
 * models. Every reader baud rate here is 115200, and one reader path is the same as the printer's
 * serial path.
 */
package cn.com.bratetec.nzpos.hardware.common;

/**
 *读卡器的相关常量
 * 
 */
public class ReadCardConstants {
    public static final String READ_CARD_DUOXI_FILE_PATH = "/dev/ttyS3";  //串口多蜆读卡器-- 连接设备接口路径
    public static final int READ_CARD_DUOXI_BAUDRATE = 115200;  //串口多蜆读卡器-- 波特率
    /**
     * These connection-type strings distinguish serial from USB communication.
     */
    public static final String DUOXI_COM_TYPE_UART = "uart";//串口

    //多蜆USB读卡器 ---通讯类型
    public static final String DUOXICOM_TYPE_USB = "ch9326";

    //普天华高频读卡器--波特率
    public static final int READ_CARD_PAGU_HIGH_BAUDRATE = 115200;
    public static final String READ_CARD_PAGU_HIGH_FILE_PATH = "/dev/ttyS4";  //连接设备接口路径

    //永太华 高频读卡器
    public static final int READ_CARD_WINTEC_HIGH_BAUDRATE = 115200;
    public static final String READ_CARD_WINTEC_HIGH_FILE_PATH = "/dev/ttyS2";  //连接设备接口路径

}
