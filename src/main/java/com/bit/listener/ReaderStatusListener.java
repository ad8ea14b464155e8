/*
 * Two callbacks with no arguments, one for each connection change.
 */
package com.bit.listener;

/**
 * 读写器连接状态回调（RFIDReader 蓝牙连上/断开时通知）
 */
public interface ReaderStatusListener {

    void readerConnectted();

    void readerDisconnected();
}
