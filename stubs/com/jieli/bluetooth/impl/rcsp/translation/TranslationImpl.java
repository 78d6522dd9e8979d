// Stand-in for the JieLi RCSP SDK (a device, not served): translation on the using device. The device plays
// back what the app writes as its recorded audio (a loop-back), to the callback and the handler.
package com.jieli.bluetooth.impl.rcsp.translation;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.translation.AudioData;
import com.jieli.bluetooth.bean.translation.TranslationMode;
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback;
import com.jieli.bluetooth.interfaces.rcsp.translation.ITranslationHandler;
import com.jieli.bluetooth.interfaces.rcsp.translation.TranslationCallback;

/**
 * The constructor, enterMode, exitMode and writeAudio post their work to the main looper, so
 * results arrive later on the main thread, in call order. Only the device connected at
 * construction is used; enterMode and exitMode report code 1 once it is gone or if init failed.
 * writeAudio drops audio until enterMode sets a callback, then reports code 2 unless connected in
 * a nonzero mode.
 */
public class TranslationImpl {
    private static final int ERR_NOT_CONNECTED = 1;
    private static final int ERR_NO_MODE = 2;

    private final RcspOpImpl rcspOp;
    private final ITranslationHandler handler;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean init;
    private BluetoothDevice device;
    private TranslationMode translationMode;
    private TranslationCallback callback;

    public TranslationImpl(RcspOpImpl rcspOp, ITranslationHandler handler,
            OnRcspActionCallback<Boolean> callback) {
        this.rcspOp = rcspOp;
        this.handler = handler;
        main.post(() -> {
            BluetoothDevice using = rcspOp.getConnectedDevice();
            if (using == null) {
                callback.onError(null, new BaseError(ERR_NOT_CONNECTED, "device not connected"));
                return;
            }
            device = using;
            init = true;
            handler.onInit(this);
            callback.onSuccess(using, true);
        });
    }

    public boolean isInit() {
        return init;
    }

    public TranslationMode getTranslationMode() {
        return translationMode;
    }

    private boolean connected() {
        return init && rcspOp.isConnectedBtDevice(device);
    }

    public void enterMode(TranslationMode mode, TranslationCallback callback) {
        this.callback = callback;
        main.post(() -> {
            if (!connected()) {
                callback.onError(device, ERR_NOT_CONNECTED, "device not connected");
                return;
            }
            translationMode = mode;
            callback.onModeChange(device, mode);
        });
    }

    public void exitMode(OnRcspActionCallback<Integer> done) {
        main.post(() -> {
            if (!connected()) {
                done.onError(device, new BaseError(ERR_NOT_CONNECTED, "device not connected"));
                return;
            }
            TranslationMode last = translationMode;
            translationMode = last == null ? new TranslationMode(0, 0, 0, 0)
                    : new TranslationMode(0, last.getAudioType(), last.getChannel(), last.getSampleRate());
            if (callback != null) callback.onModeChange(device, translationMode);
            done.onSuccess(device, 0);
        });
    }

    /** The app's audio to the device, which records it back while a mode is on. */
    public void writeAudio(AudioData audioData) {
        main.post(() -> {
            if (callback == null) {
                return;
            }
            if (!connected() || translationMode == null || translationMode.getMode() == 0) {
                callback.onError(device, ERR_NO_MODE, "not in a translation mode");
                return;
            }
            callback.onReceiveAudioData(device, audioData);
            handler.onReceiveAudio(device, audioData);
        });
    }
}
