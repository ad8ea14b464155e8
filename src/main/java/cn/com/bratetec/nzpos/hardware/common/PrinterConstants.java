/*
 * Holds the serial device path and baud rate used to reach the printer.
 */
package cn.com.bratetec.nzpos.hardware.common;

/**
 *打印机相关常量
 * 
 */
public class PrinterConstants {
    public static final String PRINT_DUOXI_FILE_PATH = "/dev/ttyS4";  //串口打印机 --连接设备接口路径
    public static final int PRINT_DUOXI_BAUDRATE = 9600;  //串口打印机---波特率
}
