/*
 * Reads a particulate and climate sensor in two ways: short command strings sent through the
 * RFIDReader singleton, and Property handles taken from the monitor service of the Accessory named
 * "sound". The handles are cached in pmProperty, and the lock monitor guards that cache and most
 * Accessory calls. The getSimplePmInfo variants first get handles from an initializer, then read
 * their values into a PmModel. When a read fails, resetProperty clears the cache and sends a
 * disconnect, so the next initializer opens the accessory again and fetches fresh handles.
 */
package com.bit.rfid;

import android.content.Context;

import com.bit.rfid.SubExceptions.IOException;
import com.bit.rfid.SubExceptions.NoSuchCommandException;
import com.bit.rfid.SubExceptions.UndefinedException;
import com.bit.rfid.api.v2.model.PmModel;

public class Pm25Sensor {
	
	/**
	 * These are the type codes that initPropertyByType and getSimplePmInfo(Context,int) switch on.
	 * TypeAtmosphere picks the ASSY_PPE_*_TYPE handles, TypeGrain picks the *_PARTICLE_TYPE
	 * handles, and TypeAtmo_Grain takes both. Any other value, such as 0 or 4, falls to the
	 * default branch and behaves like TypeAtmosphere.
	 */
	public static final int TypeAtmosphere =1;//大气环境下
	public static final int TypeGrain=2; // 标准颗粒物
	public static final int TypeAtmo_Grain = 3; //全部
	
	/**
	 * initPropertyByTypeGrain calls initProperty(context) while it already holds this monitor.
	 * That nesting works only because Java monitors are reentrant.
	 */
	public static final Object lock = new Object();
	
	/**
	 * Cached property handles. Whichever initializer fills this first wins. Later initializer
	 * calls return this same array, whatever type they asked for, until resetProperty sets it back
	 * to null; the combined form drops it before each of its two initializers. Six slots normally,
	 * twelve in the combined form.
	 */
	public static Property[] pmProperty;
	
	/**
	 * These strings go to RFIDReader.transceive as they are, except setInterval, which appends the
	 * caller's text to its code.
	 */
	private class Cmd {
		public static final String getInterval =  "010A00";
		public static final String setInterval = "010A01";
		public static final String getADVal = "010A02";
		public static final String getAllVal = "010A08";
		
		public static final String getMode = "020A00";
		public static final String autoModeStart = "020A01";
		public static final String autoModeStop = "020A03";		
	}
	
	/**
	 * Each transceive wrapper returns the reply string, or null when transceive throws. The
	 * exception message is only printed to stdout. Unlike get(), none of these wrappers calls
	 * connect first.
	 */
	public static String getInterval() {
		String ret = null;
		RFIDReader reader = RFIDReader.getInstance();
		try {
			ret = reader.transceive(Cmd.getInterval);
		}
		catch (Exception e) {
			System.out.println("Exception" + e.getMessage());
		}
		
		return ret;
	}
	
	/**
	 * The interval text is concatenated unchanged, so the caller must supply it in the form the
	 * reader expects. The reply is discarded, and a failure only prints a message.
	 */
	public static void setInterval(String interval) {
		RFIDReader reader = RFIDReader.getInstance();
		try {
			reader.transceive(Cmd.setInterval + interval);
		}
		catch (Exception e) {
			System.out.println("Exception" + e.getMessage());
		}
	}
	
	public static String getADVal() {
		String ret = null;
		RFIDReader reader = RFIDReader.getInstance();
		try {
			ret = reader.transceive(Cmd.getADVal);
		}
		catch (Exception e) {
			System.out.println("Exception" + e.getMessage());
		}
		
		return ret;
	}	
	
	public static String getAllVal() {
		String ret = null;
		RFIDReader reader = RFIDReader.getInstance();
		try {
			ret = reader.transceive(Cmd.getAllVal);
		}
		catch (Exception e) {
			System.out.println("错误:" + e.getMessage());
		}
		
		return ret;
	}
	
	public static String getMode() {
		String ret = null;
		RFIDReader reader = RFIDReader.getInstance();
		try {
			ret = reader.transceive(Cmd.getMode);
		}
		catch (Exception e) {
			System.out.println("Exception" + e.getMessage());
		}
		
		return ret;
	}
	
	/**
	 * The reply is dropped and exceptions are swallowed, so these calls never tell the caller
	 * whether the mode changed.
	 */
	public static void autoModeStart() {
		RFIDReader reader = RFIDReader.getInstance();
		try {
			reader.transceive(Cmd.autoModeStart);
		}
		catch (Exception e) {
			System.out.println("Exception" + e.getMessage());
		}
	}
	
