// Stand-in for the JieLi RCSP SDK (a device, not served): the SDK's entry point; RCSP actions on a connected
// device answer on the main looper, reads report through the BTRcspEventCallbacks.
package com.jieli.bluetooth.impl.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.base.VoiceMode;
import com.jieli.bluetooth.bean.device.DeviceInfo;
import com.jieli.bluetooth.bean.device.alarm.AuditionParam;
import com.jieli.bluetooth.bean.device.alarm.DefaultAlarmBell;
import com.jieli.bluetooth.bean.device.eq.EqInfo;
import com.jieli.bluetooth.bean.response.ADVInfoResponse;
import com.jieli.bluetooth.impl.JL_BluetoothManager;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.BTRcspEventCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class RCSPController {
    private static final int ERR_NOT_CONNECTED = 1;
    private static final int ERR_PARAM = 2;
    /** The settings attribute that holds the work mode. */
    private static final int ATTR_WORK_MODE = 5;

    private static RCSPController instance;

    private final JL_BluetoothManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BTRcspEventCallback> callbacks = new CopyOnWriteArrayList<>();

    private RCSPController(BluetoothOption option) {
        manager = new JL_BluetoothManager(option);
    }

    public static synchronized void init(Context context, BluetoothOption option) {
        if (instance == null) {
            instance = new RCSPController(option);
        }
    }

    public static boolean isInit() {
        return instance != null;
    }

    public static RCSPController getInstance() {
        return instance;
    }

    public JL_BluetoothManager getBluetoothManager() {
        return manager;
    }

    public RcspOpImpl getRcspOp() {
        return manager;
    }

    public BluetoothDevice getUsingDevice() {
        return manager.getConnectedDevice();
    }

    public boolean isDeviceConnected(BluetoothDevice device) {
        return manager.isConnectedBtDevice(device);
    }

    /** The using device's info. */
    public DeviceInfo getDeviceInfo() {
        return manager.getDeviceInfo(getUsingDevice());
    }

    public void addBTRcspEventCallback(BTRcspEventCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeBTRcspEventCallback(BTRcspEventCallback callback) {
        callbacks.remove(callback);
    }

    /** Runs the action on the main looper with the device's state, or reports it not connected. */
    private void onDevice(BluetoothDevice device, OnRcspActionCallback<?> callback,
            Consumer<RcspOpImpl.DeviceState> action) {
        main.post(() -> {
            RcspOpImpl.DeviceState state = getRcspOp().state(device);
            if (state == null) {
                if (callback != null) callback.onError(device, notConnected());
                return;
            }
            action.accept(state);
        });
    }

    private static BaseError notConnected() {
        return new BaseError(ERR_NOT_CONNECTED, "device not connected");
    }

    private static BaseError badParam() {
        return new BaseError(ERR_PARAM, "invalid parameter");
    }

    /** The device answers a command with a payload as done (status 0), an empty one as refused. */
    public void sendRcspCommand(BluetoothDevice device, CommandBase<?, ?> command,
            RcspCommandCallback callback) {
        // Unlike the SDK, which writes the command to the device and waits for its reply, this
        // stub sends nothing over a link and sets the status from the command's own parameter.
        main.post(() -> {
            if (getRcspOp().state(device) == null) {
                callback.onErrCode(device, notConnected());
                return;
            }
            Object param = command.getParam();
            boolean ok = param instanceof byte[] && ((byte[]) param).length > 0;
            command.setStatus(ok ? 0 : ERR_PARAM);
            callback.onCommandResponse(device, command);
        });
    }

    public void readAlarmDefaultBellList(BluetoothDevice device, OnRcspActionCallback<Boolean> callback) {
        onDevice(device, callback, state -> {
            state.info.setAlarmDefaultBells(new ArrayList<>(state.bells));
            callback.onSuccess(device, true);
        });
    }

    public void auditionAlarmBell(BluetoothDevice device, AuditionParam param,
            OnRcspActionCallback<Boolean> callback) {
        onDevice(device, callback, state -> {
            for (DefaultAlarmBell bell : state.bells) {
                if (param != null && bell.getIndex() == param.getCluster()) {
                    state.playingBell = bell.getName();
                    if (callback != null) callback.onSuccess(device, true);
                    return;
                }
            }
            if (callback != null) callback.onError(device, badParam());
        });
    }

    public void stopPlayAlarmBell(BluetoothDevice device, OnRcspActionCallback<Boolean> callback) {
        onDevice(device, callback, state -> {
            state.playingBell = null;
            callback.onSuccess(device, true);
        });
    }

    public void getCurrentVoiceMode(BluetoothDevice device, OnRcspActionCallback<Boolean> callback) {
        onDevice(device, callback, state -> {
            for (BTRcspEventCallback c : callbacks) c.onCurrentVoiceMode(device, copy(state.voiceMode));
            callback.onSuccess(device, true);
        });
    }

    public void setCurrentVoiceMode(BluetoothDevice device, VoiceMode voiceMode,
            OnRcspActionCallback<Boolean> callback) {
        onDevice(device, callback, state -> {
            if (voiceMode == null) {
                callback.onError(device, badParam());
                return;
            }
            state.voiceMode = copy(voiceMode);
            callback.onSuccess(device, true);
        });
    }

    private static VoiceMode copy(VoiceMode from) {
        VoiceMode to = new VoiceMode();
        to.setMode(from.getMode());
        to.setLeftMax(from.getLeftMax());
        to.setLeftCurVal(from.getLeftCurVal());
        to.setRightMax(from.getRightMax());
        to.setRightCurVal(from.getRightCurVal());
        return to;
    }

    /** Writes one settings attribute; the work mode is the one this device has. */
    public void modifyDeviceSettingsInfo(BluetoothDevice device, int attribute, byte[] data,
            OnRcspActionCallback<Integer> callback) {
        onDevice(device, callback, state -> {
            if (attribute != ATTR_WORK_MODE || data == null || data.length != 1) {
                callback.onError(device, badParam());
                return;
            }
            state.adv.setWorkModel(data[0]);
            callback.onSuccess(device, 0);
        });
    }

    /** Reads the device's settings; they arrive through onDeviceSettingsInfo. */
    public void getDeviceSettingsInfo(BluetoothDevice device, OnRcspActionCallback<Boolean> callback) {
        onDevice(device, callback, state -> {
            for (BTRcspEventCallback c : callbacks) c.onDeviceSettingsInfo(device, state.adv);
            if (callback != null) callback.onSuccess(device, true);
        });
    }

    public void configKeySettings(BluetoothDevice device, List<ADVInfoResponse.KeySettings> settings,
            OnRcspActionCallback<Integer> callback) {
        onDevice(device, callback, state -> {
            if (settings == null) {
                callback.onError(device, badParam());
                return;
            }
            // Each entry sets what one key does for one action; the others stay.
            List<ADVInfoResponse.KeySettings> list = new ArrayList<>(state.adv.getKeySettingsList());
            for (ADVInfoResponse.KeySettings s : settings) {
                list.removeIf(old -> Objects.equals(old.getKeyNum(), s.getKeyNum())
                        && Objects.equals(old.getAction(), s.getAction()));
                list.add(s);
            }
            state.adv.setKeySettingsList(list);
            callback.onSuccess(device, 0);
        });
    }

    public void configEqInfo(BluetoothDevice device, EqInfo eqInfo, OnRcspActionCallback<Boolean> callback) {
        onDevice(device, callback, state -> {
            if (eqInfo == null) {
                callback.onError(device, badParam());
                return;
            }
            state.eqInfo = eqInfo;
            callback.onSuccess(device, true);
        });
    }

    /** Reads the device's EQ; it arrives through onEqChange. */
    public void getEqInfo(BluetoothDevice device, OnRcspActionCallback<Boolean> callback) {
        onDevice(device, callback, state -> {
            for (BTRcspEventCallback c : callbacks) c.onEqChange(device, state.eqInfo);
            callback.onSuccess(device, true);
        });
    }
}
