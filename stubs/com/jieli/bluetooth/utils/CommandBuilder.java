// Stand-in for the JieLi RCSP SDK (a device, not served): builds RCSP commands.
package com.jieli.bluetooth.utils;

import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.command.custom.CustomCmd;

public class CommandBuilder {
    public static CommandBase<?, ?> buildCustomCmd(byte[] data) {
        return new CustomCmd(data);
    }
}
