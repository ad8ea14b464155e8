/*
 * Constant ids and display names for accessory services, properties, states and control codes,
 * held as plain int and String values with no logic.
 */
package com.bit.rfid;

public class AccessoryDefs {

    /* Accessory Service Ids */
    public static final int ASSY_SVC_MONITOR_TYPE   = 1;
    /**
     * The monitor and control ids, 1 and 2, equal the high byte of the 0x01xx and 0x02xx property
     * ids below; the 0x03xx ids have no service id of their own.
     */
    public static final int ASSY_SVC_CONTROL_TYPE  = 2;
    
    /**
     * Display names paired with the two service ids above.
     */
    public static final String ASSY_SVC_MONITOR_NAME = "Monitor Service";
    public static final String ASSY_SVC_CONTROL_NAME  = "Control Service";
    
    /* Accessory Property Ids */
    public static final int ASSY_PPE_HUMI_TYPE = 0x0102;
    public static final int ASSY_PPE_PM25_TYPE = 0x0103;
    public static final int ASSY_PPE_PM10_TYPE = 0x0104;
    public static final int ASSY_PPE_PM1_TYPE  = 0x0106;
    public static final int ASSY_PPE_TEMP_TYPE = 0x0101;
    public static final int ASSY_PPE_ADC_TYPE = 0x0105;

    /**
     * 0x02xx group; ASSY_PPE_STATE_TYPE, at 0x0203, belongs to it too.
     */
    public static final int ASSY_PPE_TRANTIME_TYPE = 0x0201;
    public static final int ASSY_PPE_WORKMODE_TYPE = 0x0202;
    
    /**
     * Each particle id is its base id plus 0x10; for example, 0x0103 + 0x10 = 0x0113.
     */
    public static final int ASSY_PPE_PM25_PARTICLE_TYPE = 0x0113;
    public static final int ASSY_PPE_PM10_PARTICLE_TYPE = 0x0114;
    public static final int ASSY_PPE_PM1_PARTICLE_TYPE  = 0x0116;
    
    public static final int ASSY_PPE_UID = 0x0303;
    
    /**
     * 0x03xx ids for version and type, alongside ASSY_PPE_UID. ASSY_PPE_ALL_TYPE sits in the
     * 0x01xx range at 0x010A.
     */
    public static final int ASSY_PPE_VERSION = 0x0302;
    public static final int ASSY_PPE_TYPE = 0x0301;
    public static final int ASSY_PPE_ALL_TYPE = 0x010A;
    
    public static final int ASSY_PPE_STATE_TYPE = 0x0203;
    
    
    /* Accessory Property Names */
    public static final String ASSY_PPE_HUMI_NAME = "Humidity";
    public static final String ASSY_PPE_PM25_NAME = "PM2.5 Agronomist";
    public static final String ASSY_PPE_PM10_NAME = "PM10 Agronomist";
    public static final String ASSY_PPE_PM1_NAME = "PM1.0 Agronomist";
    public static final String ASSY_PPE_TEMP_NAME = "Temperature";
    public static final String ASSY_PPE_ADC_NAME = "ADC Value";
    public static final String ASSY_PPE_TRANTIME_NAME = "Transform Time";
    public static final String ASSY_PPE_WORKMODE_NAME = "Work Mode";
    public static final String ASSY_PPE_STATE_NAME = "State";
    
    public static final String ASSY_PPE_PM25_PARTICLE_NAME = "PM2.5 particle Agronomist";
    public static final String ASSY_PPE_PM10_PARTICLE_NAME = "PM10 particle Agronomist";
    public static final String ASSY_PPE_PM1_PARTICLE_NAME = "PM1.0 particle Agronomist";
    
    /* Accessory State */
    public static final int ASSY_STATE_START   = 1;
    /**
     * State values run from 1 to 5; 0 is not among them.
     */
    public static final int ASSY_STATE_RESTART = 2;
    public static final int ASSY_STATE_HALT = 3;
    public static final int ASSY_STATE_ULP = 4;
    public static final int ASSY_STATE_UNINIT = 5;
    
    /* Accessory Control Codes */
    public static final int ASSY_CMD_DISCONNECT = 0x01;
    /**
     * Control codes take the values 1 to 3.
     */
    public static final int ASSY_CMD_GET_POWER = 0x02;
    public static final int ASSY_CMD_SET_POWEROFF_DELAY = 0x03;
    
    /**
     * Has the value 1, the same as ASSY_CMD_DISCONNECT and ASSY_SVC_MONITOR_TYPE, so it can only
     * be told apart by where it is used.
     */
    public static final int SET_CACHE_TIMEOUT = 1;
    
}
