/*
 * Drives administration of the RFID reader returned by RFIDReader.getInstance(): reading its
 * serial, setting its power-off timer, sampling its supply ADC, and writing or deleting the date,
 * SIM, IMEI, ID-card and card bindings it checks. Each request is a hex command prefix from
 * ADMIN_CTRL, optionally followed by parameter hex digits, converted with
 * Ulitily.hexStringToByteArray and sent with transceive. Errors are caught per request, printed to
 * stderr, and turned into null, -1 or false rather than thrown. Both certReader paths run in the
 * fixed order date, SIM, IMEI and stop at the first failed step, while the password and binding
 * methods all go through adminProc by a numeric type code.
 */
package com.bit.rfid;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReaderManager {
	/**
	 * Hex command prefixes; callers append parameter hex digits, such as a yyyyMMdd date after
	 * CERT_DATE, before converting the whole string to bytes.
	 */
	private class ADMIN_CTRL
	{
		private static final String GET_READER_SN        = "0104";      //获取读写器SN号
		
		private static final String READER_VOLTAGE_MEASURE   = "100F";     //读写器电源监测，读写器内部ADC采样值
		private static final String PASS_CHECK               = "120F";     //检验管理口令
		private static final String PASS_CHANGE              = "140F";     //修改管理口令
		
		private static final String CERT_STATUS              = "150F";     //读取认证状态
		private static final String CERT_DATE                = "160F00";   //写入读写器日期
		private static final String PASS_READ                = "130F";     //读取管理口令
				
		private static final String CERT_INFO_READ_STATUS    = "150F";       //读取认证状态
		private static final String CERT_INFO_READ_ALL       = "170F00";     //读取读写器SIM卡号、国际移动设备识别码、日期
		private static final String CERT_INFO_READ_DATE      = "170F01";     //读取读写器日期
		private static final String CERT_SIM                 = "170F02";     //认证SIM卡号
		private static final String CERT_INFO_READ_SIM       = "170F03";     //读取SIM卡号
		private static final String CERT_IMEI                = "170F03";     //认证国际移动设备识别码
		private static final String CERT_INFO_READ_IMEI      = "170F04";     //读取国际移动设备识别码
		private static final String CERT_INFO_READ_SFZ       = "170F02";     //读取绑定的身份证
		private static final String CERT_INFO_READ_CARD      = "170F05";     //读取绑定的卡内容
		
		
		private static final String CERT_INFO_WRITE_DATE     = "180F01";      //写入日期
		private static final String CERT_INFO_WRITE_SIM      = "180F03";      //写入SIM
		private static final String CERT_INFO_WRITE_IMEI     = "180F04";      //写入IMEI
		private static final String CERT_INFO_WRITE_SFZ      = "180F02";      //绑定身份证
		private static final String CERT_INFO_WRITE_CARD     = "180F05";      //绑定卡
		private static final String CERT_INFO_READ_WRITE_SFZ = "180F06";      //读、写绑定身份证
		private static final String CERT_INFO_READ_WRITE_CARD= "180F0752";    //读、写绑定卡号
		
		private static final String CERT_INFO_DELETE_ALL   = "190F00";      //删除所有绑定信息
		private static final String CERT_INFO_DELETE_DATE  = "190F01";      //删除日期
		private static final String CERT_INFO_DELETE_SFZ   = "190F02";      //删除绑定身份证
		private static final String CERT_INFO_DELETE_SIM   = "190F03";      //删除绑定SIM卡
		private static final String CERT_INFO_DELETE_IMEI  = "190F04";      //删除绑定IMEI
		private static final String CERT_INFO_DELETE_CARD  = "190F05";      //删除绑定卡号
		private static final String CERT_INFO_READ_DELETE_SFZ = "190F06";   //读取\删除绑定身份证
		private static final String CERT_INFO_READ_DELETE_CARD = "190F0752"; //读取\删除绑定卡号
	}
	
	public static String getReaderSn()
	{
		// Returns the reader's reply as a hex string, or null when control throws.
		RFIDReader mReader =  RFIDReader.getInstance();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			mReader.control(ReaderExtra.GET_MSN, out);
			return Ulitily.byteArrayToHexString(out.toByteArray());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return null;
	}
	
	public static void setReaderPowerOffTime(String time)
	{
		RFIDReader mReader =  RFIDReader.getInstance();
		try {
			// time is appended unchecked, so it must already be hex digits in the form the reader
			// expects; setReaderPowerOffTimeSec builds a four-digit one.
			mReader.transceive("050f03"+time);
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}
	
	public static void setReaderPowerOffTimeSec(int sec)
	{
		RFIDReader mReader =  RFIDReader.getInstance();
		
		// The value sent is sec*5 and must fit 0x7fff (32767), so any sec above 6553 returns
		// silently with nothing sent.
		if(sec*5>0x7fff){
			return ;
		}
		
		String strtime = "";
		String hex = Integer.toHexString(sec*5); 
		System.out.println(hex);
		// Left-pads to four hex digits: sec=60 gives 300, hex "12c", padded "012c", so
		// "050f03012c" is sent.
		if(hex.length()==1){
			strtime = "000"+hex;
		}else if(hex.length()==2){
			strtime = "00"+hex;
		}else if(hex.length()==3){
			strtime = "0"+hex;
		}else{
			strtime = hex;
		}
		System.out.println(strtime);
		try {
			mReader.transceive("050f03"+strtime);
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}
	
	
	/**
	 * Gives the first reply byte as unsigned 0..255, so a raw 0xB0 reads as 176 rather than -80;
	 * -1 is kept for a failed transceive, which both voltage methods test for.
	 */
	private static int getReaderPower()
	{
        byte[] SendBuffer;
        RFIDReader mReader =  RFIDReader.getInstance();
        SendBuffer = Ulitily.hexStringToByteArray(ADMIN_CTRL.READER_VOLTAGE_MEASURE);
        
        byte[] RecvBuffer = null;
		try {
			RecvBuffer = mReader.transceive(SendBuffer);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return -1;
		}
		System.err.println("getReaderPower:"+RecvBuffer[0]);
		return (RecvBuffer[0]&0xff);
	}
	
	//mV
	protected static int getReaderVoltage()
	{
		// The multiply comes before the divide so integer math keeps precision: adc 160 gives
		// 160*4900 = 784000, /256 = 3062 mV after truncation.
		int adc = getReaderPower();
		if(adc<0){
			return -1;
		}
		//ADC_OUT=VIN * 256/4900    VIN单位：mV
		//VIN = ADC_OUT * 4900/256
		return  adc * 4900/256;
	}
	
	public static int getReaderVoltageLevel()
	{
		int adc = getReaderPower();
		if(adc<0){
			return -1;
		}
		int level = 0;
		
		//ADC 146..178 对应 0..100%
		adc -= 146;
		// Maps adc linearly over the 32-step span: adc 162 gives 16*100/32 = 50; adc 200 gives 168
		// and adc 140 gives -18, which the clamp below pins to 100 and 0.
		level = adc*100/32;
		
		if(level>100){
			level=100;
		}else if(level<0){
			level=0;
		}
	
		return level;
	}
	
	public static AdminInfo getReaderAdminInfo()
	{
		byte[] SendBuffer;
        byte[] RecvBuffer = null;
		RFIDReader mReader =  RFIDReader.getInstance();
        // Sends the read-all query and passes the raw reply bytes to AdminInfo to parse; null
        // signals only a failed transceive.
        SendBuffer = Ulitily.hexStringToByteArray(ADMIN_CTRL.CERT_INFO_READ_ALL);
        try {
			RecvBuffer = mReader.transceive(SendBuffer);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return null;
		}
		return new AdminInfo(RecvBuffer);
	}
	
	/**
	 * Chooses which steps to run from an AdminInfo obtained beforehand, for example from
	 * getReaderAdminInfo, and ignores every reply. A false return can leave earlier steps already
	 * applied on the reader.
	 */
	protected static boolean certReader(AdminInfo ai,String pwd,String sim,String imei)
	{
        byte[] SendBuffer;
		RFIDReader mReader =  RFIDReader.getInstance();
		if(ai.needCertDate()){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// The date comes from the local clock, formatted in the default time zone.
			Date gDate = new Date(System.currentTimeMillis());
			String date = sdf.format(gDate);
			System.out.println("data:"+date);
			// The 8-digit yyyyMMdd string is read as hex, so it packs into 4 bytes with two digits
			// per byte, after the date-write command prefix.
			SendBuffer = Ulitily.hexStringToByteArray(ADMIN_CTRL.CERT_DATE+date);
	        try {
				mReader.transceive(SendBuffer);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				return false;
			}
		}
		
		if(ai.needCertSim()){
			if(sim==null)
				return false;
			
			// An 11-digit SIM gets a trailing 0 to make an even 12 digits; 12 digits go as they
			// are, and any other length fails before anything is sent.
			if(sim.length()==11){
				SendBuffer = Ulitily.hexStringToByteArray(ADMIN_CTRL.CERT_SIM+sim+"0");
			}else if(sim.length()==12){
				SendBuffer = Ulitily.hexStringToByteArray(ADMIN_CTRL.CERT_SIM+sim);
			}else{
				return false;
			}
	        try {
				mReader.transceive(SendBuffer);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				return false;
			}
		}
		
		if(ai.needCertImei()){
			if(imei==null)
				return false;
			
			// Same rule for the IMEI: 15 digits are padded with a 0 to 16, 16 pass unchanged, and
			// other lengths return false.
			if(imei.length()==15){
				SendBuffer = Ulitily.hexStringToByteArray(ADMIN_CTRL.CERT_IMEI+imei+"0");
			}else if(imei.length()==16){
				SendBuffer = Ulitily.hexStringToByteArray(ADMIN_CTRL.CERT_IMEI+imei);
			}else{
				return false;
			}
	        try {
				mReader.transceive(SendBuffer);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Asks the reader for its status first and reads the pending steps from bits of the first
	 * reply byte: bit 7 date, bit 5 SIM, bit 4 IMEI. A status of 0xB0 (1011 0000) runs all three
	 * steps; 0x20 runs only the SIM step.
	 */
	private static boolean certReader_adm(String pwd,String sim,String imei)
	{
        byte[] SendBuffer;
        byte[] RecvBuffer = null;
		RFIDReader mReader =  RFIDReader.getInstance();
		
		System.out.println("CERT_STATUS");
		SendBuffer = Ulitily.hexStringToByteArray(ADMIN_CTRL.CERT_STATUS);
        try {
			RecvBuffer = mReader.transceive(SendBuffer);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return false;
		}
        //每一步的应答都带回最新的认证状态
        byte cert_date = (byte) ((RecvBuffer[0] >> 7) & 0x01);
        
		// The right shift sign-extends the byte, but masking with 0x01 leaves only 0 or 1, so each
		// test sees just that bit.
		if(cert_date>0){
			System.out.println("date:");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Date gDate = new Date(System.currentTimeMillis());
			String date = sdf.format(gDate);
			SendBuffer = Ulitily.hexStringToByteArray(ADMIN_CTRL.CERT_DATE+date);
	        try {
				RecvBuffer = mReader.transceive(SendBuffer);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				return false;
			}
		}
		
		// Read from whichever reply arrived last: the date-write reply when that step ran,
		// otherwise the status reply.
		byte cert_sim = (byte) ((RecvBuffer[0] >> 5) & 0x01);
		if(cert_sim>0){
			if(sim==null)
				return false;
			
			if(sim.length()==11){
				SendBuffer = Ulitily.hexStringToByteArray(ADMIN_CTRL.CERT_SIM+sim+"0");
			}else if(sim.length()==12){
				SendBuffer = Ulitily.hexStringToByteArray(ADMIN_CTRL.CERT_SIM+sim);
			}else{
				return false;
			}
	        try {
				RecvBuffer = mReader.transceive(SendBuffer);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				return false;
			}
		}
		
		// Likewise taken from the SIM reply when the SIM step ran.
		byte cert_imei = (byte) ((RecvBuffer[0] >> 4) & 0x01);
		if(cert_imei>0){
			if(imei==null)
				return false;
			
			if(imei.length()==15){
				SendBuffer = Ulitily.hexStringToByteArray(ADMIN_CTRL.CERT_IMEI+imei+"0");
			}else if(imei.length()==16){
				SendBuffer = Ulitily.hexStringToByteArray(ADMIN_CTRL.CERT_IMEI+imei);
			}else{
				return false;
			}
	        try {
				RecvBuffer = mReader.transceive(SendBuffer);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				return false;
			}
		}
		return true;
	}
	public static boolean certReader(String sim,String imei)
	{
		// Passes an empty password through to the status-driven flow.
		return certReader_adm("", sim,imei);
	}
	
	

	
	/**
	 * The instance methods from here on each map to one adminProc type code and need a
	 * ReaderManager object, unlike the static methods above.
	 */
	public boolean checkReaderAdminPass(String pwd)
	{
		return adminProc(1,pwd);
	}
	
	public boolean changeReaderAdminPass(String pwd)
	{
		return adminProc(2,pwd);
	}
	
	public boolean setReaderAdmin(String sim,String imei)
	{
		// Writes the SIM, then the IMEI; a null argument skips that write, and a failed SIM write
		// returns false without trying the IMEI. With both null, nothing is sent and true is
		// returned.
		boolean ret = true;
		if(sim!=null)
			ret = adminProc(9, sim);

		if(!ret)
			return false;
		
		if(imei!=null)
			ret = adminProc(11, imei);
		
		if(!ret)
			return false;
		
		return true;
	}
	
	public boolean setReaderBindSim(String sim)
	{
		return adminProc(9, sim);
	}
	
	public boolean setReaderBindImei(String imei)
	{
		return adminProc(11, imei);
	}
	
	public boolean setReaderBindSfz(String sfz)
	{
		return adminProc(16, sfz);
	}
	
	public boolean setReaderBindCard(String card)
	{
		return adminProc(17, card);
	}
	
	public boolean setReaderBindSfz()
	{
		// The no-argument overloads send a fixed command with no parameter digits.
		return adminProc(7, null);
	}

	public boolean setReaderBindCard()
	{
		return adminProc(13, null);
	}
	
	public boolean delReaderAdmin(String sim,String imei)
	{
		// Mirrors setReaderAdmin with the delete codes 10 and 12, in the same SIM-then-IMEI order.
		boolean ret = true;
		if(sim!=null)
			ret = adminProc(10, sim);
		
		if(!ret)
			return false;
		
		if(imei!=null)
			ret = adminProc(12, imei);
		
		if(!ret)
			return false;
		
		return true;
	}
	
	public boolean delReaderBindSim(String sim)
	{
		return adminProc(10, sim);
	}
	
	public boolean delReaderBindImei(String imei)
	{
		return adminProc(12, imei);
	}
	
	public boolean delReaderBindSfz(String sfz)
	{
		return adminProc(18, sfz);
	}
	
	public boolean delReaderBindCard(String card)
	{
		return adminProc(19, card);
	}
	
	public boolean delReaderBindSfz()
	{
		return adminProc(15, null);
	}

	public boolean delReaderBindCard()
	{
		return adminProc(14, null);
	}
	
	/**
	 * Builds the command string for a type code and sends it, ignoring the reply, so true means
	 * only that transceive did not throw. A code with no case leaves SendString empty, and the
	 * check below then sends nothing and still returns true.
	 */
	private boolean adminProc(int type,String param)
	{
        byte[] SendBuffer;
        String SendString = "";
		RFIDReader mReader =  RFIDReader.getInstance();
		switch(type)
		{
			case 1:{ //检验管理口令
				SendString = ADMIN_CTRL.PASS_CHECK + param;
				break;
			}
			case 2:{ //修改管理口令
				SendString = ADMIN_CTRL.PASS_CHANGE + param;
				break;
			}
			case 4:{ //删除所有绑定信息
				SendString = ADMIN_CTRL.CERT_INFO_DELETE_ALL;
				break;
			}
			case 6:{ //删除日期
				SendString = ADMIN_CTRL.CERT_INFO_DELETE_DATE;
				break;
			}
			case 7:{ //读、写绑定身份证
				SendString = ADMIN_CTRL.CERT_INFO_READ_WRITE_SFZ;
				break;
			}
			case 8:{ //删除绑定身份证
				SendString = ADMIN_CTRL.CERT_INFO_DELETE_SFZ+param;
				break;
			}
			case 9:{ //写入SIM
				// Appends one 0 digit whatever param's length, so an 11-digit SIM becomes 12
				// digits; the IMEI write in case 11 does the same.
				SendString = ADMIN_CTRL.CERT_INFO_WRITE_SIM + param+"0";
				break;
			}
			case 10:{ //删除绑定SIM卡
					SendString = ADMIN_CTRL.CERT_INFO_DELETE_SIM + param;
				break;
			}
			case 11:{ //写入IMEI
				SendString = ADMIN_CTRL.CERT_INFO_WRITE_IMEI + param+"0";
				break;
			}
			case 12:{ //删除绑定IMEI
				SendString = ADMIN_CTRL.CERT_INFO_DELETE_IMEI + param;
				break;
			}
			case 13:{ //读、写绑定卡号
				SendString = ADMIN_CTRL.CERT_INFO_READ_WRITE_CARD;
				break;
			}
			case 14:{ //读取\删除绑定卡号
				SendString = ADMIN_CTRL.CERT_INFO_READ_DELETE_CARD;
				break;
			}
			case 15:{ //读取\删除绑定身份证
				SendString = ADMIN_CTRL.CERT_INFO_READ_DELETE_SFZ ;
				break;
			}
			case 16:{ //绑定身份证
				SendString = ADMIN_CTRL.CERT_INFO_WRITE_SFZ + param;
				break;
			}
			case 17:{ //绑定卡
				SendString = ADMIN_CTRL.CERT_INFO_WRITE_CARD + param ;
				break;
			}
			case 18:{ //删除绑定身份证
				SendString = ADMIN_CTRL.CERT_INFO_DELETE_SFZ + param ;
				break;
			}
			case 19:{ //删除绑定卡号
				SendString = ADMIN_CTRL.CERT_INFO_DELETE_CARD + param ;
				break;
			}
			case 20:{ //读取认证状态
				SendString = ADMIN_CTRL.CERT_STATUS ;
				break;
			}
		}
		if(!SendString.isEmpty()){
	        SendBuffer = Ulitily.hexStringToByteArray(SendString);
			try {
				mReader.transceive(SendBuffer);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				return false;
			}
		}
		
		return true;
	}
}
