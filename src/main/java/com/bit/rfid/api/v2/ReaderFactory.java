/*
 * Picks a reader implementation for a card model class by comparing simple class names, and main
 * shows the intended cast-then-read use by printing a simple card's UID.
 */
package com.bit.rfid.api.v2;

import com.bit.rfid.api.v2.impl.BankCardReader;
import com.bit.rfid.api.v2.impl.IdentCardReader;
import com.bit.rfid.api.v2.impl.SimpleReader;
import com.bit.rfid.api.v2.model.BankCard;
import com.bit.rfid.api.v2.model.IdentCard;
import com.bit.rfid.api.v2.model.SimpleCard;

public class ReaderFactory {

	private ReaderFactory() {
	
	}
	
	/**
	 * Matching uses only the simple name, so any class named BankCard, in any package, selects
	 * BankCardReader; a class matching none of the three names yields null.
	 */
	public static XishuaReader createReader(@SuppressWarnings("rawtypes") Class clazz) {
		String cardName =  clazz.getSimpleName();
		return cardName.equals(SimpleCard.class.getSimpleName()) ?
				new SimpleReader() : 
				cardName.equals(BankCard.class.getSimpleName()) ?
				new BankCardReader() :
				cardName.equals(IdentCard.class.getSimpleName()) ?
				new IdentCardReader() : null;
	}
	
	public static void main(String args[]) {
		SimpleReader sr = (SimpleReader)ReaderFactory.createReader(SimpleCard.class);
		SimpleCard card = sr.read();
		System.out.println(card.getUuid());
	}
		
}
