package com.example.spark_chain.rtasr_llm;

import java.util.HashMap;

/**
 * Shared by several owners. requestCode selects the target and fixes the types run casts to: 0 is
 * AudioDenoiseProcessor.DenoiseHandler with DenoiseTask, 1 is OnDenoiseCallback with byte[], 2 is
 * RtAsrLLM with a map, and any other value is RtAsrTranslateLLM with a map. A mismatched pair
 * throws ClassCastException.
 */
public final class CallbackDispatcher implements Runnable {
    public final int requestCode;
    public final Object instance;
    public final Object payload;

    public CallbackDispatcher(int requestCode, Object instance, Object payload) {
        this.requestCode = requestCode;
        this.instance = instance;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.requestCode) {
            case 0:
                reportDenoiseError();
                break;
            case 1:
                notifyResultInternal();
                break;
            case 2:
                invokeErrorInternal();
                break;
            default:
                notifyErrorInternal();
                break;
        }
    }

    private void invokeErrorInternal() {
        RtAsrLLM.invokeRtAsrError((RtAsrLLM) instance, (HashMap<String, Object>) payload);
    }

    private void notifyResultInternal() {
        AudioDenoiseProcessor.completeWithData((AudioDenoiseProcessor.OnDenoiseCallback) instance, (byte[]) payload);
    }

    private void reportDenoiseError() {
        AudioDenoiseProcessor.DenoiseHandler.reportDenoiseError((AudioDenoiseProcessor.DenoiseHandler) instance, (AudioDenoiseProcessor.DenoiseTask) payload);
    }

    private void notifyErrorInternal() {
        RtAsrTranslateLLM.sendError((RtAsrTranslateLLM) instance, (HashMap<String, Object>) payload);
    }
}
