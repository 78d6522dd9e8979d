// Stand-in for the JieLi RCSP SDK (a device, not served): a device's settings info (ADV): work mode and key settings.
package com.jieli.bluetooth.bean.response;

import java.util.ArrayList;
import java.util.List;

public class ADVInfoResponse {
    private int workModel = 1;
    private List<KeySettings> keySettingsList = new ArrayList<>();

    public int getWorkModel() { return workModel; }
    public void setWorkModel(int workModel) { this.workModel = workModel; }
    public List<KeySettings> getKeySettingsList() { return keySettingsList; }
    public void setKeySettingsList(List<KeySettings> list) { this.keySettingsList = list; }

    /** What a key does for an action (tap, double tap...). */
    public static class KeySettings {
        private Integer keyNum;
        private Integer action;
        private Integer function;

        public Integer getKeyNum() { return keyNum; }
        public void setKeyNum(Integer keyNum) { this.keyNum = keyNum; }
        public Integer getAction() { return action; }
        public void setAction(Integer action) { this.action = action; }
        public Integer getFunction() { return function; }
        public void setFunction(Integer function) { this.function = function; }
    }
}
