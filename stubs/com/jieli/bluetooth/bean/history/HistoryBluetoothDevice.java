// Stand-in for the JieLi RCSP SDK (a device, not served): a device once connected.
package com.jieli.bluetooth.bean.history;

public class HistoryBluetoothDevice {
    private final String name;
    private final String address;

    public HistoryBluetoothDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() { return name; }
    public String getAddress() { return address; }
}
