/*
 * Integer command codes for the reader device, held as plain constants with no behavior. Numbers
 * are not listed in numeric order, and several low values between 0x00 and 0x12 are not used.
 */
package com.bit.rfid;

/**
 * class Command
 * 
 * The command codes sent to the reader device
 *
 */
@Deprecated
public class Command {

	public static final int CMD_ANTENNA_OPEN = 0x00;
	public static final int CMD_ANTENNA_CLOSE = 0x01;
	public static final int CMD_SET_PROTOCOL = 0x03;
	public static final int CMD_SET_MID = 0x07;
	public static final int CMD_SET_MSN = 0x09;
	/**
	 * CMD_GET_MID (0x08) is declared after CMD_SET_MSN (0x09), so source order does not follow
	 * value order.
	 */
	public static final int CMD_GET_MID = 0x08;
	public static final int CMD_GET_MSN = 0x0A;
	public static final int CMD_SET_DATE = 0x0C;
	public static final int CMD_GET_MODEL = 0x0E;
	public static final int CMD_OPEN_COM = 0x0F;
	public static final int CMD_CLOSE_COM = 0x10;
	public static final int CMD_SET_ENCRYPTED_START_PAGE = 0x11;
	public static final int CMD_DOWNLOAD_PASSWORDS = 0x12;
	/**
	 * From here on, values are written in decimal. They continue from 0x12 (18), running without
	 * gaps from 19 to 34.
	 */
	public static final int CMD_CARRIER_TRY = 19;
	public static final int CMD_CARRIER_STAT = 20;
	public static final int CMD_CARRIER_FREQ = 21;

	public static final int CMD_CARRIER_TEST = 22;
	public static final int CMD_RAND_TEST = 23;
	public static final int CMD_IDLE_TEST = 24;
	public static final int CMD_GET_COM_STATUS = 25;
	public static final int CMD_CTRL_RAW_COMMAND_TEST = 26;

	public static final int CMD_SET_LINE_ALG = 27;

	public static final int CMD_RAW_CMD = 28;
	public static final int CMD_SET_VALID_DATE = 29;
	public static final int CMD_CERT_VALID_DATE = 30;
	public static final int CMD_DEL_VALID_DATE = 31;
	
	public static final int CMD_GET_PBOCINFO = 32;
	public static final int CMD_PBOC_EMV_PURCHASE = 33;
	public static final int CMD_PBOC_EMV_PURCHASE_END = 34;
	
}
