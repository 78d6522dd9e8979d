// Stand-in for the JieLi RCSP SDK (a device, not served): a custom command: the app's bytes, the device's answer.
package com.jieli.bluetooth.bean.command.custom;

import com.jieli.bluetooth.bean.base.CommandBase;

public class CustomCmd extends CommandBase<byte[], byte[]> {
    public CustomCmd(byte[] data) {
        super(data);
    }
}
