// Stand-in for the JieLi RCSP SDK (a device, not served): an equaliser setting: mode, gain per band, band frequencies.
package com.jieli.bluetooth.bean.device.eq;

public class EqInfo {
    private final int mode;
    private final byte[] value;
    private final int[] freqs;
    private boolean dynamic;

    public EqInfo(int mode, byte[] value, int[] freqs) {
        this.mode = mode;
        this.value = value;
        this.freqs = freqs;
    }

    public int getMode() { return mode; }
    public byte[] getValue() { return value; }
    public int[] getFreqs() { return freqs; }
    public boolean isDynamic() { return dynamic; }
    public void setDynamic(boolean dynamic) { this.dynamic = dynamic; }
}
