// Stand-in for the JieLi RCSP SDK (a device, not served): scan, connection, history over the Android adapter's
// devices (its bonded ones are the devices in reach); events on the main looper.
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.history.HistoryBluetoothDevice;
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl;
import com.jieli.bluetooth.interfaces.IActionCallback;
import com.jieli.bluetooth.interfaces.OnReconnectHistoryRecordListener;
import com.jieli.bluetooth.interfaces.bluetooth.BluetoothCallbackImpl;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothOperation;
import com.jieli.bluetooth.utils.BluetoothUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class JL_BluetoothManager extends RcspOpImpl implements IBluetoothOperation {
    private static final int WAY_BLE = 0;
    private static final int WAY_SPP = 1;
    private static final int ERR_BT_OFF = 1;
    private static final int ERR_NOT_FOUND = 2;
    private static final int ERR_CONNECT = 3;

    private final BluetoothOption option;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothCallbackImpl> listeners = new CopyOnWriteArrayList<>();
    /** Connected devices and the way (BLE or SPP) each is connected. */
    private final Map<BluetoothDevice, Integer> connected = new LinkedHashMap<>();
    /** Devices once connected, the latest first. */
    private final List<HistoryBluetoothDevice> history = new ArrayList<>();
    private final Runnable scanTimeout = this::stopScan;
    private BluetoothDevice using;
    private BluetoothDevice connecting;
    private boolean scanning;
    private boolean reconnecting;

    public JL_BluetoothManager(BluetoothOption option) {
        this.option = option;
    }

    public IBluetoothOperation getBluetoothOperation() {
        return this;
    }

    public void addEventListener(BluetoothCallbackImpl listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeEventListener(BluetoothCallbackImpl listener) {
        listeners.remove(listener);
    }

    /** Reports the devices in reach through onDiscovery; the scan ends after timeout ms. */
    public int scan(int timeout) {
        if (!BluetoothUtil.isBluetoothEnable()) {
            return ERR_BT_OFF;
        }
        main.removeCallbacks(scanTimeout);
        boolean starting = !scanning;
        scanning = true;
        main.post(() -> {
            if (!scanning) {
                return;
            }
            if (starting) {
                for (BluetoothCallbackImpl l : listeners) l.onDiscoveryStatus(true, true);
            }
            // Unlike the SDK, which runs a radio scan, this stub reports the adapter's bonded
            // devices as found, all in one posted pass; nothing more is found until scan is called
            // again.
            for (BluetoothDevice device : inReach()) {
                if (option.isSkipNoNameDev() && TextUtils.isEmpty(device.getName())) continue;
                BleScanMessage message = new BleScanMessage(rssi(device));
                for (BluetoothCallbackImpl l : listeners) l.onDiscovery(device, message);
            }
        });
        main.postDelayed(scanTimeout, timeout);
        return 0;
    }

    public int stopScan() {
        main.removeCallbacks(scanTimeout);
        if (scanning) {
            scanning = false;
            main.post(() -> {
                for (BluetoothCallbackImpl l : listeners) l.onDiscoveryStatus(true, false);
            });
        }
        return 0;
    }

    public void connect(BluetoothDevice device, int way) {
        connect(device, way, null);
    }

    private void connect(BluetoothDevice device, int way, Consumer<Boolean> done) {
        if (device == null) {
            return;
        }
        if (connected.containsKey(device)) {
            if (done != null) main.post(() -> done.accept(true));
            return;
        }
        connecting = device;
        main.post(() -> dispatchConnection(device, 3));
        main.post(() -> {
            connecting = null;
            // Unlike the SDK, which opens a BLE or SPP link to the device, this stub only checks
            // that the device is bonded: status 3 is reported, then 1 or 0 on a later main-looper
            // turn, and the way is just recorded.
            boolean ok = inReach().contains(device);
            if (ok) {
                if (!option.isUseMultiDevice()) {
                    for (BluetoothDevice other : getConnectedDeviceList()) disconnect(other);
                }
                connected.put(device, way);
                if (using == null) using = device;
                history.removeIf(h -> isMatchDevice(h.getAddress(), device.getAddress()));
                history.add(0, new HistoryBluetoothDevice(device.getName(), device.getAddress()));
            }
            dispatchConnection(device, ok ? 1 : 0);
            if (done != null) done.accept(ok);
        });
    }

    public void disconnect(BluetoothDevice device) {
        if (device == null || connected.remove(device) == null) {
            return;
        }
        if (device.equals(using)) {
            using = connected.isEmpty() ? null : connected.keySet().iterator().next();
        }
        main.post(() -> dispatchConnection(device, 0));
    }

    private void dispatchConnection(BluetoothDevice device, int status) {
        for (BluetoothCallbackImpl l : listeners) l.onConnection(device, status);
    }

    /** The adapter's bonded devices, none while it is off. */
    private static Set<BluetoothDevice> inReach() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = BluetoothUtil.isBluetoothEnable() ? adapter.getBondedDevices() : null;
        return devices == null ? Collections.emptySet() : devices;
    }

    /** No radio here: the signal level comes from the address's last byte. */
    private static int rssi(BluetoothDevice device) {
        String address = device.getAddress();
        return -40 - Integer.parseInt(address.substring(address.length() - 2), 16) % 50;
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        return using;
    }

    public List<BluetoothDevice> getConnectedDeviceList() {
        return new ArrayList<>(connected.keySet());
    }

    @Override
    public boolean isConnectedBtDevice(BluetoothDevice device) {
        return device != null && connected.containsKey(device);
    }

    public void switchConnectedDevice(BluetoothDevice device) {
        if (isConnectedBtDevice(device)) {
            using = device;
        }
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public boolean isMatchDevice(String address, String other) {
        return address != null && address.equalsIgnoreCase(other);
    }

    public List<HistoryBluetoothDevice> getHistoryBluetoothDeviceList() {
        return new ArrayList<>(history);
    }

    public void removeHistoryDevice(HistoryBluetoothDevice device,
            IActionCallback<HistoryBluetoothDevice> callback) {
        boolean removed = device != null
                && history.removeIf(h -> isMatchDevice(h.getAddress(), device.getAddress()));
        main.post(() -> {
            if (callback == null) return;
            if (removed) callback.onSuccess(device);
            else callback.onError(new BaseError(ERR_NOT_FOUND, "no such history device"));
        });
    }

    public void clearHistoryDeviceRecord() {
        history.clear();
    }

    @Override
    public boolean isScanning() {
        return scanning;
    }

    @Override
    public boolean isConnecting() {
        return connecting != null;
    }

    @Override
    public BluetoothDevice getConnectingDevice() {
        return connecting;
    }

    @Override
    public boolean isConnectedBLEDevice(BluetoothDevice device) {
        return Integer.valueOf(WAY_BLE).equals(connected.get(device));
    }

    @Override
    public boolean isConnectedSppDevice(BluetoothDevice device) {
        return Integer.valueOf(WAY_SPP).equals(connected.get(device));
    }

    /** A device in reach connects at once, so the timeout is never reached here. */
    @Override
    public void reconnectHistoryBluetoothDevice(HistoryBluetoothDevice history, long timeout,
            OnReconnectHistoryRecordListener listener) {
        BluetoothDevice device = history == null ? null : BluetoothUtil.getRemoteDevice(history.getAddress());
        if (device == null) {
            main.post(() -> listener.onFailed(history, new BaseError(ERR_NOT_FOUND, "no such device")));
            return;
        }
        reconnecting = true;
        connect(device, WAY_SPP, ok -> {
            reconnecting = false;
            if (ok) listener.onSuccess(history);
            else listener.onFailed(history, new BaseError(ERR_CONNECT, "device not in reach"));
        });
    }
}
