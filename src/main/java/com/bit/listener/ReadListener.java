/*
 * Callbacks for a status code, a power value and a serial string.
 */
package com.bit.listener;

/**
 * 读卡过程回调（Authentication 报告进度、电量和读写器序列号）
 */
public interface ReadListener {

    void readStatus(int status);

    void readPoverNum(int power);

    void readMsn(String msn);
}
