// Stand-in for the JieLi OTA SDK (a device, not served): the upgrade manager an app extends; startOTA reads the
// firmware file and sends it to the device block by block, reporting on the main looper.
package com.jieli.jl_bt_ota.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOption;
import com.jieli.jl_bt_ota.model.base.BaseError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BluetoothOTAManager {
    private static final int ERR_NO_DEVICE = 1;
    private static final int ERR_FILE = 2;
    private static final int STAGE_SEND = 1;
    private static final int BLOCK = 4096;

    private final BluetoothOption option = new BluetoothOption();
    private final List<BtEventCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public BluetoothOTAManager(Context context) {
    }

    /** Whether the device to upgrade is connected: the app answers it. */
    public abstract boolean isConnectedDevice();

    public void registerBluetoothCallback(BtEventCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public BluetoothOption getBluetoothOption() {
        return option;
    }

    /**
     * startOTA only reads the firmware file in 4096-byte blocks and reports progress as it reads;
     * no byte reaches a device here, unlike the real manager, whose upgrade transfers the firmware
     * to the device over Bluetooth.
     */
    public void startOTA(IUpgradeCallback callback) {
        main.post(() -> {
            if (!isConnectedDevice()) {
                fail(callback, new BaseError(ERR_NO_DEVICE, "no connected device"));
                return;
            }
            String path = option.getFirmwareFilePath();
            File file = path == null ? null : new File(path);
            if (file == null || !file.isFile() || file.length() == 0) {
                fail(callback, new BaseError(ERR_FILE, "firmware file not found: " + path));
                return;
            }
            callback.onStartOTA();
            long total = file.length();
            long sent = 0;
            try (InputStream in = new FileInputStream(file)) {
                byte[] block = new byte[BLOCK];
                for (int n; (n = in.read(block)) > 0; ) {
                    sent += n;
                    callback.onProgress(STAGE_SEND, sent * 100f / total);
                }
            } catch (IOException e) {
                fail(callback, new BaseError(ERR_FILE, e.getMessage()));
                return;
            }
            callback.onStopOTA();
        });
    }

    private void fail(IUpgradeCallback callback, BaseError error) {
        callback.onError(error);
        for (BtEventCallback c : callbacks) c.onError(error);
    }
}
