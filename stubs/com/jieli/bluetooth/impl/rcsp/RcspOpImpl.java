// Stand-in for the JieLi RCSP SDK (a device, not served): RCSP operations on connected devices; each device keeps what its setters write.
package com.jieli.bluetooth.impl.rcsp;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.VoiceMode;
import com.jieli.bluetooth.bean.device.DeviceInfo;
import com.jieli.bluetooth.bean.device.alarm.DefaultAlarmBell;
import com.jieli.bluetooth.bean.device.eq.EqInfo;
import com.jieli.bluetooth.bean.response.ADVInfoResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RcspOpImpl {
    private final Map<String, DeviceState> states = new HashMap<>();

    public abstract BluetoothDevice getConnectedDevice();

    public abstract boolean isConnectedBtDevice(BluetoothDevice device);

    /** The connected device's info, null for a device that is not connected. */
    public DeviceInfo getDeviceInfo(BluetoothDevice device) {
        DeviceState state = state(device);
        return state == null ? null : state.info;
    }

    /** The device's state, kept across connections; null unless it is connected. */
    synchronized DeviceState state(BluetoothDevice device) {
        if (device == null || !isConnectedBtDevice(device)) {
            return null;
        }
        DeviceState state = states.get(device.getAddress());
        if (state == null) {
            state = new DeviceState(device);
            states.put(device.getAddress(), state);
        }
        return state;
    }

    /** What a device holds: its info, voice mode, EQ, settings and alarm bells. */
    static final class DeviceState {
        final DeviceInfo info = new DeviceInfo();
        final ADVInfoResponse adv = new ADVInfoResponse();
        final List<DefaultAlarmBell> bells = new ArrayList<>();
        VoiceMode voiceMode = new VoiceMode();
        EqInfo eqInfo = new EqInfo(0, new byte[10],
                new int[] {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000});
        String playingBell;

        DeviceState(BluetoothDevice device) {
            info.setName(device.getName());
            info.setEdrAddr(device.getAddress());
            info.setBleAddr(device.getAddress());
            info.setEdrStatus(1);
            info.setVersionCode(1);
            info.setVersionName("1.0.0");
            info.setProtocolVersion("1.0");
            info.setLicense("");
            info.setMaxVol(16);
            info.setVolume(8);
            info.setQuantity(100);
            for (int i = 0; i < 3; i++) {
                bells.add(new DefaultAlarmBell(i, "Bell " + (i + 1)));
            }
        }
    }
}
