// Stand-in for the JieLi RCSP SDK (a device, not served): a block of translation audio and the source it belongs to.
package com.jieli.bluetooth.bean.translation;

public class AudioData {
    private final byte[] data;
    private final Integer dataSource;

    public AudioData(byte[] data, Integer dataSource) {
        this.data = data;
        this.dataSource = dataSource;
    }

    public byte[] getData() { return data; }
    public Integer getDataSource() { return dataSource; }
}
