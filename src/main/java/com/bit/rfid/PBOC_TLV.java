/*
 * Parses a hex string of PBOC card data as nested TLV into one shared tag-to-value map, then reads
 * fixed tags back out as card number, expiry, holder name and ID number, with masked variants.
 * decodeTLV splits the input into byte pairs and reads a one- or two-byte tag and a one- or
 * two-byte length. It stores the value's hex under the tag's hex, recurses into the value when the
 * tag is constructed, and recurses on any bytes left after the element. Getters only see what
 * earlier decodeTLV calls put in the map, and entries pile up across calls unless the map is
 * cleared.
 */
package com.bit.rfid;

import java.util.HashMap;
import java.util.Map;

/**
 * 银行卡 PBOC TLV 数据解析
 * 
 * 常用标签
 * 			57   二磁道等效数据
 * 			5F20 持卡人姓名
 * 			9F61 证件号
 * 			9F62 证件类型
 * 			9F79 电子现金余额
 */
@Deprecated
public class PBOC_TLV {
	
	/**
	 * Keys are tag bytes in hex exactly as written in the input (so case matters for the getters),
	 * values are the value bytes in hex; the same map also holds the "uuid" entry.
	 */
	private final Map<String,String> tlvMap;
	
	public PBOC_TLV() {
		tlvMap = new HashMap<String, String>();
	}
	
	/**
	 * 解析TLV（tag标签+length长度+value值），结果存入tlvMap
	 * @param data 16进制字符串
	 * @param len 数据字节数
	 */
	public void decodeTLV(String data,int len){
		// Empty input ends the recursion; an odd trailing hex digit is dropped by the integer
		// division.
		if(data.length()>0){
			// Splits into two-digit byte strings, e.g. "9F620100" becomes ["9F","62","01","00"].
			String[] arr = new String[data.length()/2];
			for(int i =0;i<data.length()/2;i++){
				int begin = i * 2;
				int end = begin + 2;
				arr[i] = data.substring(begin, end);
			}
			if(arr.length < 2){
				return;
			}
			
			// Bit 0x20 of the first tag byte marks a constructed tag whose value is parsed again
			// as TLV, e.g. 0x70 & 0x20 = 0x20 (constructed) while 0x57 & 0x20 = 0 (primitive).
			if((Integer.valueOf(arr[0], 16)&0x20) == 0x20){//0x20位判断是否是结构型
				// Low five bits all set means a two-byte tag, so the key is arr[0]+arr[1] and the
				// length sits in arr[2], e.g. 0x5F & 0x1F = 0x1F gives key "5F20".
				if((Integer.parseInt(arr[0], 16)&0x1f) == 0x1f){ //判断标签1个字节还是2个字节
					StringBuilder val = new StringBuilder();
					int tagLen;
					if(arr.length < 3){
						return;
					}
					// A length byte of 129 (0x81) means the real length is in the next byte,
					// pushing the value start one byte later; any other length byte is used
					// directly as the length.
					if(Integer.valueOf(arr[2], 16) == 129){//判断长度
						if(arr.length < 4){
							return;
						}
						tagLen = Integer.valueOf(arr[3], 16);
					}else{
						tagLen = Integer.valueOf(arr[2], 16);
					}
					int valueStart = Integer.valueOf(arr[2], 16) == 129 ? 4 : 3;
					// A value running past the data is not stored, and nothing after it is parsed.
					if(valueStart + tagLen > arr.length){
						return;
					}
					
					for(int j =valueStart; j < (valueStart + tagLen); j++){
						val.append(arr[j]);
					}
					tlvMap.put(arr[0]+arr[1], val.toString());
					// Children of a constructed tag go into the same flat map as their parent.
					decodeTLV(val.toString(),val.length()/2);
					if(len>(tagLen + 4)){
						StringBuilder sb = new StringBuilder();
						for(int jj=(valueStart + tagLen); jj<arr.length;jj++){
							sb.append(arr[jj]);
						}
						decodeTLV(sb.toString(),arr.length);
					}
				}else{
					StringBuilder val = new StringBuilder();
					int tagLen;
					if(Integer.valueOf(arr[1], 16)==129){//判断长度
						if(arr.length < 3){
							return;
						}
						tagLen = Integer.valueOf(arr[2], 16);
					}else{
						tagLen = Integer.valueOf(arr[1], 16);
					}
					int valueStart = Integer.valueOf(arr[1], 16) == 129 ? 3 : 2;
					if(valueStart + tagLen > arr.length){
						return;
					}
					for(int j =valueStart;j < (valueStart + tagLen); j++){
						val.append(arr[j]);
					}
					tlvMap.put(arr[0], val.toString());
					decodeTLV(val.toString(),val.length()/2);
					if(len>(valueStart + tagLen)){
						StringBuilder sb = new StringBuilder();
						for(int jj=(valueStart + tagLen); jj < arr.length; jj++){
							sb.append(arr[jj]);
						}
						decodeTLV(sb.toString(),arr.length);
					}
				}
			}else{
				// Primitive tags are stored as they are; their values are not parsed further.
				if((Integer.valueOf(arr[0], 16) & 0x1f) ==0x1f){
					StringBuilder val = new StringBuilder();
					int tagLen;
					if(arr.length < 3){
						return;
					}
					// Worked case: for ["9F","62","01","00"], 0x9F is primitive and two-byte,
					// arr[2]=1 so tagLen=1 and valueStart=3, giving key "9F62" with value "00".
					if(Integer.valueOf(arr[2], 16) == 129){
						if(arr.length < 4){
							return;
						}
						tagLen = Integer.valueOf(arr[3], 16);
					}else{
						tagLen = Integer.valueOf(arr[2], 16);
					}
					int valueStart = Integer.valueOf(arr[2], 16) == 129 ? 4 : 3;
					if(valueStart + tagLen > arr.length){
						return;
					}
					
					for(int j =valueStart;j<(valueStart+tagLen);j++){
						val.append(arr[j]);
					}
					tlvMap.put(arr[0]+arr[1], val.toString());
					// Bytes after this element are parsed as the next sibling, passing the
					// remaining byte count.
					if(len>(valueStart + tagLen)){
						StringBuilder sb = new StringBuilder();
						for(int jj =valueStart+tagLen; jj < arr.length;jj++){
							sb.append(arr[jj]);
						}
						decodeTLV(sb.toString(),arr.length-(valueStart+tagLen));
						
					}
				}else{
					StringBuilder val = new StringBuilder();
					int tagLen;
					if(Integer.valueOf(arr[1], 16) == 129){
						if(arr.length < 3){
							return;
						}
						tagLen = Integer.valueOf(arr[2], 16);
					}else{
						tagLen = Integer.valueOf(arr[1], 16);
					}
					int valueStart = Integer.valueOf(arr[1], 16) == 129 ? 3 : 2;
					if(valueStart + tagLen > arr.length){
						return;
					}
					for(int j =valueStart;j< (valueStart+tagLen);j++){
						val.append(arr[j]);
					}
					// A repeated tag overwrites the earlier value. The map is not cleared here, so
					// entries from previous calls remain.
					tlvMap.put(arr[0], val.toString());
					if(len>(valueStart + tagLen)){
						StringBuilder sb = new StringBuilder();
						for(int jj =valueStart+tagLen;jj< arr.length;jj++){
							sb.append(arr[jj]);
						}
						decodeTLV(sb.toString(),arr.length-(valueStart+tagLen));
					}
				}
			}
		}
	}
	
