/*
 * Holds admin data decoded from a fixed 118-byte record. A 16-bit status word decides which fields
 * and which of the eight card slots are present, and each getter returns null for anything the
 * status did not flag. Fields are kept as raw bytes, and the S-suffixed getters return them as hex
 * strings through Ulitily. The protected setters overwrite field contents but leave the valid
 * flags untouched, so they never make a getter return data it would otherwise hide.
 */
package com.bit.rfid;

/**
 *  Admin information parsed from a 118-byte record.
 */
public class AdminInfo {
	
	/**
	 * Each card slot is 11 bytes: a length byte followed by up to 10 UID bytes, as getCardUid
	 * reads it.
	 */
	public static final int USER_CARD_NO_LEN = (10+1);
	public static final int USER_CARD_NO_MAX = (8);
	
	/**
	 * Status word from 0 to 65535, built big-endian from the first two record bytes.
	 */
	private int sts;
	
	private byte[] date;
	private byte[] sfz;
	private byte[] mpn;
	private byte[] imei;
	
	private byte[][] card;
	
	private boolean sfzValid;
	
	private boolean[] cardNumValid;
	private boolean dateValid;
	private boolean mpnValid;
	private boolean imeiValid;
	private boolean cardValid;
	
	/**
	 * Allocates empty fields with every valid flag false, so all getters return null.
	 */
	public AdminInfo() {
		super();
		date = new byte[4];
		sfz = new byte[10];
		mpn = new byte[6];
		imei = new byte[8];
		card = new byte[USER_CARD_NO_MAX][USER_CARD_NO_LEN];
		cardNumValid = new boolean[USER_CARD_NO_MAX];
		dateValid = false;
		mpnValid = false;
		imeiValid = false;
		return;
	}
	
	/**
	 * Record layout: bytes 0-1 hold the status word. Bit 15 flags the date at bytes 2-5, bit 14
	 * sfz at 6-15, bit 13 mpn at 16-21, and bit 12 imei at 22-29. Bit 11 enables the card slots,
	 * and bits 0-7 select slot k at 30 + k*11; the last slot ends at 30 + 8*11 = 118. Any other
	 * length leaves every field empty, so the valid flags stay false.
	 */
	public AdminInfo(byte[] data){
		this();
		if(data.length == 118){
			date = new byte[4];
			sfz = new byte[10];
			mpn = new byte[6];
			imei = new byte[8];
			card = new byte[USER_CARD_NO_MAX][USER_CARD_NO_LEN];
			cardNumValid = new boolean[USER_CARD_NO_MAX];
			
			// Example: bytes 0x80 and 0x03 give 128*256 + 3 = 0x8003. Bit 15 marks the date valid,
			// while bits 0 and 1 are ignored because bit 11 is clear.
			sts = (data[0] & 0xff)*256 + (data[1] & 0xff);
			if(((sts>>15) & 0x0001) >0){
				dateValid = true;
				System.arraycopy(data, 2, date, 0, 4);
			}
			
			if(((sts>>14) & 0x0001) >0){
				sfzValid = true;
				System.arraycopy(data, 6, sfz, 0, 10);
			}
			
			if(((sts>>13) & 0x0001) >0){
				mpnValid = true;
				System.arraycopy(data, 16, mpn, 0, 6);
			}
			
			if(((sts>>12) & 0x0001) >0){
				imeiValid = true;
				System.arraycopy(data, 22, imei, 0, 8);
			}
			
			if(((sts>>11) & 0x0001) > 0){
				cardValid = true;
				// Slot k starts at 30 + k*11, so slot 2 starts at byte 52; bit k of the status
				// word marks it present.
				for(int k=0; k<USER_CARD_NO_MAX; k++){
					if(((sts>>k) & 0x0001) > 0){
						cardNumValid[k] = true;
						System.arraycopy(data, 30 + k * USER_CARD_NO_LEN, card[k], 0, USER_CARD_NO_LEN);
					}
				}
			}
		}else{
			return;
		}
	}
	
	protected void setSts(int sts){
		this.sts = sts;
	}

	protected boolean setDate(byte[] data){
		if(data.length == 4){
			System.arraycopy(data, 0, date, 0, 4);
			return true;
		}else{
			return false;
		}
	}
	
	protected boolean setSfz(byte[] data){
		if(data.length == 10){
			System.arraycopy(data, 0, sfz, 0, 10);
			return true;
		}else{
			return false;
		}
	}
	
	protected boolean setMpn(byte[] data){
		if(data.length == 6){
			System.arraycopy(data, 0, mpn, 0, 6);
			return true;
		}else{
			return false;
		}
	}
	
