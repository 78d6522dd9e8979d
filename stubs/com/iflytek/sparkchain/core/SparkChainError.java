// Stand-in for the SparkChain cloud speech SDK (a cloud service, not served): the error each ability reports.
package com.iflytek.sparkchain.core;

public class SparkChainError {
    private final int code;
    private final String errMsg;
    private final String sid;

    protected SparkChainError(int code, String errMsg, String sid) {
        this.code = code;
        this.errMsg = errMsg;
        this.sid = sid;
    }

    public int getCode() {
        return code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getSid() {
        return sid;
    }
}