	public String getUuid(){
		return tlvMap.get("uuid");
	}
	public void setUuid(String uuid){
		tlvMap.put("uuid", uuid);
	}

	/**
	 * Returns the live map, so changes made through it are seen by every getter.
	 */
	public Map<String, String> getTlvMap() {
		return tlvMap;
	}
	
	/***
	 * 将字节数组逐字节转换为字符串
	 * 
	 * @param b 字节数组
	 * @return 字符串
	 */
	private String bytetoString(byte[] b) {
		// Each byte is cast straight to char, so bytes above 0x7F sign-extend into chars U+FF80 to
		// U+FFFF.
		String result = "";
		for (byte value : b) {
			result += (char) value;
		}
		return result;
	}

	/***
	 * 16进制字符串按GBK解码成字符串
	 * 
	 * @param s
	 *            需要转换的16进制字符串
	 * @return 解码后的字符串
	 */
	private static String toStringHex(String s) {
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			try {
				// A pair that fails to parse is printed and left as 0 in the array.
				bytes[i] = (byte) (0xff & Integer.parseInt(s.substring(
						i * 2, i * 2 + 2), 16));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// If GBK decoding fails the hex input itself is returned.
			s = new String(bytes, "gbk");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return s;
	}

	/***
	 * 十六进制字符串转换成 byte 数组
	 * 
	 * @param hexStr
	 *            需要转换的16进制字符串
	 * @return byte 数组
	 */
	private byte[] hexStr2Bytes(String hexStr) {
		int len = hexStr.length();
		int byteArrLen = len / 2;
		byte[] byteArr = new byte[byteArrLen];
		for (int i = 0; i < byteArrLen; i++) {
			// Byte.decode takes only 0x00 to 0x7F here and throws NumberFormatException above
			// that, so the input must hold ASCII-range bytes.
			String s = "0x" + hexStr.substring(i * 2, i * 2 + 1)
					+ hexStr.substring(i * 2 + 1, i * 2 + 2);
			byteArr[i] = Byte.decode(s);
		}
		return byteArr;
	}

	public String getMSD2() {
		return tlvMap.get("57");
	}

	public String getName() {
		return tlvMap.get("5F20");
	}

	public String getIdenType() {
		return tlvMap.get("9F62");
	}

	protected String getIdenNum() {
		return tlvMap.get("9F61");
	}

	public String getQpbocValue() {
		return tlvMap.get("9F79");
	}

	public String getNameAsii() {
		String name = getName();
		if (name == null) {
			return null;
		}

		// A value starting with hex 2020 (two space bytes) is treated as having no name.
		if (name.startsWith("2020")) {
			return null;
		}
		return toStringHex(name);
	}

	public String getNameAsiiMask() {
		String name = getNameAsii();
		if (name == null) {
			return null;
		}
		// Replaces the last character with '*'; an empty decoded name makes substring throw.
		name = name.substring(0, name.length() - 1) + "*";
		return name;
	}

	public String getIdenNumAsii() {
		String idenNum = getIdenNum();
		if (idenNum == null) {
			return null;
		}

		// Space-padded ID values, starting with 2020, are treated as absent.
		if (idenNum.startsWith("2020")) {
			return null;
		}
		return bytetoString(hexStr2Bytes(idenNum));
	}

	public String getIdenNumAsiiMask() {
		String idenNum = getIdenNumAsii();
		if (idenNum == null) {
			return null;
		}

		// Masks the last four characters; fewer than four makes substring throw.
		idenNum = idenNum.substring(0, idenNum.length() - 4) + "****";
		return idenNum;
	}

	public String getPAN() {
		String msd2 = getMSD2();
		if (msd2 == null) {
			return null;
		}

		// The card number is everything before the first 'D' separator, e.g. "1234D2512..." gives
		// "1234".
		if (msd2.contains("D")) {
			return msd2.substring(0, msd2.indexOf("D"));
		}
		return null;
	}

	public String getValidDate() {
		String msd2 = getMSD2();
		if (msd2 == null) {
			return null;
		}

		if (msd2.contains("D")) {
			// The four digits after 'D' are read as YYMM and returned as MM/YY, e.g. "D2512" gives
			// "12/25"; fewer than four digits after 'D' throw.
			String date = msd2.substring(msd2.indexOf("D") + 1, msd2
					.indexOf("D") + 1 + 4);
			return date.substring(2, 4) + "/" + date.substring(0, 2);
		}
		return null;
	}

	public String getPANMask() {
		String pan = getPAN();
		if (pan == null) {
			return null;
		}
		// Keeps all but the last four digits; a card number shorter than four throws.
		return pan.substring(0, pan.length() - 4) + "****";
	}

	/**
	 * 测试输出
	 */
	public void main() {
		String[] samples = { "701657116230351803108535D2312220046000000F9F1F00",
				"701B61194F08A000000333010101500A50424F43204445424954870101",
				"703557136259656850059035D22032010000094300000F9F610F3531303630323735313231393638339F6201005F20074C4920594F4E47",
				"706757136228480128064593873D23062218807210000F9F1F4F20202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020",
				"703A57136259653504384869D21082010000055800000F9F61123431303532323139373930333036313631389F6201005F20094855414E47204A4945",
				"703057136226880027707587D19092011261324200000F9F1F18313236313330303030303030303030323230303030303030",
				"707457136214837551719937D24052201195000045028F9F0B2D2020202020202020202020202020202020202020202020202020202020202020202020202020202020202020209F6128202020202020202020202020202020202020202020202020202020202020202020202020202020209F620120",
				"706457136212264000004243164D23072200819991061F5F201420202020202020202020202020202020202020209F1F183030303631303030303030303030303038313030303030305F3401019F61122020202020202020202020202020202020209F620120",
				"70229F61123531303630323139353230313234363834589F6201005F2006CDF4CCECBBDD", };

		for (String s : samples) {
			// Clearing is needed because decodeTLV adds to the map without removing earlier
			// entries.
			tlvMap.clear();
			decodeTLV(s, s.length() / 2);
			for (String key : tlvMap.keySet()) {
				System.out.println(key + " : " + tlvMap.get(key));
			}
			System.out.println("MSD2:" + getMSD2());
			System.out.println("卡号:" + getPAN());
			System.out.println("卡号:" + getPANMask());
			System.out.println("有效期:" + getValidDate());

			System.out.println("姓名:" + getName());
			System.out.println("姓名:" + getNameAsii());
			System.out.println("姓名:" + getNameAsiiMask());
			System.out.println("身份类型:" + getIdenType());
			System.out.println("身份证号:" + getIdenNum());
			System.out.println("身份证号:" + getIdenNumAsii());
			System.out.println("身份证号:" + getIdenNumAsiiMask());

		}
	}
	
}