	protected boolean setImei(byte[] data){
		if(data.length == 8){
			System.arraycopy(data, 0, imei, 0, 8);
			return true;
		}else{
			return false;
		}
	}
	
	
	
	/**
	 * Needs the full 11-byte slot, length byte included, and an index from 0 to 7. It does not set
	 * cardNumValid.
	 */
	protected boolean setCardUid(int index, byte[] data){
		boolean error = false;
		error |= index < 0 || index >= USER_CARD_NO_MAX;
		error |= data.length != USER_CARD_NO_LEN;
		if(!error){	
			System.arraycopy(data, 0, card[index], 0, USER_CARD_NO_LEN);
			return true;
		}else{
			return false;
		}
	}
	
	protected int getSts(){
		return sts;
	}
	
	public byte[] getDate(){
		if(!dateValid){
			return null;
		}else{
			return date;
		}
	}
	
	public byte[] getSfz(){
		if(!sfzValid){
			return null;
		}else{
			return sfz;
		}
	}
	
	public byte[] getMpn(){
		if(!mpnValid){
			return null;
		}else{
			return mpn;
		}
	}
	
	public byte[] getImei(){
		if(!imeiValid){
			return null;
		}else{
			return imei;
		}
	}
	
	/**
	 * Byte 0 of the slot gives the UID length, and a length of 0 to 10 returns that many of the
	 * following bytes; for example, 4 returns bytes 1 to 4. Anything larger, or negative because
	 * the byte is 0x80 or more, returns null. An index outside 0 to 7 throws.
	 */
	public byte[] getCardUid(int index){
		if(!cardNumValid[index]){
			return null;
		}else{
			boolean error = false;
			error |= card[index][0] > (USER_CARD_NO_LEN - 1);
			error |= card[index][0] < 0;
			if(!error){
				byte[] data = new byte[card[index][0]];
				System.arraycopy(card[index], 1, data, 0, card[index][0]);
				return data;
			}else{
				return null;
			}
		}
	}
	
	
	/**
	 * The string setters take hex with two characters per byte, for example 8 characters for the
	 * 4-byte date. They replace the array with Ulitily's conversion.
	 */
	protected boolean setDate(String date){
		if(date.length() != 8){
			return false;
		}else{
			this.date = Ulitily.hexStringToByteArray(date);
			return true;
		}
	}
	
	protected boolean setSfz(String sfz){
		if(sfz.length() != 20){
			return false;
		}else{
			this.sfz = Ulitily.hexStringToByteArray(sfz);
			return true;
		}
	}
	
	protected boolean setMpn(String mpn){
		if(mpn.length() != 12){
			return false;
		}else{
			this.mpn = Ulitily.hexStringToByteArray(mpn);
			return true;
		}
	}
	
	protected boolean setImei(String imei){
		if(imei.length() != 16){
			return false;
		}else{
			this.imei = Ulitily.hexStringToByteArray(imei);
			return true;
		}
	}
	
	/**
	 * Expects 22 hex characters for one 11-byte slot.
	 */
	protected boolean setCardUid(int index, String uid){
		boolean error = false;
		error |= index < 0 || index >= USER_CARD_NO_MAX;
		error |= uid.length() != USER_CARD_NO_LEN * 2;
		if(!error){
			this.card[index] = Ulitily.hexStringToByteArray(uid);
			return true;
		}else{
			return false;
		}
	}
	
	public String getDateS(){
		if(!dateValid){
			return null;
		}else{
			return Ulitily.byteArrayToHexString(date);
		}
	}
	
	public String getSfzS(){
		if(!sfzValid){
			return null;
		}else{
			return Ulitily.byteArrayToHexString(sfz);
		}
	}
	
	public String getMpnS(){
		if(!mpnValid){
			return null;
		}else{
			return Ulitily.byteArrayToHexString(mpn);
		}
	}
	
	public String getImeiS(){
		if(!imeiValid){
			return null;
		}else{
			return Ulitily.byteArrayToHexString(imei);
		}
	}
	
	public String getCardUidS(int index){
		if(!cardNumValid[index]){
			return null;
		}else{
			boolean error = false;
			error |= card[index][0] > (USER_CARD_NO_LEN - 1);
			error |= card[index][0] < 0;
			if(!error){
				byte[] data = new byte[card[index][0]];
				System.arraycopy(card[index], 1, data, 0, card[index][0]);
				return Ulitily.byteArrayToHexString(data);
			}else{
				return null;
			}
		}
	}
	
	/**
	 * True when status bit 15 flagged the date; needCertSim and needCertImei report bits 13 and 12
	 * the same way.
	 */
	public boolean needCertDate(){
		return dateValid;
	}
	
	public boolean needCertSim(){
		return mpnValid;
	}
	
	public boolean needCertImei(){
		return imeiValid;
	}
	
	
}
