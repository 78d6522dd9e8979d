// Stand-in for the JieLi RCSP SDK (a device, not served): what a scan learnt of a device.
package com.jieli.bluetooth.bean;

public class BleScanMessage {
    private final int rssi;

    public BleScanMessage(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }
}
