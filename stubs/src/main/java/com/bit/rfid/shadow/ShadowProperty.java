package com.bit.rfid.shadow;

import com.bit.rfid.Property;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native methods of Property (the sensor accessory's JNI library): reads and
 * sets the property's value in the sensor of SimReader.device, and sets the error field.
 */
@Implements(Property.class)
public class ShadowProperty {
    @RealObject
    private Property real;

    @Implementation
    protected float property_getval() {
        int id = SimReader.getInt(real, "propertyId");
        int e = ShadowAccessory.property(id >> 8, id);
        SimReader.set(real, "error", Math.min(e, 0));
        return e < 0 ? e : id == 0x010A ? 0 : SimReader.device.sensor.get(id);
    }

    @Implementation
    protected int property_setval(float value) {
        int id = SimReader.getInt(real, "propertyId");
        int e = ShadowAccessory.property(id >> 8, id);
        if (e >= 0) {
            SimReader.device.sensor.put(id, value);
        }
        return Math.min(e, 0);
    }
}
