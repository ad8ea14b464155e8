package com.bit.rfid.api.v2.impl;

import com.bit.rfid.CardType;
import com.bit.rfid.RFIDReader;
import com.bit.rfid.Ulitily;
import com.bit.rfid.api.v2.model.BankCard;

/**
 * 支持对CPU卡进行读取。
 * 
 *
 */
public class BankCardReader extends SimpleReader {
	@Override
	public int search() {
		int ret = 0;
		RFIDReader reader = RFIDReader.getInstance();
		for(int i = 0; i < 3; i++) {
			try {
				ret = 0;
				reader.open(CardType.cpucard_card);
			} catch (Exception e) {
				ret = -1;
				System.out.println(e.getMessage());
			}
			if(ret == 0) {
				break;
			}
		}
		
		return ret;
	}
	
	@Override
	public BankCard read() {
		int ret = 0;
		RFIDReader reader = RFIDReader.getInstance();
		// Starts non-null so the length checks below never meet null, even if every apdu call
		// throws.
		byte[] res = new byte[300];
		
		if(0 > search())
			return null;
		
		String uid = null;
		
		try {
			// A failed UID read leaves uid null and reading goes on.
			uid = reader.getUidS();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		
		String selectAid = "00A4040007A0000003330101";
		byte[] selectAidBytes = Ulitily.hexStringToByteArray(selectAid);
		
		for(int i = 0; i < 3; i++) {
			try {
				ret = 0;
				res = reader.apdu(selectAidBytes);
			} catch (Exception e) {
				ret = -1;
				System.out.println(e.getMessage());
			}
			if(ret == 0) {
				break;
			}
		}
		
		// All three select attempts threw, or the card has no such application (status other than
		// 90xx), so no card is returned.
		if(ret == -1 || res[res.length-2] != (byte)0x90)
			return null;
		
		BankCard card = new BankCard();
		card.setUuid(uid);
		
		// read records until the card answers 6Axx
		String readRecord = "00B2010C00";
		// Only hex chars 4–5 change, e.g. record 2 gives 00B2020C00 if byteToHexString yields two
		// digits. No upper bound: stops on a reply of two bytes or fewer, or SW1 0x6A; a command
		// that fails three times returns null.
		for(byte record_number = 0x01; ; record_number += 0x01) {
			String cmd = readRecord.substring(0,4)+Ulitily.byteToHexString(record_number)+readRecord.substring(6,10);
			byte[] cmdBytes = Ulitily.hexStringToByteArray(cmd);
			for(int i = 0; i < 3; i++) {
				try {
					ret = 0;
					res = reader.apdu(cmdBytes);
				} catch (Exception e) {
					ret = -1;
					System.out.println(e.getMessage());
				}
				if(ret == 0) {
					break;
				}
			}
			
			// All three attempts threw, so no card is returned.
			if(ret == -1)
				return null;
			
			if(res.length <= 2)
				break;

			// SW1 is also passed as len: (byte)0x90 is -112, so decodeToMap never follows
			// top-level siblings by the len test.
			if(res[res.length-2] == (byte)0x90)
				card.decodeToMap(Ulitily.byteArrayToHexString(res), res[res.length-2]);
			if(res[res.length-2] == 0x6A) {
				break;
			}
		}
		
		byte[] cmdBytes = Ulitily.hexStringToByteArray("80CA9F7909");
		for(int i = 0; i < 3; i++) {
			try {
				ret = 0;
				res = reader.apdu(cmdBytes);
			} catch (Exception e) {
				ret = -1;
				System.out.println(e.getMessage());
			}
			if(ret == 0) {
				break;
			}
		}
		
		// If this command fails, res still holds the last record reply.
		if(res.length >= 2 && res[res.length-2] == (byte)0x90)
			card.decodeToMap(Ulitily.byteArrayToHexString(res), res[res.length-2]);
		
		try {
			// A close failure drops the card and returns null.
			RFIDReader.getInstance().close();
			return card;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
