/*
 * Plain holder of eight float readings with one getter and one setter each.
 */
package com.bit.rfid.api.v2.model;

/**
 * No setter checks its value, so negative, NaN or infinite readings are stored as given, and each
 * field reads 0.0 until it is set.
 */
public class PmModel {
    /**
     * The pm2d5G, pm10G and pm1d0G fields are separate from pm2d5, pm10 and pm1d0; nothing in this
     * class keeps the two sets in step.
     */
    private float pm2d5;
    private float pm10;
    private float wendu;
    private float shidu;
    private float pm1d0;
    private float pm2d5G;
    private float pm10G;
    private float pm1d0G;

    public float getPm2d5() {
        return pm2d5;
    }

    public void setPm2d5(float pm2d5) {
        this.pm2d5 = pm2d5;
    }

    public float getPm10() {
        return pm10;
    }

    public void setPm10(float pm10) {
        this.pm10 = pm10;
    }

    public float getWendu() {
        return wendu;
    }

    public void setWendu(float wendu) {
        this.wendu = wendu;
    }

    public float getShidu() {
        return shidu;
    }

    public void setShidu(float shidu) {
        this.shidu = shidu;
    }

    public float getPm1d0() {
        return pm1d0;
    }

    public void setPm1d0(float pm1d0) {
        this.pm1d0 = pm1d0;
    }

    public float getPm2d5G() {
        return pm2d5G;
    }

    public void setPm2d5G(float pm2d5G) {
        this.pm2d5G = pm2d5G;
    }

    public float getPm10G() {
        return pm10G;
    }

    public void setPm10G(float pm10G) {
        this.pm10G = pm10G;
    }

    public float getPm1d0G() {
        return pm1d0G;
    }

    public void setPm1d0G(float pm1d0G) {
        this.pm1d0G = pm1d0G;
    }
}
