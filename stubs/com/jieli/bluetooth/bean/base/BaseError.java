// Stand-in for the JieLi RCSP SDK (a device, not served): an error the SDK reports.
package com.jieli.bluetooth.bean.base;

public class BaseError {
    private final int code;
    private final String message;

    public BaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
