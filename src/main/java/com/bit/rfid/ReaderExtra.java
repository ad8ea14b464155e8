/*
 * Holds integer command codes for the reader, grouped by their comments into settings, identity
 * and serial queries, carrier and validity-date commands, APDU and EXEC transfers, connect and
 * disconnect, keys, EMV and PBOC queries, and signed-certificate QR reads. It also holds broadcast
 * action names and connection status codes. The class has only constants and no methods, so
 * nothing here checks that a code fits the call it is passed to.
 */
package com.bit.rfid;

public class ReaderExtra {
	
	public final static int SET_BUAD = 0x02;//设置波特率
	public final static int SET_PROTOCOL = 0x03;//设置io通道
	public final static int SET_BUZZER = 0x04;
	public final static int SET_LED = 0x05;
	public final static int SET_LEDR = 0x06;
	
	public final static int SET_MID = 0x07;
	public final static int GET_MID = 0x08;
	public final static int SET_MSN = 0x09;
	public final static int GET_MSN = 0x0A;
	public final static int GET_MODEL = 0x0E;
	public final static int SET_BRIGHTNESS = 0x0B;
	public final static int SET_DATE = 0x0C;	
	public final static int SET_DISPLAY = 0x0D;
	
	public final static int SET_ENCRYPTED_START_PAGE = 0x11;
	public final static int DOWNLOAD_PASSWORDS = 0x12;
	public final static int CARRIER_TRY = 0x13;
	public final static int CARRIER_STAT = 0x14;
	public final static int CARRIER_FREQ = 0x15;
	
	public final static int STATUS = 0x19;
	public final static int SET_LINE_ALG = 0x1B;	
	public final static int ACESS = 0x1C;			
	public final static int SET_VALID_DATE = 0x23;
	public final static int CERT_VALID_DATE = 0x24;
	public final static int DEL_VALID_DATE = 0x25;	
	
	public final static int APDU_STRING = 0x28;			
	public final static int APDU_BYTES = 0x29; 	
	public final static int GET_POWER = 0x2A;
	public final static int GET_READER_SN = 0x2D;
	/**
	 * GET_OTP_SN has the same value, 0x2D, as GET_READER_SN, so the two names can stand in for
	 * each other wherever a code is passed or compared.
	 */
	public final static int GET_OTP_SN = 0x2D;
	public final static int GET_USB_VID = 0x43;
	public final static int GET_USB_PID = 0x44;
	public final static int GET_CID_INFO = 0x46;
	public final static int GET_FIRMWARE_VERSION = 0x3D;
	
	public final static int CONNECT = 0x20; //connect
	public final static int DISCONNECT = 0x21;//disconnect
	
	
	public final static String Action_Connet = "com.jsw.Action_Connet";
	public final static String Action_BLUETOOTH_PLUG = "com.xsrfid.BLUETOOTH_PLUG";
	
	/**
	 * Unlike its neighbours this is not final, so an assignment anywhere changes it for every
	 * later reader.
	 */
	public static String Action_Connet_status="Action_Connet_status";
	
	/**
	 * These three values are distinct, so a receiver can switch on them. Note that 0 means
	 * Action_Connet_Out, not a failure.
	 */
	public final static int Action_Connet_Success = 1;
	public final static int Action_Connet_Fail = -1;
	public final static int Action_Connet_Out = 0;
	
	public final static int EXEC_STRING = 0x26;
	public final static int EXEC_BYTES = 0x27;
	public final static int GET_CONNECT_CONFIG = 0x30;
	public final static int ULTRA_CONNECT = 0x2F;//连接阅读器
	
/**           ---------------------------------其他 -------------------------**/	
	public final static int SET_DATAENC_KEY = 0x3F;
	public final static int SET_ULC_KEY = 0x3E;
	
	public final static int IR_DATA_PROCESS = 0x37;
	
	public final static int EMV_PURCHASE_INIT = 0x32;	
	public final static int EMV_PURCHASE_END = 0x33;
	public final static int EMV_GET_INFO = 0x34;

	public final static int GET_PBOC_INFO = 0x1F;
	/**
	 * The values 0 to 10 also appear among other constants here; for example, PBOC_INFO_NAME and
	 * SET_BUZZER are both 4. A number on its own therefore does not tell which constant it came
	 * from.
	 */
	public final static int PBOC_INFO_MSD2 = 0;
	public final static int PBOC_INFO_PAN = 1;
	public final static int PBOC_INFO_PANMASK = 2;
	public final static int PBOC_INFO_VALIDDATE = 3;
	public final static int PBOC_INFO_NAME = 4;
	public final static int PBOC_INFO_NAMEASCII = 5;
	public final static int PBOC_INFO_NAMEASCIIMASK = 6;
	public final static int PBOC_INFO_IDENTYPE = 7;
	public final static int PBOC_INFO_IDENNUM = 8;
	public final static int PBOC_INFO_IDENNUMASCII = 9;
	public final static int PBOC_INFO_IDENNUMASCIIMASK = 10;
	
	public final static int READER_AUTH = 0x4E;//鉴权信息
	public static final int SET_BUZZER_EX = 0x50;	
	public static final int ANTENNA_ON = 0;
	public static final int ANTENNA_OFF = 1;
	
	/**
	 * 签约证读二维码文本信息
	 *  输入：无。
	 *  返回： 0x00 + {String 二维码内容 * }
	 */
	public static final int ID_READ_TEXT=0x45;
	/**
	 * 签约证读二维码照片信息
	 * 输入：无。
     *  返回： 0x00+{byte[] 二维码图片信息}
	 */
	public static final int ID_READ_PHOTO =0x47;
	/**
	 * 签约证读二维码FP指纹信息
     *  输入：无。
	 * 返回：  0x00 + {byte[] 二维码FP指纹信息*6 }
	 */
	public final static int ID_READ_FINGER = 0x48;
	/**
	 * 签约证一次性读所有信息	
       输入：无。
    返回：  0x00 + {String 二维码内容 * }
		       + {byte[] 二维码图片信息 * }
		       + {byte[] 二维码FP指纹信息 * 6}
	 */
	public static final int ID_READ_TEXT_PHOTO =0x49;
	/**
	 *  签约证一次性读所有信息	
       输入：无。
       返回： 0x00 + {String 二维码内容 * }
		          + {byte[] 二维码图片信息 * }
		          + {byte[] 二维码FP指纹信息 * 6}
		          + {byte[] sam信息}
	 */
	public static final int ID_READ_TEXT_PHOTO_FINGER = 0x4A;
}
