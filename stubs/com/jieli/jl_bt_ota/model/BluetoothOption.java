// Stand-in for the JieLi OTA SDK (a device, not served): the upgrade's settings.
package com.jieli.jl_bt_ota.model;

public class BluetoothOption {
    private String firmwareFilePath;

    public String getFirmwareFilePath() {
        return firmwareFilePath;
    }

    public void setFirmwareFilePath(String firmwareFilePath) {
        this.firmwareFilePath = firmwareFilePath;
    }
}
