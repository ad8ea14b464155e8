/*
 * Mutable holder for one UID string, which stays null until setUuid is called.
 */
package com.bit.rfid.api.v2.model;

/**
 * 只有 UID 的卡片（16进制字符串）
 */
public class SimpleCard {
    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
