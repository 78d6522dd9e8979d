// Stand-in for the JieLi RCSP SDK (a device, not served): which bell to play for a listen.
package com.jieli.bluetooth.bean.device.alarm;

public class AuditionParam {
    private byte type;
    private byte dev;
    private int cluster;
    private String name;

    public byte getType() { return type; }
    public void setType(byte type) { this.type = type; }
    public byte getDev() { return dev; }
    public void setDev(byte dev) { this.dev = dev; }
    public int getCluster() { return cluster; }
    public void setCluster(int cluster) { this.cluster = cluster; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
