// Stand-in for the JieLi RCSP SDK (a device, not served): a device's voice mode and its left and right levels.
package com.jieli.bluetooth.bean.base;

public class VoiceMode {
    private int mode;
    private int leftMax;
    private int leftCurVal;
    private int rightMax;
    private int rightCurVal;

    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public int getLeftMax() { return leftMax; }
    public void setLeftMax(int leftMax) { this.leftMax = leftMax; }
    public int getLeftCurVal() { return leftCurVal; }
    public void setLeftCurVal(int leftCurVal) { this.leftCurVal = leftCurVal; }
    public int getRightMax() { return rightMax; }
    public void setRightMax(int rightMax) { this.rightMax = rightMax; }
    public int getRightCurVal() { return rightCurVal; }
    public void setRightCurVal(int rightCurVal) { this.rightCurVal = rightCurVal; }
}
