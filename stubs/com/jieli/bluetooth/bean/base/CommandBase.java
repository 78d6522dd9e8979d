// Stand-in for the JieLi RCSP SDK (a device, not served): an RCSP command, its parameter P and the device's response R.
package com.jieli.bluetooth.bean.base;

public class CommandBase<P, R> {
    private final P param;
    private int status;

    public CommandBase(P param) {
        this.param = param;
    }

    public P getParam() {
        return param;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
