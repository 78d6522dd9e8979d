// Stand-in for the JieLi RCSP SDK (a device, not served): one of a device's built-in alarm bells.
package com.jieli.bluetooth.bean.device.alarm;

public class DefaultAlarmBell {
    private final int index;
    private final String name;

    public DefaultAlarmBell(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() { return index; }
    public String getName() { return name; }
}
