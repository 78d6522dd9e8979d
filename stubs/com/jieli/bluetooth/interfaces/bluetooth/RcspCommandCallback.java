// Stand-in for the JieLi RCSP SDK (a device, not served): the device's answer to an RCSP command.
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;

public interface RcspCommandCallback {
    void onCommandResponse(BluetoothDevice device, CommandBase<?, ?> command);

    void onErrCode(BluetoothDevice device, BaseError error);
}
