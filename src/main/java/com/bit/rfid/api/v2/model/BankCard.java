/*
 * Parses hex-encoded TLV card responses into a tag-to-value map, and the getters derive card
 * number, holder name, expiry and identity fields from entries in that map. Each decodeToMap call
 * adds to the same map, so the getters return values only once the responses holding those tags
 * have been decoded.
 */
package com.bit.rfid.api.v2.model;

import com.bit.rfid.Ulitily;

import java.util.HashMap;
import java.util.Map;

public class BankCard extends SimpleCard {
	/**
	 * Keys are tag hex, one byte or two; a repeated tag overwrites the earlier value.
	 */
	private final Map<String,String> tlvMap = new HashMap<String,String>();
	
	private String cardNum;
	private String cardName;
	private String msd2;
	private String validDate;
	private String idenType;
	private String idenNum;
	
	/**
	 * Splits the hex into two-character bytes, reads one tag, length and value, stores it, then
	 * recurses on nested and trailing data. Example: decodeToMap("700557031234D5", 7) finds
	 * constructed tag 70 with length 5, stores 70 → 57031234D5, then decodes that value and stores
	 * 57 → 1234D5. Input that is too short for the declared length returns without storing
	 * anything.
	 */
	public void decodeToMap(String response, int len) {
		if(response.length()>0){
			String[] subByte = new String[response.length()/2]; 
			for (int i = 0; i < response.length()/2; i++) {   
				subByte[i] = response.substring( 2 * i, 2 * i + 2);  
			} 
			if(subByte.length < 2)
				return;
			// Bit 0x20 clear marks a primitive tag: its value is stored but not decoded further.
			if((Integer.valueOf(subByte[0], 16) & 0x20)!=0x20){
			// Low five bits all set mean a two-byte tag, so the length byte sits at index 2
			// instead of 1.
			if((Integer.parseInt(subByte[0],16)&0x1f)==0x1f){
				if(subByte.length < 3)
					return;
				StringBuilder val = new StringBuilder();
				int value_len = Integer.valueOf(subByte[2], 16);
			    int start = 3, end;
			    // A 0x81 length byte takes the length from the next byte, and the value starts one
			    // byte later.
			    if(Integer.valueOf(subByte[2], 16)==0x81){
			    	if(subByte.length < 4)
			    		return;
			    	value_len = Integer.valueOf(subByte[3], 16);
			    	start = 4;
			    }
			    end = start + value_len;
			    if(end > subByte.length)
			    	return;
			    for (int i = start; i < end; i++) {
			        val.append(subByte[i]);
			    }
			    tlvMap.put(new StringBuilder(subByte[0]).append(subByte[1]).toString(), val.toString());
			    // The len argument, not the byte count, decides whether the bytes after this
			    // element are decoded as further elements.
			    if(len>end){
					StringBuilder msg = new StringBuilder();
					for(int i=end;i<subByte.length;i++)
						msg.append(subByte[i]);
					decodeToMap(msg.toString(), subByte.length-end);
				}
			}else{
				StringBuilder val = new StringBuilder();
				int value_len = Integer.valueOf(subByte[1], 16);
			    int start = 2, end;
			    if(Integer.valueOf(subByte[1], 16)==0x81){
			    	if(subByte.length < 3)
			    		return;
			    	value_len = Integer.valueOf(subByte[2], 16);
			    	start = 3;
			    }
			    end = start + value_len;
			    if(end > subByte.length)
			    	return;
			    for (int i = start; i < end; i++) {
			        val.append(subByte[i]);
			    }
			    tlvMap.put(subByte[0], val.toString());
			    if(len>end){
					StringBuilder msg = new StringBuilder();
					for(int i=end;i<subByte.length;i++)
						msg.append(subByte[i]);
					decodeToMap(msg.toString(), subByte.length-end);
				}
			}
			}else{
				// Constructed tag: its value is stored and also decoded, so the child elements
				// land in the same map.
				if((Integer.valueOf(subByte[0], 16) & 0x1f)==0x1f){
					if(subByte.length < 3)
						return;
					StringBuilder val = new StringBuilder();
					int value_len = Integer.valueOf(subByte[2], 16);
				    int start = 3, end;
				    if(Integer.valueOf(subByte[2], 16)==0x81){
				    	if(subByte.length < 4)
				    		return;
				    	value_len = Integer.valueOf(subByte[3], 16);
				    	start = 4;
				    }
				    end = start + value_len;
				    if(end > subByte.length)
				    	return;
				    for (int i = start; i < end; i++) {
				        val.append(subByte[i]);
				    }
				    tlvMap.put(new StringBuilder(subByte[0]).append(subByte[1]).toString(), val.toString());
				    decodeToMap(val.toString(),val.length()/2);
				    if(len>value_len+4){
						StringBuilder msg = new StringBuilder();
						for(int i=end;i<subByte.length;i++)
							msg.append(subByte[i]);
						decodeToMap(msg.toString(), subByte.length);
					}
				}else{
					StringBuilder val = new StringBuilder();
					int value_len = Integer.valueOf(subByte[1], 16);
				    int start = 2, end;
				    if(Integer.valueOf(subByte[1], 16)==0x81){
				    	if(subByte.length < 3)
				    		return;
				    	value_len = Integer.valueOf(subByte[2], 16);
				    	start = 3;
				    }
				    end = start + value_len;
				    if(end > subByte.length)
				    	return;
				    for (int i = start; i < end; i++) {
				        val.append(subByte[i]);
				    }
				    tlvMap.put(subByte[0], val.toString());
				    decodeToMap(val.toString(), val.length()/2);
				    if(len>end){
						StringBuilder msg = new StringBuilder();
						for(int i=end;i<subByte.length;i++)
							msg.append(subByte[i]);
						decodeToMap(msg.toString(), subByte.length);
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when tag 5F20 is absent or its hex starts with 2020; otherwise the hex is
	 * converted by Ulitily.toStringHex.
	 */
	public String getCardName() {
		String hexCardName = tlvMap.get("5F20");
		
		if(hexCardName == null)
			return null;
		
		if(hexCardName.startsWith("2020"))
			return null;
		
		return Ulitily.toStringHex(hexCardName);
	}
	
	public void setCardName(String cardName) {
		this.cardName = cardName;
	}
	
	/**
	 * Returns the tag 57 digits before the first D, e.g. 1234D5 gives 1234; null when the tag is
	 * absent or holds no D.
	 */
	public String getCardNum() {
		String msd2 = getMsd2();
		
		if(msd2==null)
			return null;
		
		if(msd2.contains("D"))
			return msd2.substring(0, msd2.indexOf("D"));
		
		return null;
	}
	
	public void setCardNum(String cardNum) {
		this.cardNum = cardNum;
	}
	
	public String getMsd2() {
		return tlvMap.get("57");
	}
	
	public void setMsd2(String msd2) {
		this.msd2 = msd2;
	}
	
	/**
	 * Takes the four characters after the first D in tag 57 as YYMM and returns MM/YY, e.g.
	 * 1234D2512 gives 12/25. Fewer than four characters after D makes substring throw.
	 */
	public String getValidDate() {
		String msd2 = getMsd2();
		
		if(msd2==null)
			return null;
		
		if(msd2.contains("D")) {
			String date = msd2.substring(msd2.indexOf("D")+1,
					msd2.indexOf("D")+1+"YYMM".length());
			return new StringBuilder(date.substring(2,4)).
					append("/").
					append(date.substring(0,2)).toString();
		}
		
		return null;
	}
	
	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}
	
	/**
	 * The raw hex of tag 9F62, not converted.
	 */
	public String getIdenType() {
		return tlvMap.get("9F62");
	}
	
	public void setIdenType(String idenType) {
		this.idenType = idenType;
	}
	
	/**
	 * Same null rules as getCardName, but for tag 9F61, converted through Ulitily.byte2String.
	 */
	public String getIdenNum() {
		String hexIdenNum = tlvMap.get("9F61");
		
		if(hexIdenNum == null)
			return null;
		
		if(hexIdenNum.startsWith("2020"))
			return null;
		
		return Ulitily.byte2String(Ulitily.hexStringToByteArray(hexIdenNum));
	}
	
	public void setIdenNum(String idenNum) {
		this.idenNum = idenNum;
	}
}
