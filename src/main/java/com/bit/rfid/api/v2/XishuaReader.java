package com.bit.rfid.api.v2;

import com.bit.rfid.api.v2.model.SimpleCard;

/**
 * 读卡器接口：寻卡，再读出卡片（ReaderFactory 按卡片类型给出实现）
 */
public interface XishuaReader {

    /**
     * @return 不小于 0 表示寻到卡
     */
    int search();

    /**
     * @return 读到的卡片，失败时为 null
     */
    SimpleCard read();
}
