package com.bit.rfid.shadow;

import com.bit.rfid.Accessory;
import com.bit.rfid.CException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native methods of Accessory (the sensor accessory's JNI library): answers
 * from the sensor of SimReader.device; a service or property is referred to by its id.
 */
@Implements(Accessory.class)
public class ShadowAccessory {

    /** 0: 传感器接着；否则错误码 */
    static int sensor() {
        return SimReader.device.sensor == null ? CException.EDEVOPEN : 0;
    }

    /** 服务的属性 id 高字节即服务 id；0x010A（全部读数）总在监测服务里 */
    static int property(int service, int id) {
        int e = sensor();
        boolean known = id == 0x010A || SimReader.device.sensor.containsKey(id);
        return e < 0 ? e : id >> 8 == service && known ? id : CException.ENPPE;
    }

    @Implementation
    protected int accessory_open() {
        return sensor();
    }

    @Implementation
    protected int accessory_getsvc(int service) {
        int e = sensor();
        return e < 0 ? e : service == 1 || service == 2 ? service : CException.ENSVC;
    }

    @Implementation
    protected int accessory_getppe(int service, int id) {
        return property(service, id);
    }

    /** 1 断开，2 电量，3 关机延时 */
    @Implementation
    protected int accessory_ctrl(int code, int[] value) {
        int e = sensor();
        return e < 0 || code == 1 || code == 3 ? e : code == 2 ? SimReader.device.power : CException.ENCMD;
    }
}
