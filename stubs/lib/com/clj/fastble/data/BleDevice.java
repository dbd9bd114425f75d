// Stand-in for FastBle (com.clj.fastble): a device seen by a scan.
package com.clj.fastble.data;

/**
 * Unlike FastBle's, wraps no BluetoothDevice: just name, MAC, RSSI.
 */
public class BleDevice {
    private final String name;
    private final String mac;
    private int rssi;

    public BleDevice(String name, String mac, int rssi) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