	public static void autoModeStop() {
		RFIDReader reader = RFIDReader.getInstance();
		try {
			reader.transceive(Cmd.autoModeStop);
		}
		catch (Exception e) {
			System.out.println("Exception" + e.getMessage());
		}
	}	
	
	
	/**
	 * Returns 0xFFFF when connect() is non-zero, and 0 when there is no reply or the reply is not
	 * exactly one byte. The byte is read unsigned: 0x7F gives 0x007F, 0x80 gives 0x0080.
	 */
	public static char get() {
		int ret =  RFIDReader.getInstance().connect();
		if (ret != 0) {
			return 0xFFFF;
		}
		
		// getADVal maps any exception to null, and that null becomes 0 here. A returned 0 can
		// therefore mean a failed read as well as a real zero reading.
		String val_str = getADVal();
		if (val_str == null) {
			return 0;
		}
		
		// Only a reply that converts to exactly one byte counts as a reading. Anything longer or
		// shorter also gives 0.
		byte[] byte_array = Ulitily.hexStringToByteArray(val_str);
		if (byte_array.length != 1) {
			return 0;
		}
		
		return (char)(byte_array[0] & 0xFF);
	}

    /**
     * Returns -1 when control throws, and otherwise whatever control returns. A failure also drops
     * the cached handles and disconnects through resetProperty.
     */
    public static int getPowerLevel(){
    	int level=-1;
    	try{
    		synchronized(lock) {
    			LogUtil.println("##获取电量开始");
	    		Accessory accessory = Accessory.getInstance("sound");
	    		level= accessory.control(AccessoryDefs.ASSY_CMD_GET_POWER);
	    		LogUtil.println("##获取电量结束");
    		}
    	}catch(Exception e){
    		LogUtil.println("##获取电量错误"+e.getMessage());
    		e.printStackTrace();
    		try {
				resetProperty();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
    	}
    	return level;
    }

	/**
	 * The null check and the creation happen under lock, so concurrent callers end up sharing one
	 * array. Any exception clears the cache and returns null, which is why callers must check for
	 * null before indexing.
	 */
	public static Property[] initProperty() {
		synchronized(lock) {
			if(pmProperty != null){
				LogUtil.println("##已经存在pmProperty");
				return pmProperty;
			}else{
				LogUtil.println("##创建一个pmProperty");
				// The array is stored in pmProperty before it is filled. Callers that go through
				// an initializer wait on lock, so they see it only once it is filled or after it
				// has been reset to null.
				pmProperty=new Property[6];
			}
	    	try{
	    		
	    		Accessory accessory = Accessory.getInstance("sound");  		
	    		accessory.open();	    		
	    		Service service = accessory.getService(AccessoryDefs.ASSY_SVC_MONITOR_TYPE);
	    		// The slot order matters. getSimplePmInfo reads slots 0 to 4 into pm2d5, pm10,
	    		// pm1d0, wendu and shidu, while slot 5 is read only for the call itself.
	    		pmProperty[0] = service.getProperty(AccessoryDefs.ASSY_PPE_PM25_TYPE);
	    		pmProperty[1] = service.getProperty(AccessoryDefs.ASSY_PPE_PM10_TYPE);
	    		pmProperty[2] = service.getProperty(AccessoryDefs.ASSY_PPE_PM1_TYPE);   	    	
	    		pmProperty[3] = service.getProperty(AccessoryDefs.ASSY_PPE_TEMP_TYPE);
	    		pmProperty[4] = service.getProperty(AccessoryDefs.ASSY_PPE_HUMI_TYPE);   		
	    		pmProperty[5] = service.getProperty(AccessoryDefs.ASSY_PPE_ALL_TYPE);
	    		return pmProperty;
	    	}catch(Exception e){
	    		try {
					resetProperty();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
	    		return null;
	    	}
		}
	}
	/**
	 * Same as initProperty(), except that an IOException is rethrown after the reset so the caller
	 * can tell it apart. Every other exception still gives null.
	 */
	public static Property[] initProperty(Context context) throws IOException {
		synchronized(lock) {
			if(pmProperty != null){
				LogUtil.println("##已经存在pmProperty");
				return pmProperty;
			}else{
				LogUtil.println("##创建一个pmProperty");
				pmProperty=new Property[6];
			}
	    	try{  		
	    		Accessory accessory = Accessory.getInstance(context, "sound");     		
	    		accessory.open();	    		
	    		Service service = accessory.getService(AccessoryDefs.ASSY_SVC_MONITOR_TYPE);
	    		pmProperty[0] = service.getProperty(AccessoryDefs.ASSY_PPE_PM25_TYPE);
	    		pmProperty[1] = service.getProperty(AccessoryDefs.ASSY_PPE_PM10_TYPE);
	    		pmProperty[2] = service.getProperty(AccessoryDefs.ASSY_PPE_PM1_TYPE);   	    	
	    		pmProperty[3] = service.getProperty(AccessoryDefs.ASSY_PPE_TEMP_TYPE);
	    		pmProperty[4] = service.getProperty(AccessoryDefs.ASSY_PPE_HUMI_TYPE);   		
	    		pmProperty[5] = service.getProperty(AccessoryDefs.ASSY_PPE_ALL_TYPE);
	    		return pmProperty;
	    	}catch(IOException e){
	    		  		
	    		try {
					resetProperty();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
	    		 throw e;
	    	}catch(Exception e){	    		  		
	    		try {
					resetProperty();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
	    		return null;
	    	}
		}
	}
	

    /**
     * 初始化单独颗粒物属性
     * @param context
     * @return
     * @throws IOException
     */
	public static Property[] initPropertyByTypeGrain(Context context) throws IOException {
		// On NoSuchCommandException this falls back to the atmosphere handles through
		// initProperty(context), in the same six-slot layout, so the caller cannot tell which set
		// it received. An IOException from that fallback escapes because it is thrown inside a
		// catch block. An exception caught by the last clause gives null.
		synchronized(lock) {
			if(pmProperty != null){
				LogUtil.println("##已经存在pmProperty");
				return pmProperty;
			}else{
				LogUtil.println("##创建一个pmProperty");
				pmProperty=new Property[6];
			}
	    	try{  		
	    		Accessory accessory = Accessory.getInstance(context, "sound");     		
	    		accessory.open();	    		
	    		Service service = accessory.getService(AccessoryDefs.ASSY_SVC_MONITOR_TYPE);
	    		pmProperty[0] = service.getProperty(AccessoryDefs.ASSY_PPE_PM25_PARTICLE_TYPE); //pm25
	    		pmProperty[1] = service.getProperty(AccessoryDefs.ASSY_PPE_PM10_PARTICLE_TYPE);//pm10
	    		pmProperty[2] = service.getProperty(AccessoryDefs.ASSY_PPE_PM1_PARTICLE_TYPE);   	    	
	    		pmProperty[3] = service.getProperty(AccessoryDefs.ASSY_PPE_TEMP_TYPE);//温度
	    		pmProperty[4] = service.getProperty(AccessoryDefs.ASSY_PPE_HUMI_TYPE);//湿度   		
	    		pmProperty[5] = service.getProperty(AccessoryDefs.ASSY_PPE_ALL_TYPE);
	    		return pmProperty;
	    	}catch(NoSuchCommandException e) {	

	    		try {
					// The reset empties the cache first. Without it, initProperty(context) would
					// just return the half-filled particle array.
					resetProperty();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
	    		LogUtil.println("##标准颗粒物异常获取大气环境下数据####");
	    		pmProperty=initProperty(context);
	    		return pmProperty;
	    		
	    	}catch(Exception e){	    		  		
	    		try {
					resetProperty();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
	    		return null;
	    	}
		}
	}

	
	//总的
	public static Property[] initPropertyByType(Context context,int type) throws IOException{
		
		//类型
		switch (type) {
		// This method does not take lock itself; each initializer it calls takes lock on its own.
		case TypeAtmosphere:
			LogUtil.println("##大气环境下####");
			pmProperty=initProperty(context); 
			break;
		case TypeGrain:
			LogUtil.println("##标准颗粒物####");
			pmProperty=initPropertyByTypeGrain(context);
			break;
		// Slots 0 to 5 are copied from atmosphereProperties and 6 to 11 from grainProperties. Any
		// exception here, including a null atmosphereProperties or grainProperties, is printed,
		// the cache is reset and null is returned.
		case TypeAtmo_Grain:
			try {
				pmProperty=null;
				Property[] atmosphereProperties=initProperty(context);
				// Without this second reset, initPropertyByTypeGrain would find the cache set and
				// return atmosphereProperties itself. Slots 6 to 11 would then repeat slots 0 to
				// 5.
				pmProperty=null;
				Property[] grainProperties=initPropertyByTypeGrain(context);		
				// From here on the cache holds twelve slots, and later single-type initializers
				// return this array. Slots 0 to 5 keep the atmosphere layout, so index reads 0 to
				// 4 still work.
				pmProperty=new Property[12];
				
				pmProperty[0]=atmosphereProperties[0];
				pmProperty[1]=atmosphereProperties[1];
				pmProperty[2]=atmosphereProperties[2];
				pmProperty[3]=atmosphereProperties[3];
				pmProperty[4]=atmosphereProperties[4];
				pmProperty[5]=atmosphereProperties[5];
				pmProperty[6]=grainProperties[0];
				pmProperty[7]=grainProperties[1];
				pmProperty[8]=grainProperties[2];
				pmProperty[9]=grainProperties[3];
				pmProperty[10]=grainProperties[4];
				pmProperty[11]=grainProperties[5];

				// These log lines read through getValue. An exception from any of them also ends
				// in the reset, and null is returned for the whole combined call.
				LogUtil.e("====t1===0", atmosphereProperties[0].getValue()+"");
				LogUtil.e("====t1===1", atmosphereProperties[1].getValue()+"");
				LogUtil.e("====t1===2", atmosphereProperties[2].getValue()+"");
				LogUtil.e("====t1===3", atmosphereProperties[3].getValue()+"");
				LogUtil.e("====t1===4", atmosphereProperties[4].getValue()+"");
				LogUtil.e("====t1===5", atmosphereProperties[5].getValue()+"");
				
				LogUtil.e("====t2===0", grainProperties[0].getValue()+"");
				LogUtil.e("====t2===1", grainProperties[1].getValue()+"");
				LogUtil.e("====t2===2", grainProperties[2].getValue()+"");
				LogUtil.e("====t2===3", grainProperties[3].getValue()+"");
				LogUtil.e("====t2===4", grainProperties[4].getValue()+"");
				LogUtil.e("====t2===5", grainProperties[5].getValue()+"");
				
			} catch (Exception e) {
				e.printStackTrace();
				try {
					resetProperty();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		
			break;

		default:
			// For example, type 0 or 4 lands here.
			pmProperty=initProperty(context);
		}
		return pmProperty;
	}
	
	public static void resetProperty() throws Exception{
		synchronized(lock) {
    		// The cache is cleared before getInstance or control runs, so it is already null even
    		// if the disconnect throws.
    		pmProperty = null;
    		Accessory accessory = Accessory.getInstance("sound");
    		accessory.control(AccessoryDefs.ASSY_CMD_DISCONNECT);
		}
	}
	public static void resetProperty(Context context) throws Exception{
		synchronized(lock) {
    		pmProperty = null;
    		Accessory accessory = Accessory.getInstance(context, "sound");
    		accessory.control(AccessoryDefs.ASSY_CMD_DISCONNECT);
		}
	}
	/**
	 * 获取pm值
	 * 获取温湿度值
	 * @return
	 */
	public static PmModel getSimplePmInfo(){
		// initProperty runs outside lock, and only the reads are locked. A null result returns an
		// untouched PmModel. An exception partway through resets the cache and returns the fields
		// set up to that point.
		Property[] properties = initProperty();
		PmModel pmModel=new PmModel();
		try{
    			synchronized(lock) {
    				if(properties!=null){
	    				LogUtil.println("##获取pm开始");
	    				// Slot 5 is read first and its value discarded. If it throws, none of the
	    				// other slots are read.
	    				properties[5].getValue();
	                    pmModel.setPm2d5(properties[0].getValue());
	                    pmModel.setPm10(properties[1].getValue());
	                    pmModel.setPm1d0(properties[2].getValue());
	    				pmModel.setWendu(properties[3].getValue());
	                    pmModel.setShidu(properties[4].getValue());
	                    LogUtil.println("##获取pm结束");
    				}
    			}
		}catch(Exception e){
				LogUtil.println("##获取pm异常"+e.getMessage());
                e.printStackTrace();
                try {
					resetProperty();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
		}
		return pmModel;
	}
	
	
	
	/**
	 * pm值
	 * 温湿度
	 * @return
	 * @throws IOException 
	 */
	public static PmModel getSimplePmInfo(Context context) throws IOException {
		// initProperty(context) is called before the try, so its IOException reaches the caller,
		// while exceptions from the reads are swallowed.
		Property[] properties = initProperty(context);
		PmModel pmModel=new PmModel();
		try{
    			synchronized(lock) {
    				if(properties!=null){
	    				LogUtil.println("##获取pm开始");
	    				properties[5].getValue();
	                    pmModel.setPm2d5(properties[0].getValue());
	                    pmModel.setPm10(properties[1].getValue());
	                    pmModel.setPm1d0(properties[2].getValue());
	    				pmModel.setWendu(properties[3].getValue());
	                    pmModel.setShidu(properties[4].getValue());
	                    LogUtil.println("##获取pm结束");
    				}
    			}
		}catch(Exception e){
				LogUtil.println("##获取pm异常"+e.getMessage());
                e.printStackTrace();
                try {
					resetProperty();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
		}
		return pmModel;
	}
	
	/**
	 * initPropertyByType is called outside the try, so its exceptions propagate. In the try, only
	 * UndefinedException triggers the reset before being rethrown; any other read exception
	 * propagates with the cache left as it is. A null handle array returns an empty PmModel.
	 */
	public static PmModel getSimplePmInfo(Context context,int type) throws UndefinedException, IOException, Exception{
		PmModel pmModel=new PmModel();
		Property[] properties = initPropertyByType(context,type);
		try{
			synchronized(lock) {
				if(properties!=null){
    				LogUtil.println("##获取pm开始");
    				
    				// In combined mode, temperature and humidity come from atmosphere slots 3 and
    				// 4. Only particle slots 6 to 8 are read into the G fields; slots 9 to 11 are
    				// never read.
    				if(type==TypeAtmo_Grain){
        				LogUtil.println("##获取--全部--数据start");
                        pmModel.setPm2d5(properties[0].getValue());
                        pmModel.setPm10(properties[1].getValue());
                        pmModel.setPm1d0(properties[2].getValue());
        				pmModel.setWendu(properties[3].getValue());
                        pmModel.setShidu(properties[4].getValue());
    				
                        pmModel.setPm2d5G(properties[6].getValue());
                        pmModel.setPm10G(properties[7].getValue());
                        pmModel.setPm1d0G(properties[8].getValue());
                        
        				LogUtil.e("====getPm2d5===0",pmModel.getPm2d5()+"");
        				LogUtil.e("====getPm10===1",pmModel.getPm10()+"");
        				LogUtil.e("====getPm1d0===2",pmModel.getPm1d0()+"");
        				
        				LogUtil.e("====getPm2d5G===0",pmModel.getPm2d5G()+"");
        				LogUtil.e("====getPm10G===1",pmModel.getPm10G()+"");
        				LogUtil.e("====getPm1d0G===2",pmModel.getPm1d0G()+"");
        				
                        LogUtil.println("##获取--全部--数据end");
    				}else{
    					LogUtil.println("##获取--单类型--pm数据start");
    					
                        pmModel.setPm2d5(properties[0].getValue());
                        pmModel.setPm10(properties[1].getValue());
                        pmModel.setPm1d0(properties[2].getValue());
        				pmModel.setWendu(properties[3].getValue());
                        pmModel.setShidu(properties[4].getValue());
                        
                        LogUtil.println("##获取--单类型--pm数据end");
    				}

                    
                    
                    LogUtil.println("##获取pm结束");
				}

			}
        }catch(UndefinedException e){
			LogUtil.println("##获取pm异常"+e.getMessage());
            try {
				resetProperty();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
            throw e;
		}
		return pmModel;
	}
	
	/**
	 * 离线定时关机
	 * @param context
	 * @param time 时长
	 * @throws Exception
	 */
	public static void offlineTimeShutdown(Context context,int time) throws Exception {
		// time is passed straight into the control call, so the caller must supply it in the unit
		// that command expects. The accessory is not opened here, unlike in getUid. Exceptions
		// propagate, and the cache is left untouched.
		synchronized(lock){
			Accessory accessory = Accessory.getInstance(context, "sound");
			accessory.control(AccessoryDefs.ASSY_CMD_SET_POWEROFF_DELAY, time);	
		}
	}
	
	public static byte[] getUid(Context context) throws Exception{
		synchronized(lock){
				// The accessory is opened on every call before its uid is read. A failure
				// propagates without resetting the handle cache.
				Accessory accessory = Accessory.getInstance(context, "sound");
				accessory.open();
				return accessory.getUid();
		}
	}
	
	public static void main(String[] args) {

	}


}
