/*
 * Reads only the UID of an identity card through the shared RFIDReader singleton: search opens the
 * reader for the identity card type, and read takes the UID, then closes the reader.
 */
package com.bit.rfid.api.v2.impl;

import com.bit.rfid.CardType;
import com.bit.rfid.RFIDReader;
import com.bit.rfid.api.v2.model.IdentCard;

/**
 * SFZ Card Reader.
 * 
 *
 */
public class IdentCardReader extends SimpleReader{
	@Override
	public int search() {
		// Stays 1 on success and becomes -1 only if open throws; read only tests for a
		// non-negative value.
		int ret = 1;
		RFIDReader reader = RFIDReader.getInstance();
		try {
			reader.open(CardType.identity_card);
		} catch (Exception e) {
			ret = -1;
		}
		
		return ret;
	}
	@Override
	public IdentCard read() {
		if(search() >= 0) {
			IdentCard card = new IdentCard();
			try{
				card.setUuid(RFIDReader.getInstance().getUidS());
				// If close throws, the UID already taken is discarded and null is returned.
				RFIDReader.getInstance().close();
				return card;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
}
