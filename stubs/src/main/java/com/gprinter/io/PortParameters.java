/*
 * Stand-in for the Gprinter SDK's PortParameters (not served): the port the print service opens
 * (type 2 = USB, by device name).
 */
package com.gprinter.io;

public class PortParameters {
    private int portType;
    private String usbDeviceName = "";
    private String ipAddr = "";
    private int portNumber;
    private String bluetoothAddr = "";
    private boolean portOpenState;

    public int getPortType() {
        return portType;
    }

    public void setPortType(int portType) {
        this.portType = portType;
    }

    public String getUsbDeviceName() {
        return usbDeviceName;
    }

    public void setUsbDeviceName(String usbDeviceName) {
        this.usbDeviceName = usbDeviceName;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public String getBluetoothAddr() {
        return bluetoothAddr;
    }

    public boolean getPortOpenState() {
        return portOpenState;
    }

    public void setPortOpenState(boolean portOpenState) {
        this.portOpenState = portOpenState;
    }
}
