/*
 * Base reader that the card-specific readers extend: search prepares the shared RFIDReader, and
 * read returns a SimpleCard holding only the UID.
 */
package com.bit.rfid.api.v2.impl;

import com.bit.rfid.CardType;
import com.bit.rfid.RFIDReader;
import com.bit.rfid.api.v2.XishuaReader;
import com.bit.rfid.api.v2.model.SimpleCard;

public class SimpleReader implements XishuaReader {
	@Override
	public int search() {
		int ret = 1;
		RFIDReader reader = RFIDReader.getInstance();
		try {
			reader.open(CardType.identity_card);
		} catch (Exception e) {
			// If opening as an identity card fails, a plain search is tried instead; only both
			// failing gives -1.
			try{
				reader.search();
			}catch(Exception e1){
				ret = -1;
			}
		}
		
		return ret;
	}

	@Override
	public SimpleCard read() {
		if(0 > search())
			return null;
		
		SimpleCard card = new SimpleCard();
		
		String uid = null;
		try {
			// Unlike IdentCardReader, the reader is left open after the UID is taken.
			uid = RFIDReader.getInstance().getUidS();
			card.setUuid(uid);
			return card;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
