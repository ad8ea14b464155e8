package com.bit.rfid;

/**
 * class CardPboc
 * 
 * Using For Pboc
 *
 */
@Deprecated
public class CardPboc {

	/**
	 * search Card
	 * 
	 * @return 0 if a card was opened, -1 otherwise
	 */
	@Deprecated
	public static int searchCard() {
		// Declared outside the loop: afterwards i == 3 means all three open attempts threw, while
		// a success breaks with i below 3.
		int i = 0;
		RFIDReader mRfid = RFIDReader.getInstance();
		for (i = 0; i < 3; i++) {
			int flag = 0;
			try {
				mRfid.open(CardType.cpucard_card);
			} catch (Exception e1) {
				System.out.println("Exception" + e1.getMessage());
				flag = 1;
			}
			if (flag == 0)
				break;
		}
		if (i >= 3)
			return -1;
		else
			return 0;
	}	

	/**
	 * Read the PBOC records of the current card
	 * 
	 * @return PBOC_TLV, or null if the application could not be selected or the card stopped
	 *         answering
	 */
	@Deprecated
	public static PBOC_TLV readCardInfo() {

		RFIDReader mRFIDReader = RFIDReader.getInstance();
		// Stays this 300-byte zero buffer until an apdu call returns.
		byte[] result = new byte[300];
		// Remains null when getUidS throws; the record is still built, with a null UID.
		String uid = null;
		try {
			uid = mRFIDReader.getUidS();
		} catch (Exception e1) {
			System.out.println("Exception" + e1.getMessage());
		}
		byte[] cmd = Ulitily.hexStringToByteArray("00A4040007A0000003330101");
		int error = 0;
		int i = 0;
		// Three attempts at the first command; if all throw, or the card answers the select
		// with a status other than 90xx, no PBOC_TLV is made.
		for (i = 0; i < 3; i++) {
			error = 0;
			try {
				result = mRFIDReader.apdu(cmd);
			} catch (Exception e1) {
				System.out.println("Exception" + e1.getMessage());
				error = 1;
			}
			if (error == 0)
				break;
		}
		if (i >= 3 || result[result.length - 2] != (byte) 0x90)
			return null;
		PBOC_TLV pbocinfo = new PBOC_TLV();
		pbocinfo.setUuid(uid);
		String readRecord = "00B2010C00";
		// k is cast to byte, so after 127 it wraps to -128. Each pass writes k as hex into the
		// third byte: k = 2 gives "00B2020C00". The loop ends on a 2-byte reply or SW1 0x6A, and
		// the method returns null when a command fails three times.
		for (int k = 1; ; k = (byte) (k + 1)) // auto send apdu to get info
		{
			readRecord = readRecord.substring(0, 4) + Ulitily.byteToHexString((byte) k)
						+ readRecord.substring(6, 10);
			cmd = Ulitily.hexStringToByteArray(readRecord);
			// If all three attempts throw, no PBOC_TLV is given.
			for (i = 0; i < 3; i++) {
				error = 0;
				try {
					result = mRFIDReader.apdu(cmd);
				} catch (Exception e1) {
					System.out.println("Exception" + e1.getMessage());
					error = 1;
				}
				if (error == 0)
					break;
			}
			if (i >= 3)
				return null;
			if (result.length == 2)// 发的文存比较小 会提示发多了
			{
				break;
			} else {
				// The second-to-last byte is SW1 of the status word. The cast is needed because
				// bytes are signed: (byte) 0x90 is -112, while 0x6A (106) compares directly.
				if (result[result.length - 2] == (byte) 0x90) {
					pbocinfo.decodeTLV(Ulitily.byteArrayToHexString(result),
							result[result.length - 2]);

				}
			}

			if (result[result.length - 2] == 0x6A)// 当起始地质出错 不再循环
			{
				break;
			}
		}
		cmd = Ulitily.hexStringToByteArray("80CA9F7909");
		for (i = 0; i < 3; i++) {
			error = 0;
			try {
				result = mRFIDReader.apdu(cmd);
			} catch (Exception e) {
				System.out.println("Exception" + e.getMessage());
				error = 1;
			}
			if (error == 0)
				break;
		}

		// The length check keeps index length - 2 in range.
		if (result.length >= 2)
			if (result[result.length - 2] == (byte) 0x90) {
				pbocinfo.decodeTLV(Ulitily.byteArrayToHexString(result),
						result[result.length - 2]);
			}

		return pbocinfo;
	}
	
	/**
	 * Using For Pboc
	 * 
	 * @param hexCmd
	 * @return Hex String
	 * @throws Exception
	 */
	@Deprecated
	public String apdu(String hexCmd) throws Exception {
		return RFIDReader.getInstance().apdu(hexCmd);
	}
	
	/**
	 * Using For Pboc
	 * 
	 * @param CmdApdu - The command bytes to send to RFIDReader
	 * @return Response bytes
	 * @throws Exception 
	 */
	@Deprecated
	public byte[] apdu(byte [] CmdApdu) throws Exception {
		return RFIDReader.getInstance().apdu(CmdApdu);
	}


	/**
	 * Using For Pboc
	 * 
	 * @param message
	 * @return String
	 * @throws Exception
	 */
	@Deprecated
	public String pboc_emv_purchase_init(String message) throws Exception {
        return Ulitily.byteArrayToHexString(pboc_emv_purchase_init(Ulitily.hexStringToByteArray(message)));
	}
	
	/**
	 * Using For Pboc
	 * 
	 * @param message
	 * @return byte[]
	 * @throws Exception
	 */
	@Deprecated
	public static byte[] pboc_emv_purchase_init(byte [] message) throws Exception {
		// Returns a 2048-byte array with message at the start and zeros after, or null when no
		// card opens in three tries. A message over 2048 bytes makes arraycopy throw.
		if (searchCard() == 0) {
			byte[] cdata = new byte[2048];
			System.arraycopy(message, 0, cdata, 0, message.length);
			return cdata;
		} else {
			return null;
		}
	
	}
	
	/**
	 * Using For Pboc
	 * 
	 * @param message
	 * @return String
	 * @throws Exception
	 */
	@Deprecated
	public String pboc_emv_purchase_end(String message) throws Exception {
		return Ulitily.byteArrayToHexString(pboc_emv_purchase_end(Ulitily.hexStringToByteArray(message)));
	}
	
	/**
	 * Using For Pboc
	 * 
	 * @param message
	 * @return byte[]
	 * @throws Exception
	 */
	@Deprecated
	public static byte[] pboc_emv_purchase_end(byte [] message) throws Exception {
		// Copies message the same way, then closes the reader.
		byte[] cdata = new byte[2048];
		System.arraycopy(message, 0, cdata, 0, message.length);

		RFIDReader.getInstance().close();

		return cdata;
	}
	
}
