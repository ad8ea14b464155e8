package com.bit.rfid.shadow;

import com.bit.rfid.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native methods of Service (the sensor accessory's JNI library): gives the
 * properties of the service from the sensor of SimReader.device.
 */
@Implements(Service.class)
public class ShadowService {
    @RealObject
    private Service real;

    @Implementation
    protected int service_getppe(int id) {
        return ShadowAccessory.property(SimReader.getInt(real, "serviceId"), id);
    }
}
