package com.bit.rfid.api.v2.model;

/**
 * 身份证（只读 UID）
 */
public class IdentCard extends SimpleCard {
}
